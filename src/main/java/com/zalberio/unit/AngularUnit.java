package com.zalberio.unit;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MathUtil;

import java.util.Hashtable;

/**
 * An AngularUnit is a Unit for which the basic unit of measurement
 * is the radian.
 * 
 */
public class AngularUnit extends Unit
{

   /** 
    * The number of radians per one of the units of this AngularUnit.
    * For example, degree.radiansPerUnit is 0.017453292519943295.
    */
   double radiansPerUnit;

   /** One divided by radiansPerUnit. */
   double unitsPerRadian;

   /** the minimum X that is legal for this AngularUnit */
   double minX;
   /** the maximum X that is legal for this AngularUnit */
   double maxX;
   /** the minimum Y that is legal for this AngularUnit */
   double minY;
   /** the maximum Y that is legal for this AngularUnit */
   double maxY;

   public static final short INDEX_DEGREE = 13;

   /** Radian: the basic unit of measurement */
   public static final AngularUnit radian =
      new AngularUnit("radian", "rad", 1.0, "9101", "EPSG");

   /** 1/360 of a full circle */
   public static final AngularUnit degree =
      new AngularUnit(
         "degree",
         "deg",
         0.017453292519943295,
         "9102",
         "EPSG");

   /** 1/60 of a degree */
   public static final AngularUnit minute =
      new AngularUnit(
         "minute",
         "min",
         0.0002908882086657216,
         "9103",
         "EPSG");
   /** 1/60 of a minute */
   public static final AngularUnit second =
      new AngularUnit(
         "second",
         "sec",
         4.84813681109536e-06,
         "9104",
         "EPSG");
   /** 1/400 of a full circle */
   public static final AngularUnit grad =
      new AngularUnit(
         "grad",
         "gr",
         0.015707963267948967,
         "9105",
         "EPSG");
   /** 1/400 of a full circle */
   public static final AngularUnit gon =
      new AngularUnit(
         "gon",
         "g",
         0.015707963267948967,
         "9106",
         "EPSG");

   /** The predefined units, keyed on their lower-case SRS name. */
   private static Hashtable unitsByCode = new Hashtable(6);

   /**
    * unitsByCode is declared after the six constants, so it is still null while they are built;
    * their constructor path through initAll must not use it. The (code, codeSpace) constructor
    * looks up codeSpace + ":" + code in lower case, so a unit is found only when its lower-cased
    * SRS name has that form.
    */
   static
   {
      unitsByCode.put(radian.getSrsName().toLowerCase(), radian);
      unitsByCode.put(degree.getSrsName().toLowerCase(), degree);
      unitsByCode.put(minute.getSrsName().toLowerCase(), minute);
      unitsByCode.put(second.getSrsName().toLowerCase(), second);
      unitsByCode.put(grad.getSrsName().toLowerCase(), grad);
      unitsByCode.put(gon.getSrsName().toLowerCase(), gon);
   }

   /**
    * Set field values for this AngularUnit: unitsPerRadian,
    * minX, maxX, minY and maxY.
    * 
    */
   private void setRadiansPerUnit(double radPerUnit)
   {
      // The x limits span two full turns and the y limits a quarter turn either side: for degree,
      // -360..360 and -90..90. A zero radPerUnit makes these infinite rather than throwing.
      radiansPerUnit = radPerUnit;

      unitsPerRadian = 1.0 / radiansPerUnit;
      minX = -2.0 * Math.PI * unitsPerRadian;
      maxX = 2.0 * Math.PI * unitsPerRadian;
      minY = -(Math.PI / 2.0) * unitsPerRadian;
      maxY = (Math.PI / 2.0) * unitsPerRadian;
   }

   /**
    * Create a new AngularUnit with the specified name and
    * radians per unit value.
    */
   public AngularUnit(String name, double radPerUnit)
   {
      // This is the only constructor that skips initAll; it sets just the name and the derived
      // limits.
      super(name);
      setRadiansPerUnit(radPerUnit);
   }

   /**
    * Create a new AngularUnit with the specified name and abbreviation.
    */
   public AngularUnit(String name, String abbreviation, double radPerUnit)
   {
      super();
      initAll(name, abbreviation, radPerUnit, "", "");
   }

   /**
    * Private constructor takes in full set of unit properties at once,
    * without verifying if they are legitimate.
    */
   private AngularUnit(
      String name,
      String abbreviation,
      double radPerUnit,
      String authorityCode,
      String authority)
   {
      super();
      initAll(name, abbreviation, radPerUnit, authorityCode, authority);
   }

   /**
    * Construct an AngularUnit as a copy of a predefined unit,
    * given a CODE and a Code Space value (compared case-insensitively).
    * @throws IllegalArgumentException if no predefined unit matches.
    */
   public AngularUnit(String code, String codeSpace)
   {
      Object obj = null;
      String key =
         new StringBuffer()
            .append(codeSpace.toLowerCase())
            .append(":")
            .append(code.toLowerCase())
            .toString();

      obj = unitsByCode.get(key);

      if (obj != null)
      {
         AngularUnit au = (AngularUnit) obj;
         initAll(
            au.name,
            au.abbreviation,
            au.radiansPerUnit,
            au.srsCode,
            au.srsAuthority);
      }
      else
      {
         throw new IllegalArgumentException(
            "code/codeSpace not found: " + code + "/" + codeSpace);
      }
   }

   /**
    * Package-level method to initialize the fields of this AngularUnit.
    * @param name Human-readable name (should be user-friendly).
    * For example, "degree" as opposed to "deg".
    * @param abbreviation a short abbreviation for this unit of measurement.
    * It is acceptable to have a blank ("") abbreviation.
    * @param radPerUnit The number of radians per unit of this measurement.
    * @param authorityCode the SRS authority ID.  The empty string represents "unknown".
    * @param authority the SRS authority.  The empty string represents "unknown".
    */
   void initAll(
      String name,
      String abbreviation,
      double radPerUnit,
      String authorityCode,
      String authority)
   {
      setName(name);
      setRadiansPerUnit(radPerUnit);
      setAbbreviation(abbreviation);
      setSrs(authorityCode, authority);
   }

   /**
    * Initialize this Unit to be in Degrees.
    */
   protected AngularUnit()
   {
      this(degree.name, degree.radiansPerUnit);
   }

   /**
    * Return radiansPerUnit.
    */
   public double getRadiansPerUnit()
   {
      return radiansPerUnit;
   }

   /**
    * Returns the WKT of this unit: its name and radians per unit.
    */
   public String getWellKnownText()
   {
      return "UNIT[\""
         + name
         + "\","
         + radiansPerUnit
         + "]";
   }

   /**
    * So that we can call this for both types of Units, without
    * caring which is of which type.
    */
   public double convert(double toBeConverted, Unit unitFrom)
   {
      if (unitFrom instanceof LinearUnit)
      {
         return convert(
            toBeConverted,
            (LinearUnit) unitFrom);
      }
      else if (unitFrom instanceof AngularUnit)
      {
         return convert(
            toBeConverted,
            (AngularUnit) unitFrom);
      }
      else
         throw new UnsupportedOperationException(
            "Conversion not allowed: LinearUnit to " + unitFrom.getName());
   }

   /**
    * <p>Convert toBeConverted, expressed in unitFrom, into this unit and return it.
    * <p>It is an intentional optimization that this method does not guarantee
    * the returned value be within any particular bounds.
    */
   public double convert(
      double toBeConverted,
      AngularUnit unitFrom)
   {
      // Converts from unitFrom into this unit. Equal factors return the input untouched, so a
      // same-unit conversion adds no rounding. Example: radian.convert(180, degree) is 180 *
      // 0.017453292519943295 * 1.0, about 3.14159.
      if (unitFrom.radiansPerUnit == radiansPerUnit)
         return toBeConverted;
      else
         return toBeConverted
            * unitFrom.radiansPerUnit
            * unitsPerRadian;
   }

   /**
    * <p>Convert a distance, expressed in unitFrom, into an angle in this unit
    * on a sphere of radius 6370997 meters.
    * <p>It is an intentional optimization that this method does not guarantee
    * the returned value be within any particular bounds.
    * 
    * @see #convert(double, AngularUnit)
    */
   public double convert(
      double distance,
      LinearUnit unitFrom)
   {
      // The distance becomes an angle on a 6370997-meter sphere. For example, 1 km gives 1000 /
      // 6370997, about 1.5696e-4 rad, or about 0.008993 when this unit is degree.
      double distanceMeters =
         LinearUnit.meter.convert(distance, unitFrom);

      return convert(
         distanceMeters / 6.370997E06,
         AngularUnit.radian);
   }

   /**
    * Convert a point in place.
    * @param toConvert the point to convert.
    * @param unitFrom the AngularUnit in which the point is expressed.
    */
   public void convert(DoublePoint toConvert, AngularUnit unitFrom)
   {
      convert(toConvert, toConvert, unitFrom);
   }

   /**
    * See similar method, DoublePoint convert*(), in LinearUnit.
    */
   public void convert(
      DoublePoint toConvert,
      DoublePoint result,
      AngularUnit unitFrom)
   {
      // unitFrom is the unit the values are in now; the results are in this unit. Passing one
      // point as both arguments works because each coordinate is read before it is written.
      result.x = convert(toConvert.x, unitFrom);
      result.y = convert(toConvert.y, unitFrom);
   }

   /**
    * Convert a Rect in place.
    * @param toConvert the Rect to convert.
    * @param unitFrom the AngularUnit in which the Rect is expressed.
    */
   public void convert(DoubleRect toConvert, AngularUnit unitFrom)
   {
      convert(toConvert, toConvert, unitFrom);
   }

   /**
    * See similar method, DoublePoint convert*(), in LinearUnit.
    */
   public void convert(
      DoubleRect toConvert,
      DoubleRect result,
      AngularUnit unitFrom)
   {
      result.xmin = convert(toConvert.xmin, unitFrom);
      result.ymin = convert(toConvert.ymin, unitFrom);
      result.xmax = convert(toConvert.xmax, unitFrom);
      result.ymax = convert(toConvert.ymax, unitFrom);
   }

   /**
    * See similar method, DoublePoint convert*(), in LinearUnit.
    */
   public void convert(
      double[] toConvert,
      int start,
      int numberPoints,
      AngularUnit unitFrom)
   {
      convert(
         toConvert,
         start,
         toConvert,
         start,
         numberPoints,
         unitFrom);
   }

   /**
    * See similar method, DoublePoint convert*(), in LinearUnit.
    */
   public void convert(
      double[] toConvert,
      int toConvertStart,
      double[] result,
      int resultStart,
      int numberPoints,
      AngularUnit unitFrom)
   {
      // numberPoints counts x,y pairs, so 2 * numberPoints values are read and written; starting
      // at 0, 3 points touch indexes 0..5. When converting in place, each element is read before
      // its own slot is written.
      while (numberPoints-- > 0)
      {
         result[resultStart++] =
            convert(toConvert[toConvertStart++], unitFrom);
         result[resultStart++] =
            convert(toConvert[toConvertStart++], unitFrom);
      }
   }

   /**
    * Convert toBeConverted from abscissaFrom into this unit,
    * clip the converted value to a range given in degrees, and return it.
    */
   public double convertClip(
      double toBeConverted,
      AngularUnit abscissaFrom,
      double min,
      double max)
   {
      // min and max are in degrees whatever this unit is; clip converts them into this unit before
      // clipping.
      return clip(
         convert(toBeConverted, abscissaFrom),
         min,
         max);
   }

   /**
    * Convert toBeConverted from abscissaFrom into this unit,
    * clip the converted value to minX..maxX, and return it.
    */
   public double convertClipX(double toBeConverted, AngularUnit abscissaFrom)
   {
      return clipX(convert(toBeConverted, abscissaFrom));
   }

   /**
    * Convert toBeConverted from ordinateFrom into this unit,
    * clip the converted value to minY..maxY, and return it.
    */
   public double convertClipY(double toBeConverted, AngularUnit ordinateFrom)
   {
      return clipY(convert(toBeConverted, ordinateFrom));
   }

   /**
    * Clip toClip between min and max, including the min and max.
    * @param toClip the value to clip.
    * @param min the lowest acceptable value, in degrees.
    * @param max the highest acceptable value, in degrees.
    * @return toClip adjusted so that it is in the range min,max.
    */
   public double clip(double toClip, double min, double max)
   {
      // Example: radian.clip(4.0, -180, 180) gives about 3.14159, since the bounds become -π..π.
      return MathUtil.clip(
         toClip,
         convert(min, AngularUnit.degree),
         convert(max, AngularUnit.degree));
   }
   /**
    * Clip toClip between minX and maxX, including the min and max.
    * @param toClip the value to clip.
    * @return toClip adjusted so that it is in the range minX..maxX.
    */
   public double clipX(double toClip)
   {
      // The x range spans two full turns, for example -360..360 for degree, so values beyond a
      // half turn are kept, not wrapped.
      return MathUtil.clip(toClip, minX, maxX);
   }
   /**
    * Clip toClip between minY and maxY, including the min and max.
    * @param toClip the value to clip.
    * @return toClip adjusted so that it is in the range minY..maxY.
    */
   public double clipY(double toClip)
   {
      return MathUtil.clip(toClip, minY, maxY);
   }

   /**
    * Two AngularUnits are equal if their radians per unit, abbreviation
    * and SRS fields are equal.
    */
   public boolean equals(Object otherUnit)
   {
      if (!(otherUnit instanceof AngularUnit))
      {
         return false;
      }
      AngularUnit ou = (AngularUnit) otherUnit;
      // Name is not compared, so units with the same factor, abbreviation and SRS fields are equal
      // under different names.
      if (this == ou
         || (radiansPerUnit == ou.radiansPerUnit
            && abbreviation.equals(ou.abbreviation)
            && srsAuthority.equals(ou.srsAuthority)
            && srsCode.equals(ou.srsCode)))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Check for equivalence between this AngularUnit and another.
    * If they have identical radiansPerUnit values, we consider them
    * equivalent.
    */
   public boolean equivalent(AngularUnit otherUnit)
   {
      // Only the exact factor counts. grad and gon share 0.015707963267948967, so they are
      // equivalent, yet unequal because their abbreviations and SRS codes differ.
      if (this == otherUnit
         || radiansPerUnit == otherUnit.radiansPerUnit)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public int hashCode()
   {
      // This bit fold is the same one Double.hashCode uses.
      long bits = Double.doubleToLongBits(radiansPerUnit);
      // The name is left out, as equals leaves it out.
      return abbreviation.hashCode()
         + srsAuthority.hashCode()
         + srsCode.hashCode()
         + (int) (bits ^ (bits >>> 32));
   }
}
