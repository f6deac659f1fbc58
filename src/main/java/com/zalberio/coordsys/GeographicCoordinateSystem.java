/*
 * Describes longitude/latitude coordinates by a horizontal datum, an angular unit and a prime
 * meridian, all set once by the constructor and only read afterwards. The predefined instances
 * differ only in datum and all use degrees and Greenwich. The linear unit is not stored but read
 * from the datum's ellipsoid, and equivalence compares the three parts in turn.
 */
package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;

/**
 * Longitude and latitude on a horizontal datum, in an angular unit, measured from a prime
 * meridian.
 */
public class GeographicCoordinateSystem implements GeodeticSpatialReferenceSystem
{
	public static final GeographicCoordinateSystem datumless =
		new GeographicCoordinateSystem(HorizontalDatum.none, AngularUnit.degree, PrimeMeridian.greenwich);
	public static final GeographicCoordinateSystem NAD27 =
		new GeographicCoordinateSystem(HorizontalDatum.NAD27, AngularUnit.degree, PrimeMeridian.greenwich);
	public static final GeographicCoordinateSystem NAD83 =
		new GeographicCoordinateSystem(HorizontalDatum.NAD83, AngularUnit.degree, PrimeMeridian.greenwich);
	public static final GeographicCoordinateSystem WGS84 =
		new GeographicCoordinateSystem(HorizontalDatum.WGS84, AngularUnit.degree, PrimeMeridian.greenwich);

	private HorizontalDatum horizontalDatum;
	private AngularUnit angularUnit;
	private PrimeMeridian primeMeridian;

	public GeographicCoordinateSystem(HorizontalDatum horizontalDatum, AngularUnit angularUnit, PrimeMeridian primeMeridian)
	{
		this.horizontalDatum = horizontalDatum;
		this.angularUnit = angularUnit;
		this.primeMeridian = primeMeridian;
	}

	public HorizontalDatum getHorizontalDatum()
	{
		return horizontalDatum;
	}

	public PrimeMeridian getPrimeMeridian()
	{
		return primeMeridian;
	}

	public AngularUnit getAngularUnit()
	{
		return angularUnit;
	}

	/**
	 * Returns the unit of the ellipsoid's axes.
	 */
	public LinearUnit getLinearUnit()
	{
		// The linear unit is the ellipsoid's axis unit; a null datum makes this throw
		// NullPointerException.
		return horizontalDatum.getEllipsoid().getAxisUnit();
	}

	public GeographicCoordinateSystem getGeographicCoordinateSystem()
	{
		// Returning itself lets a geographic system answer the same question a projected system
		// answers with its underlying geographic system.
		return this;
	}

	public boolean equivalent(SpatialReferenceSystem referenceSystem)
	{
		// A null argument or any other kind of system, including a projected one on the same
		// datum, gives false instead of a cast failure.
		return (referenceSystem instanceof GeographicCoordinateSystem)
			&& equivalent((GeographicCoordinateSystem) referenceSystem);
	}

	/**
	 * True if the datums, angular units and prime meridians are equivalent.
	 */
	public boolean equivalent(GeographicCoordinateSystem gcs)
	{
		// The checks short-circuit in this order, so the unit and meridian are compared only when
		// the datums match.
		return horizontalDatum.equivalent(gcs.horizontalDatum)
			&& angularUnit.equivalent(gcs.angularUnit)
			&& primeMeridian.equivalent(gcs.primeMeridian);
	}
}
