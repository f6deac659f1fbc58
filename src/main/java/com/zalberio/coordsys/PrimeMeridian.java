package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;

/**
 * The meridian from which longitudes are measured.
 */
public class PrimeMeridian extends SpatialReferenceInfo
{
	/** Longitudes east of Greenwich, in degrees, of the built-in meridians. */
	private static final double PARIS_LONGITUDE = 2.33722917;
	private static final double FERRO_LONGITUDE = -17.666666666666667;

	public static final PrimeMeridian greenwich = new PrimeMeridian("Greenwich", 0.0, "8901");
	private static final PrimeMeridian paris = new PrimeMeridian("Paris", PARIS_LONGITUDE, "8903");
	private static final PrimeMeridian ferro = new PrimeMeridian("Ferro", FERRO_LONGITUDE, "8909");

	private double longitude;
	private AngularUnit angularUnit = AngularUnit.degree;

	/**
	 * Creates the Greenwich meridian.
	 */
	public PrimeMeridian()
	{
		this(0.0);
	}

	/**
	 * Creates a meridian at longitude degrees east of Greenwich.
	 */
	public PrimeMeridian(double longitude)
	{
		this.longitude = longitude;
	}

	/**
	 * Creates the meridian that a datum index implies: Paris for the NTF (Paris) datum, Ferro for
	 * the datum on Ferro, and Greenwich for all others.
	 */
	public PrimeMeridian(int datumIndex)
	{
		this(datumIndex == HorizontalDatum.INDEX_NTF_PARIS ? paris
			: datumIndex == HorizontalDatum.INDEX_FERRO ? ferro : greenwich);
	}

	/**
	 * Creates a built-in meridian from its code and code space (compared case-insensitively).
	 *
	 * @throws IllegalArgumentException if no built-in meridian has that code.
	 */
	public PrimeMeridian(String code, String codeSpace)
	{
		this(builtIn(code, codeSpace));
	}

	private PrimeMeridian(String name, double longitude, String code)
	{
		init(name, longitude, AngularUnit.degree, code, EPSG_AUTHORITY);
	}

	private PrimeMeridian(PrimeMeridian pm)
	{
		init(pm.name, pm.longitude, pm.angularUnit, pm.code, pm.codeSpace);
	}

	private static PrimeMeridian builtIn(String code, String codeSpace)
	{
		PrimeMeridian[] meridians = {greenwich, paris, ferro};
		for (int i = 0; i < meridians.length; i++)
		{
			if (meridians[i].codeSpace.equalsIgnoreCase(codeSpace) && meridians[i].code.equalsIgnoreCase(code))
			{
				return meridians[i];
			}
		}
		throw new IllegalArgumentException("Invalid code/codeSpace: " + code + "/" + codeSpace);
	}

	/**
	 * Sets every field of this meridian.
	 */
	protected void init(String name, double longitude, AngularUnit angularUnit, String code, String codeSpace)
	{
		setName(name);
		this.longitude = longitude;
		this.angularUnit = angularUnit;
		setCode(code);
		setCodeSpace(codeSpace);
	}

	/**
	 * Returns the longitude of the meridian east of Greenwich, in its angular unit.
	 */
	public double getLongitude()
	{
		return longitude;
	}

	public AngularUnit getAngularUnit()
	{
		return angularUnit;
	}

	/**
	 * True if both meridians lie at the same longitude.
	 */
	public boolean equivalent(PrimeMeridian pm)
	{
		return AngularUnit.radian.convert(longitude, angularUnit)
			== AngularUnit.radian.convert(pm.longitude, pm.angularUnit);
	}

	/**
	 * True if this is the meridian that the datum index implies.
	 */
	public boolean matchesDatumIndex(int datumIndex)
	{
		return equivalent(new PrimeMeridian(datumIndex));
	}

	public String getWellKnownText()
	{
		return "PRIMEM[\"" + name + "\"," + AngularUnit.degree.convert(longitude, angularUnit) + "]";
	}
}
