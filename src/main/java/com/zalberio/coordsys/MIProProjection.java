package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;

/**
 * Base class of the projections that a MapBasic string names by a projection type number.
 */
public abstract class MIProProjection extends SpatialReferenceInfo implements Projection
{
	/** The unit of longitudes and latitudes given to forward and returned by inverse. */
	protected AngularUnit m_AngularUnit;
	/** The unit of projected x and y. */
	protected LinearUnit m_LinearUnit;
	protected Ellipsoid m_Ellipsoid;
	/** The unit of the ellipsoid's axes, in which the projection formulas work. */
	protected LinearUnit m_EllipsoidUnit;

	/**
	 * Number of parameters of each MapBasic projection type, by type number (0 to 32).
	 */
	private static final int[] PARAM_COUNTS = {
		0, 0, 2, 6, 3, 3, 6, 6, 5, 6,       // 0 to 9
		1, 1, 1, 1, 1, 1, 1, 1, 4, 6,       // 10 to 19
		5, 5, 5, 5, 5, 4, 2, 4, 3, 3,       // 20 to 29
		4, 5, 6                             // 30 to 32
	};

	public MIProProjection(String name)
	{
		super(name);
	}

	/**
	 * Sets the units and the ellipsoid of the projection.
	 */
	public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid)
	{
		m_AngularUnit = angularUnit;
		m_LinearUnit = linearUnit;
		m_Ellipsoid = ellipsoid;
		m_EllipsoidUnit = ellipsoid.getAxisUnit();
	}

	public LinearUnit getLinearUnit()
	{
		return m_LinearUnit;
	}

	/**
	 * True if projection is of the same class with equal units and ellipsoid.
	 */
	public boolean equals(Projection projection)
	{
		if (projection == null || projection.getClass() != getClass())
		{
			return false;
		}
		MIProProjection other = (MIProProjection) projection;
		return m_AngularUnit.equals(other.m_AngularUnit)
			&& m_LinearUnit.equals(other.m_LinearUnit)
			&& m_Ellipsoid.equals(other.m_Ellipsoid);
	}

	/**
	 * True if projection is of the same class with equivalent units and ellipsoid.
	 */
	public boolean equivalent(Projection projection)
	{
		if (projection == null || projection.getClass() != getClass())
		{
			return false;
		}
		MIProProjection other = (MIProProjection) projection;
		return m_AngularUnit.equivalent(other.m_AngularUnit)
			&& m_LinearUnit.equivalent(other.m_LinearUnit)
			&& m_Ellipsoid.equivalent(other.m_Ellipsoid);
	}

	/**
	 * Brings a longitude or longitude difference, in radians, into -pi..pi.
	 */
	protected static double adjustLongitude(double longitude)
	{
		while (longitude > Math.PI)
		{
			longitude -= 2.0 * Math.PI;
		}
		while (longitude < -Math.PI)
		{
			longitude += 2.0 * Math.PI;
		}
		return longitude;
	}

	/**
	 * Returns the MapBasic projection type.
	 */
	public abstract int getType();

	/**
	 * Returns the MapBasic parameters of the projection, angles in angularUnit and distances in
	 * linearUnit.
	 */
	public abstract double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit);

	/**
	 * Returns the number of parameters that a MapBasic string gives for a projection type.
	 *
	 * @throws IllegalArgumentException if the type is not supported.
	 */
	public static int getParamCount(int type)
	{
		if (type < 0 || type >= PARAM_COUNTS.length)
		{
			throw new IllegalArgumentException("Projection not supported: " + type);
		}
		return PARAM_COUNTS[type];
	}
}
