/*
 * Models a horizontal datum as an ellipsoid plus up to seven transformation values: three shifts,
 * three rotations and a scale adjustment. These come either from the caller or from two static
 * parameter tables. Indices below 1000 address rows of the four-value table, and indices from 1000
 * address rows of the eight-value table, each paired with a parallel array of code space/code
 * strings. At class load a static block builds CODE_INDEX from those strings, so a code can be
 * turned into a table position. getIndex goes the other way by searching the tables for an exact
 * match of this datum's values. Every constructor ends in initialize, which sets the fields and
 * the inherited code and code space; the other methods compare datums or test a coordinate
 * system's datum against fixed values.
 */
package com.zalberio.coordsys;

import java.util.Hashtable;

/**
Encapsulates information about a horizontal datum, which includes an ellipsoid, and parameters
needed to transform to WGS84.

@see Ellipsoid
*/
public class HorizontalDatum extends SpatialReferenceInfo
{
  
  /**
   * Index values as accepted by the int constructors and isValidIndex: below 1000 they select a
   * row of DATUM_PARAMS_4, from 1000 a row of CONDENSED_DATUM_PARAMS_8.
   */
  public static final short INDEX_NONE = 0;
  public static final short INDEX_NAD27 = 62;
  public static final short INDEX_NAD83 = 74;
  public static final short INDEX_WGS84 = 104;
  public static final short INDEX_POPULAR_VISUALISATION_SPHERE = 157;
  public static final short INDEX_NTF_PARIS = 1002;
  public static final short INDEX_FERRO = 1020;
  /**
   * Neither custom index is a row of either table, so isValidIndex rejects both; getIndex returns
   * INDEX_CUSTOM_7PARAM when no row matches.
   */
  public static final short INDEX_CUSTOM_3PARAM = 999;
  public static final short INDEX_CUSTOM_7PARAM = 9999;

  /**
   * Compared with Ellipsoid.equivalent in equals, equivalent and isNAD27, but by its getIndex
   * value in getIndex and the static tests.
   */
  protected Ellipsoid ellipsoid;
  /**
   * Shift values are compared with exact double equality in getIndex, equivalent and the static
   * tests, so 0.0 and a tiny nonzero value differ.
   */
  protected double shiftX;
  protected double shiftY;
  protected double shiftZ;
  /**
   * All three rotations and scaleAdjust being zero is what lets getIndex search the four-value
   * table first.
   */
  protected double rotateX;
  protected double rotateY;
  protected double rotateZ;
  protected double scaleAdjust;

  /**
   * Datums with indices below 1000, four values each: <br>
   *      <p><b>ellipsoid index, shiftX, shiftY, shiftZ</b></p>
   */
  private static final double [] DATUM_PARAMS_4 = new double [] {
    29, 0, 0, 0,
    6, -162, -12, 206,
    3, -43, -163, 45,
    4, -150, -251, -2,
    2, -491, -22, 435,
    15, -143, -90, -294,
    6, -160, -8, -300,
    4, -207, 107, 52,
    4, 145, 75, -272,
    4, 114, -116, -333,
    4, -320, 550, -494,
    4, 124, -234, -25,
    2, -133, -48, 148,
    2, -134, -48, 149,
    4, -127, -769, 472,
    7, -73, 213, 296,
    4, 307, 304, -318,
    4, -148, 136, 90,
    4, 298, -304, -375,
    6, -136, -108, -292,
    7, -2, 150, 181,
    6, -263, 6, 431,
    4, 175, -38, 113,
    4, -134, 229, -29,
    4, -206, 172, -6,
    10, -377, 681, -50,
    4, 230, -199, -752,
    4, 211, 147, 111,
    4, -87, -98, -121,
    4, -86, -98, -119,
    4, -133, -321, 50,
    4, 84, -22, 209,
    21, 0, 0, 0,
    0, 0, 0, 0,
    7, -100, -248, 259,
    4, 252, -209, -751,
    4, 16, 196, 93,
    4, -73, 46, -86,
    4, -156, -271, -189,
    4, -634, -549, -201,
    11, 214, 836, 303,
    11, 289, 734, 257,
    13, 506, -122, 611,
    4, 208, -435, -229,
    4, 191, -77, -204,
    11, -97, 787, 86,
    4, 145, -187, 103,
    17, -11, 851, 5,
    7, 42, 124, 147,
    6, -90, 40, 88,
    7, -133, -77, -51,
    7, -133, -79, -72,
    6, 41, -220, -134,
    4, -289, -124, 60,
    10, 639, 405, 60,
    16, 31, 146, 47,
    4, 912, -58, 1227,
    6, -92, -93, 122,
    6, -247, -148, 369,
    6, -249, -156, 381,
    6, -231, -196, 482,
    4, -2, 374, 172,
    7, -8, 160, 176,
    7, -5, 135, 172,
    7, -4, 154, 178,
    7, 1, 140, 165,
    7, -10, 158, 187,
    7, 0, 125, 201,
    7, -7, 152, 178,
    7, 0, 125, 194,
    7, -9, 152, 178,
    7, 11, 114, 195,
    7, -12, 130, 190,
    8, -8, 160, 176,
    0, 0, 0, 0,
    4, -425, -169, 81,
    22, -130, 110, -13,
    7, 61, -285, -181,
    6, -346, -1, 224,
    9, 375, -111, 431,
    4, -307, -92, 127,
    4, 185, 165, 42,
    4, -288, 175, -376,
    7, 11, 72, -101,
    4, -128, -283, 22,
    4, 164, 138, -189,
    4, 94, -948, -1262,
    4, -225, -65, 9,
    4, 170, 42, 84,
    4, -203, 141, 53,
    4, -355, 16, 74,
    14, 616, 97, -251,
    24, -57, 1, -41,
    19, 7, -10, -26,
    4, -499, -249, 314,
    4, -104, 167, -38,
    11, -689, 691, -46,
    10, -128, 481, 664,
    4, -632, 438, -609,
    6, 51, 391, -36,
    23, 101, 52, -39,
    26, 0, 0, 0,
    27, 0, 0, 0,
    1, 0, 8, 10,
    28, 0, 0, 0,
    4, -155, 171, 37,
    4, -265, 120, -358,
    30, -168, -60, 320,
    4, -83, -96, -113,
    10, 593, 26, 478,
    4, 81, 120, 129,
    1, -1, 15, 1,
    10, 498, -36, 568,
    4, -303, -62, 105,
    4, -223, 110, 37,
    0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 0, 0,
    7, -115, 118, 426,
    6, -270, 13, 62,
    6, -79, -129, 145,
    10, -384, 664, -48,
    10, 374, 150, 588,
    6, -83, 37, 124,
    6, 260, 12, -147,
    6, -7, 215, 225,
    4, -104, 167, -38,
    4, -333, -222, 114,
    10, 682, -203, 480,
    50, 283, 682, 231,
    11, 217, 823, 299,
    11, 198, 881, 317,
    11, 210, 814, 289,
    41, -24, -15, 5,
    4, -794, 119, -298,
    4, 647, 1777, -1124,
    6, -130, 29, 364,
    6, 174, 359, 365,
    6, -74, -130, 42,
    6, -186, -93, 310,
    4, -425, -169, 81,
    6, -106, -129, 165,
    6, -148, 51, -291,
    4, -499, -249, 314,
    4, -289, -124, 60,
    6, -88, 4, 101,
    10, 589, 76, 480,
    4, -189, -242, -91,
    6, -73, -247, 227,
    6, -123, -206, 219,
    28, 0, 0, 0,
    51, 0, 0, 0,
    0, 0, 0, 0,
    0, -199.87, 74.79, 246.62,
    3, -31.4, 144.3, 81.2,
    4, 208.4058, 109.8777, 2.5764,
    3, 28, -121, -77,
    54, 0, 0, 0
  };

  // code space / code pairs, one per entry of DATUM_PARAMS_4
  private static final String [] DATUM_CODES = new String []
  {
      "mapinfo",     "horizontaldatum0",
      "mapinfo",     "horizontaldatum1",
      "epsg",     "1107",
      "mapinfo",     "horizontaldatum3",
      "mapinfo",     "horizontaldatum4",
      "epsg",     "1113",
      "mapinfo",     "horizontaldatum6",
      "mapinfo",     "horizontaldatum7",
      "mapinfo",     "horizontaldatum8",
      "mapinfo",     "horizontaldatum9",
      "mapinfo",     "horizontaldatum10",
      "mapinfo",     "horizontaldatum11",
      "epsg",     "1108",
      "epsg",     "1109",
      "mapinfo",     "horizontaldatum14",
      "epsg",     "1124",
      "epsg",     "1125",
      "epsg",     "1127",
      "mapinfo",     "horizontaldatum18",
      "epsg",     "1128",
      "mapinfo",     "horizontaldatum20",
      "epsg",     "1130",
      "mapinfo",     "horizontaldatum22",
      "epsg",     "1131",
      "epsg",     "1132",
      "mapinfo",     "horizontaldatum25",
      "mapinfo",     "horizontaldatum26",
      "mapinfo",     "horizontaldatum27",
      "epsg",     "1133",
      "mapinfo",     "horizontaldatum29",
      "mapinfo",     "horizontaldatum30",
      "mapinfo",     "horizontaldatum31",
      "mapinfo",     "horizontaldatum32",
      "mapinfo",     "horizontaldatum33",
      "mapinfo",     "horizontaldatum34",
      "mapinfo",     "horizontaldatum35",
      "mapinfo",     "horizontaldatum36",
      "mapinfo",     "horizontaldatum37",
      "mapinfo",     "horizontaldatum38",
      "epsg",     "1152",
      "mapinfo",     "horizontaldatum40",
      "mapinfo",     "horizontaldatum41",
      "mapinfo",     "horizontaldatum42",
      "mapinfo",     "horizontaldatum43",
      "mapinfo",     "horizontaldatum44",
      "epsg",     "1157",
      "mapinfo",     "horizontaldatum46",
      "epsg",     "1158",
      "mapinfo",     "horizontaldatum48",
      "epsg",     "1160",
      "epsg",     "1161",
      "epsg",     "1162",
      "epsg",     "1164",
      "mapinfo",     "horizontaldatum53",
      "mapinfo",     "horizontaldatum54",
      "epsg",     "1166",
      "mapinfo",     "horizontaldatum56",
      "epsg",     "1168",
      "epsg",     "1189",
      "epsg",     "1191",
      "mapinfo",     "horizontaldatum60",
      "epsg",     "1556",
      "epsg",     "1173",
      "epsg",     "1176",
      "epsg",     "1177",
      "epsg",     "1178",
      "epsg",     "1172",
      "epsg",     "1184",
      "mapinfo",     "horizontaldatum68",
      "epsg",     "1171",
      "epsg",     "1185",
      "epsg",     "1186",
      "epsg",     "1187",
      "mapinfo",     "horizontaldatum73",
      "epsg",     "1188",
      "mapinfo",     "horizontaldatum75",
      "mapinfo",     "horizontaldatum76",
      "mapinfo",     "horizontaldatum77",
      "mapinfo",     "horizontaldatum78",
      "epsg",     "1195",
      "mapinfo",     "horizontaldatum80",
      "mapinfo",     "horizontaldatum81",
      "mapinfo",     "horizontaldatum82",
      "mapinfo",     "horizontaldatum83",
      "epsg",     "1561",
      "epsg",     "1211",
      "mapinfo",     "horizontaldatum86",
      "mapinfo",     "horizontaldatum87",
      "mapinfo",     "horizontaldatum88",
      "mapinfo",     "horizontaldatum89",
      "mapinfo",     "horizontaldatum90",
      "epsg",     "1226",
      "epsg",     "1212",
      "mapinfo",     "horizontaldatum93",
      "mapinfo",     "horizontaldatum94",
      "mapinfo",     "horizontaldatum95",
      "mapinfo",     "horizontaldatum96",
      "mapinfo",     "horizontaldatum97",
      "mapinfo",     "horizontaldatum98",
      "mapinfo",     "horizontaldatum99",
      "mapinfo",     "horizontaldatum100",
      "mapinfo",     "horizontaldatum101",
      "mapinfo",     "horizontaldatum102",
      "mapinfo",     "horizontaldatum103",
      "mapinfo",     "horizontaldatum104",
      "epsg",     "1234",
      "epsg",     "1235",
      "epsg",     "1193",
      "mapinfo",     "horizontaldatum108",
      "mapinfo",     "horizontaldatum109",
      "mapinfo",     "horizontaldatum110",
      "mapinfo",     "horizontaldatum111",
      "mapinfo",     "horizontaldatum112",
      "mapinfo",     "horizontaldatum113",
      "mapinfo",     "horizontaldatum114",
      "mapinfo",     "horizontaldatum115",
      "epsg",     "1150",
      "mapinfo",     "horizontaldatum117",
      "epsg",     "1577",
      "mapinfo",     "horizontaldatum119",
      "mapinfo",     "horizontaldatum120",
      "epsg",     "1126",
      "mapinfo",     "horizontaldatum122",
      "epsg",     "1518",
      "mapinfo",     "horizontaldatum124",
      "mapinfo",     "horizontaldatum125",
      "mapinfo",     "horizontaldatum126",
      "epsg",     "1246",
      "mapinfo",     "horizontaldatum128",
      "mapinfo",     "horizontaldatum129",
      "epsg",     "1153",
      "epsg",     "1542",
      "epsg",     "1304",
      "mapinfo",     "horizontaldatum133",
      "mapinfo",     "horizontaldatum134",
      "mapinfo",     "horizontaldatum135",
      "mapinfo",     "horizontaldatum136",
      "mapinfo",     "horizontaldatum137",
      "epsg",     "1163",
      "epsg",     "1253",
      "mapinfo",     "horizontaldatum140",
      "mapinfo",     "horizontaldatum141",
      "epsg",     "1200",
      "mapinfo",     "horizontaldatum143",
      "mapinfo",     "horizontaldatum144",
      "epsg",     "1614",
      "mapinfo",     "horizontaldatum146",
      "epsg",     "1227",
      "epsg",     "1294",
      "mapinfo",     "horizontaldatum149",
      "epsg",     "1505",
      "mapinfo",     "horizontaldatum151",
      "mapinfo",     "horizontaldatum152",
      "mapinfo",     "horizontaldatum153",
      "mapinfo",     "horizontaldatum154",
      "mapinfo",     "horizontaldatum155",
      "mapinfo",     "horizontaldatum156",
      "epsg",     "6055"
  };
  
  /**
   * Datums with indices from 1000, eight values each: <br>
   *      <p><b>ellipsoid index, shiftX, shiftY, shiftZ, rotateX, rotateY, rotateZ, scaleAdjust</b></p>
   */
  private static final double [] CONDENSED_DATUM_PARAMS_8 = new double [] {
    10, 582, 105, 414, -1.04, -0.35, 3.08, 8.3,
    3, 24, -123, -94, -0.02, 0.25, 0.13, 1.1,
    30, -168, -60, 320, 0, 0, 0, 0,
    10, 660.077, 13.551, 369.344, 0.804816, 0.577692, 0.952236, 5.66,
    21, -56, 75.77, 15.31, -0.37, -0.2, -0.21, -1.01,
    28, -134.73, -110.92, -292.66, 0, 0, 0, 1,
    2, -117.763, -51.51, 139.061, -0.292, -0.443, -0.277, -0.191,
    2, -129.193, -41.212, 130.73, -0.246, -0.374, -0.329, -2.955,
    2, -120.271, -64.543, 161.632, -0.2175, 0.0672, 0.1291, 2.4985,
    2, -119.353, -48.301, 139.484, -0.415, -0.26, -0.437, -0.613,
    4, 59.47, -5.04, 187.44, -0.47, 0.1, -1.024, -4.5993,
    10, 419.3836, 99.3335, 591.3451, -0.850389, -1.817277, 7.862238, -0.99496,
    52, -1.08, -0.27, -0.9, 0, 0, -0.16, -0.12,
    52, 23.92, -141.27, -80.9, 0, -0.35, -0.82, -0.12,
    52, 24.82, -131.21, -82.66, 0, 0, -0.16, -0.12,
    10, -146.414, 507.337, 680.507, 0, 0, 0, 0,
    4, -96.062, -82.428, -121.754, -4.801, -0.345, 1.376, 1.496,
    53, 24, -123, -94, -0.02, -0.25, 0.13, 1.1,
    3, -40.59527, -18.54979, -69.33956, -2.508, -1.8319, 2.6114, -4.2991,
    4, -99.059, 53.322, -112.486, -0.419, 0.83, -1.885, 0.999999,
    10, 589, 76, 480, 0, 0, 0, 0
  };
  
  /**
   * Pair i names the eight-value row i and is stored in CODE_INDEX under position i plus the
   * number of DATUM_CODES pairs, which initializeFromCode maps back to 1000 + i.
   */
  private static final String [] CUSTOM_DATUM_CODES = new String []
  {
    // code space / code pairs, one per entry of CONDENSED_DATUM_PARAMS_8
    "epsg", "1309",
    "epsg", "1310",
    "mapinfo", "horizontaldatum1002",
    "mapinfo", "horizontaldatum1003",
    "epsg", "1273",
    "mapinfo", "horizontaldatum1005",
    "epsg", "1280",
    "epsg", "1458",
    "epsg", "1594" ,
    "epsg", "1460" ,
    "epsg", "1567" ,
    "epsg", "1437" ,
    "mapinfo", "horizontaldatum1012",
    "mapinfo", "horizontaldatum1013",
    "mapinfo", "horizontaldatum1014",
    "mapinfo", "horizontaldatum1015",
    "epsg", "1536",
    "mapinfo", "horizontaldatum1017",
    "mapinfo", "horizontaldatum1018",
    "mapinfo", "horizontaldatum1019",
    "mapinfo", "horizontaldatum1020"
  };

  // Declared after the tables they are built from
  public static final HorizontalDatum none = new HorizontalDatum("none", INDEX_NONE);
  /**
   * These go through initializeFromIndex, which reads only the arrays above and not CODE_INDEX, so
   * they can be built before the static block below fills the lookup table.
   */
  public static final HorizontalDatum NAD27 = new HorizontalDatum("NAD27", INDEX_NAD27);
  public static final HorizontalDatum NAD83 = new HorizontalDatum("NAD83", INDEX_NAD83);
  public static final HorizontalDatum WGS84 = new HorizontalDatum("WGS84", INDEX_WGS84);
  public static final HorizontalDatum POPULAR_VISUALISATION_SPHERE = new HorizontalDatum("Popular Visualization Sphere", INDEX_POPULAR_VISUALISATION_SPHERE);
  
  /** Hash table to get the datum index from the name/code space */
  private static Hashtable CODE_INDEX = new Hashtable(162);
  /**
   * Runs once at class load; keys are lower-cased so lookups ignore case, and a repeated key would
   * replace the earlier position because Hashtable.put overwrites.
   */
  static
  {
    int i;
    // Register the standard datum codes
    for (i=0; i<DATUM_CODES.length/2; i++)
    {
      // Key is "space:code" in lower case, so the third pair gives "epsg:1107" mapped to position
      // 2, the same row number used by DATUM_PARAMS_4.
      String key = DATUM_CODES[i*2].toLowerCase() + ":" + DATUM_CODES[i*2+1].toLowerCase();
      CODE_INDEX.put(key, new Integer(i));
    }

    // Register the custom datum codes, numbered after the standard ones
    for (i=0; i<CUSTOM_DATUM_CODES.length/2; i++)
    {
      // Positions continue after the standard ones: the first custom pair, "epsg:1309", is stored
      // as the count of DATUM_CODES pairs plus 0.
      String key = CUSTOM_DATUM_CODES[i*2].toLowerCase() + ":" + CUSTOM_DATUM_CODES[i*2+1].toLowerCase();
      CODE_INDEX.put(key, new Integer(i+DATUM_CODES.length/2));
    }
  }
  
  /**
   * Takes the name for the superclass and all seven values directly; the code and code space are
   * set to empty strings by the short initialize overload.
   */
  public HorizontalDatum(String name, Ellipsoid ellipsoid, double shiftX, double shiftY, double shiftZ,
                         double rotateX, double rotateY, double rotateZ, double scaleAdjust)
  {
    super(name);
    initialize(ellipsoid, shiftX, shiftY, shiftZ, rotateX, rotateY, rotateZ, scaleAdjust);
  }

  /**
   * Without a name the superclass's no-argument constructor runs; unlike the other value
   * constructors this one stores null, not empty strings, as code and code space.
   */
  public HorizontalDatum(Ellipsoid ellipsoid, double shiftX, double shiftY, double shiftZ,
                          double rotateX, double rotateY, double rotateZ, double scaleAdjust)
  {
    initialize(ellipsoid, shiftX, shiftY, shiftZ, rotateX, rotateY, rotateZ, scaleAdjust, null, null);
  }
  

  /**
   * Stores the given code and code space as they are, without checking them against CODE_INDEX or
   * the tables.
   */
  public HorizontalDatum(Ellipsoid ellipsoid, double shiftX, double shiftY, double shiftZ,
                          double rotateX, double rotateY, double rotateZ, double scaleAdjust,
                          String code, String codeSpace)
  {
    initialize(ellipsoid, shiftX, shiftY, shiftZ, rotateX, rotateY, rotateZ, scaleAdjust, code, codeSpace);
  }
  

  /**
   * Three-parameter form: rotations and scale are zero, so getIndex may find it in the four-value
   * table.
   */
  public HorizontalDatum(Ellipsoid ellipsoid, double shiftX, double shiftY, double shiftZ)
  {
    initialize(ellipsoid, shiftX, shiftY, shiftZ, 0, 0, 0, 0);
  }

  /**
   * Fewer than seven elements means a three-shift datum and only elements 0 to 2 are read, so an
   * array shorter than three throws ArrayIndexOutOfBoundsException; with seven or more, elements 0
   * to 6 are used in order (shifts, rotations, scale) and any extras are ignored.
   */
  public HorizontalDatum(Ellipsoid ellipsoid, double [] shiftParameters)
  {
    if (shiftParameters.length < 7)
    {
      initialize(ellipsoid, shiftParameters[0],
                            shiftParameters[1],
                            shiftParameters[2],
                            0, 0, 0, 0);
    }
    else
    {
      initialize(ellipsoid, shiftParameters[0],
                            shiftParameters[1],
                            shiftParameters[2],
                            shiftParameters[3],
                            shiftParameters[4],
                            shiftParameters[5],
                            shiftParameters[6]);
    }
  }

  /**
  Allows horizontal datum to be constructed from a code and code space.
  The inverse operation of getCodeSpace()/getCode().
  @param code The MapInfo or EPSG code
  @param codeSpace Either "mapinfo" or "EPSG"
  */
  public HorizontalDatum(String code, String codeSpace)
  {
    // The caller's code and codeSpace are stored in their original case; only the lookup key is
    // lower-cased.
    initializeFromCode(code, codeSpace);
  }

  /**
   * Turns a code into a table index through CODE_INDEX and then loads that row; a null code or
   * codeSpace fails at toLowerCase.
   */
  private void initializeFromCode(String code, String codeSpace)
  {
    // Space comes first in the key, matching the order used when the static block filled
    // CODE_INDEX.
    String keyDesc = codeSpace.toLowerCase() + ":" + code.toLowerCase();
    Integer indexObj = (Integer)CODE_INDEX.get(keyDesc);
    // Codes not registered in either string array are rejected rather than producing a default
    // datum.
    if (indexObj==null)
    {
      throw new IllegalArgumentException("Invalid code/codeSpace: " + code + "/" + codeSpace);
    }
    int index = indexObj.intValue();

    // Positions at or past the standard count belong to the custom table: with N standard pairs,
    // position N becomes 1000 and N + 2 becomes 1002.
    if (index >= (DATUM_CODES.length/2))
    {
      index = index - DATUM_CODES.length/2 + 1000;
      initializeFromTable(index, code, codeSpace);
    }
    else
    {
      initializeFromTable(index, code, codeSpace);
    }
  }

  /**
   * Sets the name, then loads both values and codes from the tables by index.
   */
  public HorizontalDatum(String name, int index)
  {
    super(name);
    initializeFromIndex(index);
  }
  
  public HorizontalDatum(int index)
  {
    initializeFromIndex(index);
  }

  /**
   * Convenience form for callers without a code; it stores empty strings as code and code space.
   */
  private void initialize(Ellipsoid ellipsoid, double shiftX, double shiftY, double shiftZ,
                          double rotateX, double rotateY, double rotateZ, double scaleAdjust)
  {
     initialize(ellipsoid, shiftX, shiftY, shiftZ, rotateX, rotateY, rotateZ, scaleAdjust, "", "");
  }

  /**
   * Single place where all fields are assigned; setCode and setCodeSpace are inherited from
   * SpatialReferenceInfo.
   */
  private void initialize(Ellipsoid ellipsoid, double shiftX, double shiftY, double shiftZ,
                          double rotateX, double rotateY, double rotateZ, double scaleAdjust,
                          String code, String codeSpace)
  {
    this.ellipsoid = ellipsoid;
    this.shiftX = shiftX;
    this.shiftY = shiftY;
    this.shiftZ = shiftZ;
    this.rotateX = rotateX;
    this.rotateY = rotateY;
    this.rotateZ = rotateZ;
    this.scaleAdjust = scaleAdjust;
    setCode(code);
    setCodeSpace(codeSpace);
  }

  /**
  Allows a horizontal datum to be constructed from a MapInfo index number.
  The inverse operation of getIndex()
  @param index The MapInfo-compatible index number
  */
  private void initializeFromIndex(int index)
  {
    // The code strings are read before initializeFromTable checks validity, so an index outside
    // both tables, such as 999 or a negative one, throws ArrayIndexOutOfBoundsException here
    // rather than IllegalArgumentException.
    if (index < 1000)
    {
      // Each entry is two strings, space then code, so the code is at ii + 1 and the space at ii.
      final int ii = index*2;
      initializeFromTable(index, DATUM_CODES[ii+1], DATUM_CODES[ii]);
    }
    else
    {
      // Rebases the index to zero for the custom arrays: 1002 gives ii = 4, the third pair.
      final int ii = (index - 1000) * 2;
      initializeFromTable(index, CUSTOM_DATUM_CODES[ii +1], CUSTOM_DATUM_CODES[ii]);
    }
  }

  /**
  * Constructs a Datum from a the index specified. The index needs to be valid in the table
  * @param index Mapinfo index value.
  */
  private void initializeFromTable(final int index, final String code, final String codeSpace)
  {
    // Guards the array reads below; the check uses the same bounds as isValidIndex's table
    // lengths.
    if (!isValidIndex(index))
    {
      throw new IllegalArgumentException("index not supported: "+index);
    }

    // Rotations and scale start at zero because the four-value rows have no such columns.
    double shiftX, shiftY, shiftZ, rotateX=0, rotateY=0, rotateZ=0, scaleAdjust=0;
    int ellipsoidIndex;

    // index is valid, continue
    if (index < 1000)
    {
      // Four doubles per row, so index 2 gives ii = 8 and reads ellipsoid 3 with shifts -43, -163,
      // 45.
      final int ii = index * 4;
      // The ellipsoid is stored as a double in the table and truncated to its int index, then
      // built fresh through the Ellipsoid index constructor.
      ellipsoidIndex = (int)DATUM_PARAMS_4[ii];
      shiftX     = DATUM_PARAMS_4[ii+1];
      shiftY     = DATUM_PARAMS_4[ii+2];
      shiftZ     = DATUM_PARAMS_4[ii+3];
      initialize(new Ellipsoid(ellipsoidIndex), shiftX, shiftY, shiftZ,
                 rotateX, rotateY, rotateZ, scaleAdjust,code, codeSpace);
    }
    else
    {
      // Eight doubles per row, so index 1002 gives ii = 16 and reads ellipsoid 30, shifts -168,
      // -60, 320 and zero rotations and scale.
      int ii = (index - 1000) * 8;
      ellipsoidIndex = (int)CONDENSED_DATUM_PARAMS_8[ii];
      shiftX     = CONDENSED_DATUM_PARAMS_8[ii+1];
      shiftY     = CONDENSED_DATUM_PARAMS_8[ii+2];
      shiftZ     = CONDENSED_DATUM_PARAMS_8[ii+3];
      rotateX    = CONDENSED_DATUM_PARAMS_8[ii+4];
      rotateY    = CONDENSED_DATUM_PARAMS_8[ii+5];
      rotateZ    = CONDENSED_DATUM_PARAMS_8[ii+6];
      scaleAdjust= CONDENSED_DATUM_PARAMS_8[ii+7];
      initialize(new Ellipsoid(ellipsoidIndex), shiftX, shiftY, shiftZ,
                 rotateX, rotateY, rotateZ, scaleAdjust,code, codeSpace);
    }
  }

  /**
  @return the MapInfo index of the datum whose parameters match this one.
  3 parameter datums are looked up in the table below 1000,
  7 parameter datums in the table from 1000.
  If the datum is not found in either table,
  then INDEX_CUSTOM_7PARAM is returned.
   */
  public int getIndex()
  {
    // Matching is by ellipsoid index and exact values, so a datum built by hand with the same
    // numbers as a table row gets that row's index.
    int ellipsoidIndex = ellipsoid.getIndex();
    // With no rotation or scale the four-value table is searched first and the first match wins. A
    // datum loaded from 1002 (ellipsoid 30, -168, -60, 320, all zeros) therefore gets the index of
    // the identical four-value row, not 1002, and repeated rows such as 4, -425, -169, 81 return
    // their first position.
    if (rotateX == 0 && rotateY == 0 && rotateZ == 0 && scaleAdjust == 0)
    {
      // Steps by four doubles per row, so i / 4 is the row number: i = 8 returns index 2.
      for (int i=0; i<DATUM_PARAMS_4.length; i+=4)
      {
        if ((DATUM_PARAMS_4[i] == ellipsoidIndex)
            && (DATUM_PARAMS_4[i+1] == shiftX)
            && (DATUM_PARAMS_4[i+2] == shiftY)
            && (DATUM_PARAMS_4[i+3] == shiftZ))
        {
          return i/4;
        }
      }
    }
    // Reached for datums with any rotation or scale, and for three-parameter datums not found
    // above, since all-zero rows also exist here.
    for (int i=0; i<CONDENSED_DATUM_PARAMS_8.length; i+=8)
    {
      if ((CONDENSED_DATUM_PARAMS_8[i] == ellipsoidIndex)
          && (CONDENSED_DATUM_PARAMS_8[i+1] == shiftX)
          && (CONDENSED_DATUM_PARAMS_8[i+2] == shiftY)
          && (CONDENSED_DATUM_PARAMS_8[i+3] == shiftZ)
          && (CONDENSED_DATUM_PARAMS_8[i+4] == rotateX)
          && (CONDENSED_DATUM_PARAMS_8[i+5] == rotateY)
          && (CONDENSED_DATUM_PARAMS_8[i+6] == rotateZ)
          && (CONDENSED_DATUM_PARAMS_8[i+7] == scaleAdjust))
      {
        // Row i / 8 is offset by 1000: i = 16 returns 1002, which initializeFromIndex maps back to
        // the same row.
        return 1000+i/8;
      }
    }
    // No row matched, so the datum is reported as custom even if it has only three parameters.
    return INDEX_CUSTOM_7PARAM;
  }

  /**
  @return true if the MapInfo index is within one of the datum tables.
  @param index The MapInfo datum index.
  */
  public static boolean isValidIndex(int index)
  {
    // Each table is checked against its own row size: 5 passes when 5 * 4 is below the four-value
    // length, and 1002 passes when 2 * 8 is below the eight-value length.
    return index >=0 && index*4 < DATUM_PARAMS_4.length
          || index >= 1000 && (index-1000)*8 < CONDENSED_DATUM_PARAMS_8.length;
  }

  /**
   * Determines whether this datum can be considered NAD27 within the accepted tolerance.
   */
  public boolean isNAD27()
  {
    // Only shiftX uses the symmetric tolerance; shiftY must fall in 100 to 170 and shiftZ in 160
    // to 210, so shifts -8, 160, 176 on a qualifying ellipsoid pass.
    final double TOLERANCE = 20.0;

    // Rotations and scale are not examined, and the ellipsoid may be either of the two Clarke 1866
    // forms.
    return (ellipsoid.equivalent(Ellipsoid.clarke66) ||
               ellipsoid.equivalent(Ellipsoid.modClarke66))
           && shiftX >= -TOLERANCE && shiftX <= TOLERANCE
           && shiftY >=  100 && shiftY <= 170
           && shiftZ >=  160 && shiftZ <= 210;
  }

  /**
   * Determines whether this datum is NAD83: GRS80 ellipsoid with no shift.
   */
  public boolean isNAD83()
  {
    // Only the ellipsoid and the three shifts are tested; unlike the static isNad83, rotations and
    // scale are not examined here.
    return ellipsoid.equivalent(Ellipsoid.GRS80)
           && shiftX == 0 && shiftX == 0
           && shiftY == 0 && shiftY == 0
           && shiftZ == 0 && shiftZ == 0;
  }

  public Ellipsoid getEllipsoid()
  {
    return ellipsoid;
  }

  public double getShiftX()
  {
    return shiftX;
  }

  public double getShiftY()
  {
    return shiftY;
  }

  public double getShiftZ()
  {
    return shiftZ;
  }

  public double getRotateX()
  {
    return rotateX;
  }

  public double getRotateY()
  {
    return rotateY;
  }

  public double getRotateZ()
  {
    return rotateZ;
  }

  public double getScaleAdjust()
  {
    return scaleAdjust;
  }

  public String getWellKnownText()
  {
    // Writes only the name and the ellipsoid's own text; the shift, rotation and scale values do
    // not appear in the output.
    StringBuffer wkt = new StringBuffer();
    wkt.append("DATUM[\"").append(super.name).append("\",").append(ellipsoid.getWellKnownText()).append("]");
    return wkt.toString();
  }

  public boolean equals(Object obj)
  {
    // Dispatches to the typed overload so both forms compare the same way; null and other types
    // give false.
    if (obj instanceof HorizontalDatum)
    {
      return equals((HorizontalDatum)obj);
    }
    return false;
  }

  public boolean equals(HorizontalDatum dt)
  {
    // Short circuit
    if (this == dt) return true;
    // Needs both equal values and identical name, code and code space, so two datums with the same
    // numbers but different codes are equivalent yet not equal.
    return (equivalent(dt) && super.name.equals(dt.getName())
            && super.code.equals(dt.getCode())
            && super.codeSpace.equals(dt.getCodeSpace()) );
  }

  public boolean equivalent(HorizontalDatum dt)
  {
    // Exact comparison of all seven values plus an ellipsoid equivalence check; names and codes
    // are ignored.
    return (ellipsoid.equivalent(dt.ellipsoid)
            && shiftX == dt.shiftX
            && shiftY == dt.shiftY
            && shiftZ == dt.shiftZ
            && rotateX == dt.rotateX
            && rotateY == dt.rotateY
            && rotateZ == dt.rotateZ
            && scaleAdjust == dt.scaleAdjust);
  }

  /**
   * Returns true if the coordinate system supplied uses the NTF (Paris)
   * horizontal datum.
   */
  public static final boolean isNtf(GeographicCoordinateSystem cs)
  {
    // Matches one fixed pattern by ellipsoid index, the three shifts and zero rotations;
    // scaleAdjust is not compared.
    HorizontalDatum hd = cs.getHorizontalDatum();
    return (hd.getEllipsoid().getIndex() == Ellipsoid.INDEX_CLARKE80_IGN
              && hd.getShiftX() == -168
              && hd.getShiftY() == -60
              && hd.getShiftZ() == 320
              && hd.getRotateX() == 0
              && hd.getRotateY() == 0
              && hd.getRotateZ() == 0);
  }

  /**
   * Returns true if the coordinate system supplied uses the RGF93
   * horizontal datum, which is accepted here as either NAD83 or WGS84.
   */
  public static final boolean isRgf93(GeographicCoordinateSystem cs)
  {
    // Accepts either static test, so any zero-shift, zero-rotation, zero-scale datum on the GRS80
    // or WGS84 ellipsoid counts.
    return isNad83(cs) || isWgs84(cs);
  }

  /**
   * Returns true if the datum is WGS84 (Mapinfo index 104)
   */
  public static boolean isWgs84(GeographicCoordinateSystem cs)
  {
    // Requires the WGS84 ellipsoid index and all seven values exactly zero.
    HorizontalDatum hd = cs.getHorizontalDatum();
    return (hd.getEllipsoid().getIndex() == Ellipsoid.INDEX_WGS84
              && hd.getShiftX() == 0
              && hd.getShiftY() == 0
              && hd.getShiftZ() == 0
              && hd.getRotateX() == 0
              && hd.getRotateY() == 0
              && hd.getRotateZ() == 0
              && hd.getScaleAdjust() == 0);
  }

  /**
   * Determines whether this datum is NAD83 (Mapinfo index 74).
   * Note: this is the strictest test.
   *
   * @return <tt>true</tt> if the Datum object is NAD83,
   *         <tt>false</tt> otherwise.
   */
  public static boolean isNad83(GeographicCoordinateSystem cs)
  {
    HorizontalDatum hd = cs.getHorizontalDatum();
    // Same all-zero test as isWgs84 but on the GRS80 ellipsoid index.
    return (hd.getEllipsoid().getIndex() == Ellipsoid.INDEX_GRS80
              && hd.getShiftX() == 0
              && hd.getShiftY() == 0
              && hd.getShiftZ() == 0
              && hd.getRotateX() == 0
              && hd.getRotateY() == 0
              && hd.getRotateZ() == 0
              && hd.getScaleAdjust() == 0);
  }
  
  /**
   * Determines whether the datum used by the supplied CoordinateSystem is
   * JGD2000.
   * 
   * @return <tt>true</tt> if the Datum object is JGD2000,
   *         <tt>false</tt> otherwise.
   */
  public static boolean isJGD2000(GeographicCoordinateSystem cs)
  {
    HorizontalDatum hd = cs.getHorizontalDatum();
    // Accepts either the GRS80 or the WGS84 ellipsoid index, with every transformation value
    // exactly zero.
    return ((hd.getEllipsoid().getIndex() == Ellipsoid.INDEX_GRS80
                ||
             hd.getEllipsoid().getIndex() == Ellipsoid.INDEX_WGS84)
              && hd.getShiftX() == 0
              && hd.getShiftY() == 0
              && hd.getShiftZ() == 0
              && hd.getRotateX() == 0
              && hd.getRotateY() == 0
              && hd.getRotateZ() == 0
              && hd.getScaleAdjust() == 0);
  }
      
  /**
   * Check if the supplied coordinate system uses the "Old Tokyo Datum".
   */
  public static boolean isOldTokyo(GeographicCoordinateSystem cs)
  {
    HorizontalDatum hd = cs.getHorizontalDatum();

    // Bessel ellipsoid with the shifts -128, 481, 664 and no rotation or scale, the same values as
    // a row of the four-value table.
    return (hd.getEllipsoid().getIndex() == Ellipsoid.INDEX_BESSEL
              && hd.getShiftX() == -128
              && hd.getShiftY() == 481
              && hd.getShiftZ() == 664
              && hd.getRotateX() == 0
              && hd.getRotateY() == 0
              && hd.getRotateZ() == 0
              && hd.getScaleAdjust() == 0);
  }
}
