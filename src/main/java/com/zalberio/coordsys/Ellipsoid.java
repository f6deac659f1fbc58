package com.zalberio.coordsys;

import com.zalberio.unit.LinearUnit;

import java.util.Hashtable;

/**
 *	The Ellipsoid class in used to describe an ellipsoid used in a <CODE>GeodeticReferenceSystem</CODE> object.  <BR>
 *  As with the other <CODE>SpatialReferenceInfo</CODE> objects, existing ellipsoids can be used directly by using the
 *  predefined static variables e.g. <CODE>Ellipsoid.WGS84</CODE>. Alternatively it's possible to define and name ellipsoids e.g. :
 *	<PRE>
 *		Ellipsoid myEl = new Ellipsoid ("MyEllipsoid", 6378137, 298.26, LinearUnit.meter);
 *	</PRE>
 *	<BR>
 *@see GeodeticReferenceSystem
 *@see CoordSys
 *
 */

public class Ellipsoid extends SpatialReferenceInfo
{
    /**
     * These derived values are always recomputed together in set or init. Assigning one field
     * alone would leave the others inconsistent.
     */
    private double m_SemiMajorAxis;
    private double m_SemiMinorAxis;
    private double m_Flattening;
    private double m_InverseFlattening;
    private double m_Eccentricity;
    private double m_EccentricitySquared;
    private LinearUnit   m_AxisUnit;
    /**
     * This is true only when the ellipsoid is built from INDEX_IGNORE, and it makes getIndex
     * return INDEX_IGNORE without a table search.
     */
    private boolean m_bIgnore;

    /**
     * The static constant for the GRS80 ellipsoid
     */
    public  static final short	INDEX_GRS80                 = 0;
    /**
     * The static constant for the WGS72 ellipsoid
     */
    public  static final short	INDEX_WGS72                 = 1;
    /**
     * The static constant for the Australian 1965 ellipsoid
     */
    public  static final short	INDEX_AUSTRALIAN            = 2;
    /**
     * The static constant for the Krassovsky 1940 ellipsoid
     */
    public  static final short	INDEX_KRASSOVSKY            = 3;
    /**
     * The static constant for the International 1924 ellipsoid
     */
    public  static final short	INDEX_INTERNATIONAL         = 4;
    /**
     * The static constant for the Hayford 1909 ellipsoid
     */
    public  static final short	INDEX_HAYFORD               = 5;
    /**
     * The static constant for the Clarke 1880 ellipsoid
     */
    public  static final short	INDEX_CLARKE80              = 6;
    /**
     * The static constant for the Clarke 1866 ellipsoid
     */
    public  static final short	INDEX_CLARKE66              = 7;
    /**
     * The static constant for the Modified Clarke 1866 ellipsoid
     */
    public  static final short	INDEX_MOD_CLARKE66          = 8;
    /**
     * The static constant for the Airy 1830 ellipsoid
     */
    public  static final short	INDEX_AIRY                  = 9;
    /**
     * The static constant for the Bessel 1841 ellipsoid
     */
    public  static final short	INDEX_BESSEL                = 10;
    /**
     * The static constant for the Everest 1830 ellipsoid
     */
    public  static final short  INDEX_EVEREST               = 11;
    /**
     * The static constant for the Sphere ellipsoid
     */
    public  static final short  INDEX_SPHERE                = 12;
    /**
     * The static constant for the Modified Airy 1830 ellipsoid
     */
    public  static final short  INDEX_MOD_AIRY              = 13;
    /**
     * The static constant for the Modified Bessel 1841 ellipsoid
     */
    public  static final short  INDEX_MOD1_BESSEL           = 14;
    /**
     * The static constant for the Modified (1) Clarke 1880 ellipsoid
     */
    public  static final short  INDEX_MOD1_CLARKE80         = 15;
    /**
     * The static constant for the Modified (2) Clarke 1880 ellipsoid
     */
    public  static final short  INDEX_MOD2_CLARKE80         = 16;
    /**
     * The static constant for the Modified (1) Everest 1830 ellipsoid
     */
    public  static final short  INDEX_MOD1_EVEREST          = 17;
    /**
     * The static constant for the Fischer 1960 ellipsoid
     */
    public  static final short  INDEX_FISCHER60             = 18;
    /**
     * The static constant for the Modified Fischer 1960 ellipsoid
     */
    public  static final short  INDEX_MOD_FISCHER60         = 19;
    /**
     * The static constant for the Fischer 1968 ellipsoid
     */
    public  static final short  INDEX_FISCHER68             = 20;
    /**
     * The static constant for the GRS67 ellipsoid
     */
    public  static final short  INDEX_GRS67                 = 21;
    /**
     * The static constant for the Helmert 1906 ellipsoid
     */
    public  static final short  INDEX_HELMERT               = 22;
    /**
     * The static constant for the Hough 1956 ellipsoid
     */
    public  static final short  INDEX_HOUGH                 = 23;
    /**
     * The static constant for the South American 1969 ellipsoid
     */
    public  static final short  INDEX_SOUTH_AMERICAN        = 24;
    /**
     * The static constant for the War Office ellipsoid
     */
    public  static final short  INDEX_WAR_OFFICE            = 25;
    /**
     * The static constant for the WGS60 ellipsoid
     */
    public  static final short  INDEX_WGS60                 = 26;
    /**
     * The static constant for the WGS66 ellipsoid
     */
    public  static final short  INDEX_WGS66                 = 27;
    /**
     * The static constant for the WGS84 ellipsoid
     */
    public  static final short  INDEX_WGS84                 = 28;
    /**
     * The static constant for an ignorable ellipsoid
     */
    public  static final short  INDEX_IGNORE                = 29;
    /**
     * The static constant for the Modified Clarke 1880 (IGN) ellipsoid
     */
    public  static final short  INDEX_CLARKE80_IGN          = 30;
    /**
     * The static constant for the IAG75 ellipsoid
     */
    public  static final short  INDEX_IAG75                 = 31;
    /**
     * The static constant for the MERIT83 ellipsoid
     */
    public  static final short  INDEX_MERIT83               = 32;
    /**
     * The static constant for the New International 1967 ellipsoid
     */
    public  static final short  INDEX_NEW_INTL67            = 33;
    /**
     * The static constant for the Walbeck ellipsoid
     */
    public  static final short  INDEX_WALBECK               = 34;
    /**
     * The static constant for the Modified(2) Bessel ellipsoid
     */
    public  static final short  INDEX_MOD2_BESSEL           = 35;
    /**
     * The static constant for the Clarke 1858 ellipsoid
     */
    public  static final short  INDEX_CLARKE58              = 36;
    /**
     * The static constant for the Modified(3) Clarke 1880 ellipsoid
     */
    public  static final short  INDEX_MOD3_CLARKE80         = 37;
    /**
     * The static constant for the Modified(4) Clarke 1880 ellipsoid
     */
    public  static final short  INDEX_MOD4_CLARKE80         = 38;
    /**
     * The static constant for the Modified(2) Everest 1830 ellipsoid
     */
    public  static final short  INDEX_MOD2_EVEREST          = 39;
    /**
     * The static constant for the Modified(3) Everest 1830 ellipsoid
     */
    public  static final short  INDEX_MOD3_EVEREST          = 40;
    /**
     * The static constant for the Indonesian 1974 ellipsoid
     */
    public  static final short  INDEX_INDONESIAN            = 41;
    /**
     * The static constant for the NWL9D ellipsoid
     */
    public  static final short  INDEX_NWL_9D                = 42;
    /**
     * The static constant for the NWL10D ellipsoid
     */
    public  static final short  INDEX_NWL_10D               = 43;
    /**
     * The static constant for the OSU86F ellipsoid
     */
    public  static final short  INDEX_OSU86F                = 44;
    /**
     * The static constant for the OSU91A ellipsoid
     */
    public  static final short  INDEX_OSU91A                = 45;
    /**
     * The static constant for the Plessis 1817 ellipsoid
     */
    public  static final short  INDEX_PLESSIS               = 46;
    /**
     * The static constant for the Struve ellipsoid
     */
    public  static final short  INDEX_STRUVE                = 47;
    /**
     * The static constant for the Modified(4) Everest ellipsoid
     */
    public  static final short  INDEX_MOD4_EVEREST          = 48;
    /**
     * The static constant for the Irish National 1965 ellipsoid
     */
    public  static final short  INDEX_IRISH_WOFO            = 49;
    /**
     * The static constant for the Everest Pakistan 1830 ellipsoid
     */
    public  static final short  INDEX_EVEREST_PAKISTAN      = 50;
    /**
     * The static constant for the Australian National Ellipsoid 1977
     */
    public  static final short  INDEX_ATS77                 = 51;
    /**
     * The static constant for the PZ90 ellipsoid
     */
    public  static final short  INDEX_PZ90                  = 52;
    /**
     * The static constant for the Xi'An 80 ellipsoid
     */
    public  static final short  INDEX_XIAN_1980             = 53;
    /**
     * The static constant for the Popular Visualization Sphere ellipsoid
     */
    public  static final short  INDEX_POPULAR_VISUALISATION_SPHERE = 54;

    // (semi major axis, inverse flattening) pairs, in index order
    private static final double m_Constants[] =
        {
        /* INDEX_GRS80               */ 6378137.,          298.257222101,
        /* INDEX_WGS72               */ 6378135.,          298.26,
        /* INDEX_AUSTRALIAN          */ 6378160.,          298.25,
        /* INDEX_KRASSOVSKY          */ 6378245.,          298.3,
        /* INDEX_INTERNATIONAL       */ 6378388.,          297.,
        /* INDEX_HAYFORD             */ 6378388.,          297.,
        /* INDEX_CLARKE80            */ 6378249.145,       293.465,
        /* INDEX_CLARKE66            */ 6378206.4,         294.9786982,
        /* INDEX_MOD_CLARKE66        */ 6378450.047484481, 294.9786982,
        /* INDEX_AIRY                */ 6377563.396,       299.3249646,
        /* INDEX_BESSEL              */ 6377397.155,       299.1528128,
        /* INDEX_EVEREST             */ 6377276.345,       300.8017,
        /* INDEX_SPHERE              */ 6370997.,          0.,
        /* INDEX_MOD_AIRY            */ 6377340.189,       299.3249646,
        /* INDEX_MOD1_BESSEL         */ 6377483.865,       299.1528128,
        /* INDEX_MOD1_CLARKE80       */ 6378249.145326,    293.4663076,
        /* INDEX_MOD2_CLARKE80       */ 6378249.2,         293.46598,
        /* INDEX_MOD1_EVEREST        */ 6377304.063,       300.8017,
        /* INDEX_FISCHER60           */ 6378166.,          298.3,
        /* INDEX_MOD_FISCHER60       */ 6378155.,          298.3,
        /* INDEX_FISCHER68           */ 6378150.,          298.3,
        /* INDEX_GRS67               */ 6378160.,          298.247167427,
        /* INDEX_HELMERT             */ 6378200.,          298.3,
        /* INDEX_HOUGH               */ 6378270.,          297.,
        /* INDEX_SOUTH_AMERICAN      */ 6378160.,          298.25,
        /* INDEX_WAR_OFFICE          */ 6378300.583,       296.,
        /* INDEX_WGS60               */ 6378165.,          298.3,
        /* INDEX_WGS66               */ 6378145.,          298.25,
        /* INDEX_WGS84               */ 6378137.,          298.257223563,
        /* INDEX_IGNORE              */ 6378137.,          298.257223563,
        /* INDEX_CLARKE80_IGN        */ 6378249.2,         293.4660213,
        /* INDEX_IAG75               */ 6378140.,          298.257222,
        /* INDEX_MERIT83             */ 6378137.,          298.257,
        /* INDEX_NEW_INTL67          */ 6378157.5,         298.25,
        /* INDEX_WALBECK             */ 6376896.,          302.78,
        /* INDEX_MOD2_BESSEL         */ 6377492.0176,      299.15281,
        /* INDEX_CLARKE58            */ 6378293.639,       294.26068,
        /* INDEX_MOD3_CLARKE80       */ 6378249.136,       293.46631,
        /* INDEX_MOD4_CLARKE80       */ 6378300.79,        293.46623,
        /* INDEX_MOD2_EVEREST        */ 6377298.556,       300.8017,
        /* INDEX_MOD3_EVEREST        */ 6377301.243,       300.80174,
        /* INDEX_INDONESIAN          */ 6378160.,          298.247,
        /* INDEX_NWL_9D              */ 6378145.,          298.25,
        /* INDEX_NWL_10D             */ 6378135.,          298.26,
        /* INDEX_OSU86F              */ 6378136.2,         298.25722,
        /* INDEX_OSU91A              */ 6378136.3,         298.25722,
        /* INDEX_PLESSIS             */ 6376523.,          308.64,
        /* INDEX_STRUVE              */ 6378297.,          294.73,
        /* INDEX_MOD4_EVEREST        */ 6377295.664,       300.8017,
        /* INDEX_IRISH_WOFO          */ 6377542.178,       299.325,
        /* INDEX_EVEREST_PAKISTAN    */ 6377309.613,       300.8017,
        /* INDEX_ATS77               */ 6378135.,          298.257,
        /* INDEX_PZ90                */ 6378136.,          298.257839303,
        /* INDEX_XIAN_1980           */ 6378140.,          298.257,
        /* INDEX_POPULAR_VISUALISATION_SPHERE */ 6378137., 0.  };

    // (codeSpace, code) pairs, in index order
    private static final String m_codeValues[] =
    	{
    	"epsg", "7019",        // INDEX_GRS80
    	"epsg", "7043",        // INDEX_WGS72
		"epsg", "7003",        // INDEX_AUSTRALIAN
		"epsg", "7024",        // INDEX_KRASSOVSKY
		"epsg", "7022",        // INDEX_INTERNATIONAL
		"mapinfo", "ellipsoid5",        // INDEX_HAYFORD
		"epsg", "7012",        // INDEX_CLARKE80
		"mapinfo", "ellipsoid7",        // INDEX_CLARKE66
		"epsg", "7008",        // INDEX_MOD_CLARKE66
		"epsg", "7001",        // INDEX_AIRY
		"epsg", "7004",        // INDEX_BESSEL
		"epsg", "7015",        // INDEX_EVEREST
		"mapinfo", "ellipsoid12",       // INDEX_SPHERE
		"epsg", "7002",        // INDEX_MOD_AIRY
		"epsg", "7006",        // INDEX_MOD1_BESSEL
		"epsg", "7013",        // INDEX_MOD1_CLARKE80
		"epsg", "7014",        // INDEX_MOD2_CLARKE80
		"epsg", "7018",         // INDEX_MOD1_EVEREST
		"mapinfo", "ellipsoid18",        // INDEX_FISCHER60
		"mapinfo", "ellipsoid19",        // INDEX_MOD_FISCHER60
		"mapinfo", "ellipsoid20",        // INDEX_FISCHER68
		"epsg", "7036",        // INDEX_GRS67
		"epsg", "7020",        // INDEX_HELMERT
		"mapinfo", "ellipsoid23",        // INDEX_HOUGH
		"mapinfo", "ellipsoid24",        // INDEX_SOUTH_AMERICAN
		"epsg", "7029",        // INDEX_WAR_OFFICE
		"mapinfo", "ellipsoid26",        // INDEX_WGS60
		"mapinfo", "ellipsoid27",        // INDEX_WGS66
		"epsg", "7030",        // INDEX_WGS84
		"mapinfo", "ellipsoid29",        // INDEX_IGNORE
		"epsg", "7011",        // INDEX_CLARKE80_IGN
		"mapinfo", "ellipsoid31",        // INDEX_IAG75
		"mapinfo", "ellipsoid32",        // INDEX_MERIT83
		"mapinfo", "ellipsoid33",		 // INDEX_NEW_INTL67
		"mapinfo", "ellipsoid34",		 // INDEX_WALBECK
		"mapinfo", "ellipsoid35",        // INDEX_MOD2_BESSEL
		"mapinfo", "ellipsoid36",        // INDEX_CLARKE58
		"mapinfo", "ellipsoid37",        // INDEX_MOD3_CLARKE80
		"mapinfo", "ellipsoid38",        // INDEX_MOD4_CLARKE80
		"epsg", "7016",        // INDEX_MOD2_EVEREST
		"mapinfo", "ellipsoid40",        // INDEX_MOD3_EVEREST
		"epsg", "7021",        // INDEX_INDONESIAN
		"epsg", "7025",        // INDEX_NWL_9D
		"mapinfo", "ellipsoid43",        // INDEX_NWL_10D
		"epsg", "7032",        // INDEX_OSU86F
		"epsg", "7033",        // INDEX_OSU91A
		"epsg", "7027",        // INDEX_PLESSIS
		"mapinfo", "ellipsoid47",        // INDEX_STRUVE
		"mapinfo", "ellipsoid48",         // INDEX_MOD4_EVEREST
		"mapinfo", "ellipsoid49",		// INDEX_IRISH_WOFO
		"mapinfo", "ellipsoid50",		// INDEX_EVEREST_PAKISTAN
		"epsg", "7041",					// INDEX_ATS77
		"mapinfo", "ellipsoid52",		// INDEX_PZ90
		"mapinfo", "ellipsoid53",		// INDEX_XIAN_1980
		"epsg", "7059"					// INDEX_POPULAR_VISUALISATION_SPHERE
    	};

    /**
     * The predefined object for the ignorable ellipsoid
     */
    public static final Ellipsoid none     = new Ellipsoid ("none", INDEX_IGNORE);

	/**
     * The predefined object for the GRS80 ellipsoid
     */
	public  static final Ellipsoid GRS80	= new Ellipsoid("GRS80", INDEX_GRS80);

   	/**
     * The predefined object for the WGS84 ellipsoid
     */
   	public  static final Ellipsoid WGS84	= new Ellipsoid("WGS84",INDEX_WGS84);

	/**
	 * The predefined object for the sphere
	 */

	public static final Ellipsoid sphere	= new Ellipsoid("Sphere",INDEX_SPHERE);


	/**
	 * The predefined object for the Clarke 1866 ellipsoid
	 */

	public static final Ellipsoid clarke66	= new Ellipsoid("Clarke 1866",INDEX_CLARKE66);


	/**
	 * The predefined object for the Modified Clarke 1866 ellipsoid
	 */

	public static final Ellipsoid modClarke66	= new Ellipsoid("Modified Clarke 1866", INDEX_MOD_CLARKE66);

	/**
	 * m_Constants holds 55 pairs, for indexes 0 to 54. m_codeValues must hold exactly 55 pairs in
	 * the same order. Fewer pairs throw during class initialization, and a shifted entry pairs a
	 * code with the wrong ellipsoid.
	 */
	private static int constantsSize = m_Constants.length / 2;
	/**
	 * Keys are "codespace:code" in lower case, mapped to the table index. For example, "epsg:7030"
	 * maps to 28.
	 */
	private static Hashtable m_internalCodes = new Hashtable(constantsSize);

	/**
	 * Static initializers run in textual order. The predefined constants above are therefore built
	 * before this table is filled, so they must not use the code-based constructor.
	 */
	static
	{
	    String codeSpaceCode = null;

	    for (int ii=0; ii<constantsSize; ii++)
	    {
	        // Lower-casing both parts makes lookup case-insensitive. A duplicate pair would map to
	        // the later index.
	        codeSpaceCode = new StringBuffer().append(m_codeValues[ii*2].toLowerCase()).append(":").append(m_codeValues[ii*2+1].toLowerCase()).toString();
	        m_internalCodes.put(codeSpaceCode, new Integer(ii));
	    }
	}

   	/**
     * Convenience constructor.
     * @param name ellipsoid name
     * @param semiMajorAxis the SemiMajorAxis radius of the ellipsoid
     * @param inverseFlattening the inverse flattening of the ellipsoid
               ( the flattening factor is simply  1/inverseFlattening )
     * @param axisUnit The unit of measure used for the <CODE>semiMajorAxis</CODE>
     */
    public  Ellipsoid (String name, double semiMajorAxis, double inverseFlattening, LinearUnit axisUnit)
    {
        // The values are taken as given, with empty code and codeSpace and the ignore flag off.
        super(name);
        set(semiMajorAxis, inverseFlattening, axisUnit, false, "", "");
    }

    /**
     * Convenience constructor.
     * @param code ellipsoid code
     * @param codeSpace ellipsoid code space
     */
    public  Ellipsoid (String code, String codeSpace)
    {
        // The key is built as codeSpace:code, the reverse of the argument order. A null argument
        // fails on toLowerCase.
        init(code, codeSpace);
    }

    Ellipsoid (double semiMajorAxis, double inverseFlattening, LinearUnit axisUnit)
    {
        this.set(semiMajorAxis, inverseFlattening, axisUnit, false, "", "");
    }

    Ellipsoid (double semiMajorAxis, double inverseFlattening)
    {
        // The axis is assumed to be in meters.
        this.set(semiMajorAxis, inverseFlattening, LinearUnit.meter, false, "", "");
    }

    /**
     * The code and codeSpace come from m_codeValues for this index.
     */
    Ellipsoid (String name, int index)
    {
        super(name);
        // build from list of known or ignorable ellipsoids
        this.set(index);
    }

	/**
	 * Every field stays zero or null until set or init runs. equivalent and getWellKnownText read
	 * m_AxisUnit, so one of those must be called first.
	 */
	protected Ellipsoid()
	{
	}

    /**
    * Convenience constructor, sets the ellipsoid from a list of
	* known or ignorable ellipsoids.
	*@param index the index of the ellipsoid.
    */
    public Ellipsoid (int index)
    {
        // build from list of known or ignorable ellipsoids
        this.set(index);
    }

    private void init(String code, String codeSpace)
    {
        String codeSpaceCode = new StringBuffer().append(codeSpace.toLowerCase()).append(":").append(code.toLowerCase()).toString();

        Integer index = (Integer)m_internalCodes.get(codeSpaceCode);
        if (index == null)
        {
            // Unknown pairs are rejected here rather than falling back to a default ellipsoid.
            throw new IllegalArgumentException("Invalid code/codeSpace: "+code+"/"+codeSpace);
        }
        set(index.intValue(), code, codeSpace);
    }

   	/**
   	 * An inverse flattening of 0 means a sphere: f = 0, b = a and e = 0. For WGS84, a = 6378137
   	 * and 1/f = 298.257223563. This gives f ≈ 0.0033528107, b ≈ 6356752.314, e² ≈ 0.0066943800 and
   	 * e ≈ 0.0818191908.
   	 */
   	protected void set(double semiMajorAxis, double inverseFlattening, LinearUnit axisUnit, boolean ignore, String code, String codeSpace)
	{
        this.m_SemiMajorAxis        = semiMajorAxis;
        this.m_InverseFlattening    = inverseFlattening;
        this.m_Flattening           = (m_InverseFlattening == 0) ? 0.0 : 1. / m_InverseFlattening;
        this.m_SemiMinorAxis        = m_SemiMajorAxis * (1 - m_Flattening);
        this.m_EccentricitySquared  = m_Flattening * (2 - m_Flattening);
        this.m_Eccentricity         = Math.sqrt (m_EccentricitySquared);
        this.m_AxisUnit             = axisUnit;
        this.m_bIgnore              = ignore;

        setCode(code);
        setCodeSpace(codeSpace);
    }

    /**
     * This matches set, except that the ignore flag is always cleared.
     */
    protected void init(double semiMajorAxis, double inverseFlattening, LinearUnit axisUnit, String code, String codeSpace)
	{
        this.m_SemiMajorAxis        = semiMajorAxis;
        this.m_InverseFlattening    = inverseFlattening;
        this.m_Flattening           = (m_InverseFlattening == 0) ? 0.0 : 1. / m_InverseFlattening;
        this.m_SemiMinorAxis        = m_SemiMajorAxis * (1 - m_Flattening);
        this.m_EccentricitySquared  = m_Flattening * (2 - m_Flattening);
        this.m_Eccentricity         = Math.sqrt (m_EccentricitySquared);
        this.m_AxisUnit             = axisUnit;
        this.m_bIgnore              = false;

        setCode(code);
        setCodeSpace(codeSpace);
    }

    private void set(int index)
    {
		// default the code/codespace
		set(index, null, null);
    }

    /**
     * Caller-supplied code and codeSpace are used only when both are non-null. Otherwise both come
     * from the table. The code sits at index*2+1 and the codeSpace at index*2.
     */
    private void set(int index, String code, String codeSpace)
    {
        // The check runs before the array access, so a bad index gives IllegalArgumentException.
        if (!isValidIndex(index))
            throw new IllegalArgumentException ("Invalid Index: " + index);

		// if the code/codeSpace is not given, default
		if (code != null && codeSpace != null)
			set (m_Constants[index*2], m_Constants[index*2 + 1], LinearUnit.meter, (index == INDEX_IGNORE), code, codeSpace);
		else
        	set (m_Constants[index*2], m_Constants[index*2 + 1], LinearUnit.meter, (index == INDEX_IGNORE), m_codeValues[index*2+1], m_codeValues[index*2]);
    }


    /**
     *	Checks if the specified index is valid
     *  @param index ellipsoid index
     *  @return <CODE>true</CODE> if the specified index is valid
     */
	public static boolean isValidIndex(int index)
    {
        // The valid range is 0 to 54.
        return index >= 0 && index*2 < m_Constants.length;
    }


    /**
     * Returns the ellipsoid index
     *	@return ellipsoid index, or <CODE>INDEX_IGNORE</CODE> if the ellipsoid is not a known one
     */
    public int getIndex()
    {
        // Table values are matched by exact double equality on the semi-major axis and inverse
        // flattening, and the axis unit is ignored. The first match wins. A Hayford ellipsoid
        // therefore reports 4 (International), and NWL 10D reports 1 (WGS72).
        if (m_bIgnore)
            return (INDEX_IGNORE);

        int iLoop;
        for (iLoop = 0; iLoop < m_Constants.length; iLoop += 2)
        {
            if ((m_SemiMajorAxis == m_Constants[iLoop]) && (m_InverseFlattening == m_Constants[iLoop + 1]))
                break;
        }
        // Any unmatched custom ellipsoid reports INDEX_IGNORE, the same as the ignorable one.
        if (m_Constants.length <= iLoop)
            return (INDEX_IGNORE);
        // iLoop steps by 2, so halving it gives the pair index.
        return (iLoop / 2);
    }


	/**
	 * Returns the semi major axis (a)
	 */
    public double a()
    {
        return m_SemiMajorAxis;
    }


	/**
	 * Returns the semi minor axis (b)
	 */
    public double b()
    {
        return m_SemiMinorAxis;
    }


	/**
	 * Returns the eccentricity (e)
	 */
    public double e()
    {
        return m_Eccentricity;
    }


	/**
	 * Returns the eccentricity squared (ee)
	 */
    public double e2()
    {
        return m_EccentricitySquared;
    }


	/**
	 * Returns the flattening (f)
	 */
    public double f()
    {
        return m_Flattening;
    }


	/**
	 * Returns the semi major axis(a)
	 */
    public double getSemiMajorAxis()
    {
        return m_SemiMajorAxis;
    }


	/**
	 * Returns the semi minor axis(b)
	 */
	public double getSemiMinorAxis()
	{
        return m_SemiMinorAxis;
    }


	/**
	 * Returns the inverse flattening (1/F)
	 */
	public double getInverseFlattening()
	{
        return m_InverseFlattening;
    }


	/**
	 * Returns the axis unit
	 */
	public LinearUnit getAxisUnit()
	{
        return m_AxisUnit;
    }


	/**
	 * Returns the eccentricity (e)
	 */
	public double getEccentricity()
	{
        return m_Eccentricity;
    }


	/**
	 * Returns the flattening (F)
	 */
	protected double getFlattening()
	{
        return m_Flattening;
    }


	/**
	 * Returns the eccentricity squared (ee)
	 */
	protected double getEccentricitySquared()
	{
        return m_EccentricitySquared;
    }


    /**
     * <CODE>Ellipsoid</CODE>-specific equality test.
     * @param  oo the object to compare to <CODE>this</CODE>.
     * @return <CODE>true</CODE> if the two <CODE>Ellipsoids</CODE> are equal.
     */
    public boolean  equals (Object oo)
    {
        // A null argument fails instanceof and returns false.
        if (oo instanceof Ellipsoid)
            return equals((Ellipsoid) oo);
        else
            return false;
    }


    /**
     * <CODE>Ellipsoid</CODE>-specific equality test.
     * @param  rhs the <CODE>Ellipsoid</CODE> object to compare to <CODE>this</CODE>.
     * @return <CODE>true</CODE> if the two <CODE>Ellipsoids</CODE> are equal.
     */
    public boolean  equals (Ellipsoid rhs)
    {
        if (this == rhs)
            return true;

        // Beyond equivalence, name, code and codeSpace must also match. They are dereferenced on
        // this side, so they must be non-null.
        return this.equivalent(rhs) && this.name.equals(rhs.name) && this.code.equals(rhs.code) && this.codeSpace.equals(rhs.codeSpace);
    }


    /**
     * Equivalence comparison for <CODE>Ellipsoids</CODE>.
     * @param rhs the <CODE>Ellipsoid</CODE> object to compare to <CODE>this</CODE>.
     * @return <CODE>true</CODE> if the ellipsoids are equivalent.
     */
	public boolean equivalent (Ellipsoid rhs)
    {
        // This uses exact double comparison. The same axis expressed in a non-equivalent unit is
        // not equivalent, and m_AxisUnit must be set on both sides.
        return  this.m_SemiMajorAxis == rhs.m_SemiMajorAxis &&
                this.m_Flattening == rhs.m_Flattening &&
                this.m_AxisUnit.equivalent(rhs.m_AxisUnit);
    }

	public String getWellKnownText ()
	{
		// The semi-major axis is always written in meters, whatever m_AxisUnit is. The inverse
		// flattening is written as stored, so a sphere prints 0.
		return "SPHEROID[\"" + name + "\"," + LinearUnit.meter.convert(m_SemiMajorAxis, m_AxisUnit)
			+ "," + m_InverseFlattening + "]";
	}
}
