/*
 * Pairs a geographic system with a projection and a linear unit for projected x and y. The angular
 * unit is not stored but taken from the geographic system. Equivalence requires another projected
 * system whose three parts are each equivalent.
 */
package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;

/**
 * A geographic coordinate system seen through a projection, with x and y in a linear unit.
 */
public class ProjectedCoordinateSystem implements GeodeticSpatialReferenceSystem
{
	private GeographicCoordinateSystem geographicCoordinateSystem;
	private LinearUnit linearUnit;
	private Projection projection;

	public ProjectedCoordinateSystem(GeographicCoordinateSystem geographicCoordinateSystem, LinearUnit linearUnit, Projection projection)
	{
		this.geographicCoordinateSystem = geographicCoordinateSystem;
		this.linearUnit = linearUnit;
		this.projection = projection;
	}

	public Projection getProjection()
	{
		return projection;
	}

	public GeographicCoordinateSystem getGeographicCoordinateSystem()
	{
		return geographicCoordinateSystem;
	}

	public AngularUnit getAngularUnit()
	{
		// Longitudes and latitudes stay in the geographic system's unit, whatever unit x and y
		// use.
		return geographicCoordinateSystem.getAngularUnit();
	}

	public LinearUnit getLinearUnit()
	{
		return linearUnit;
	}

	/**
	 * True if the geographic systems, linear units and projections are equivalent.
	 */
	public boolean equivalent(SpatialReferenceSystem referenceSystem)
	{
		if (!(referenceSystem instanceof ProjectedCoordinateSystem))
		{
			return false;
		}
		ProjectedCoordinateSystem other = (ProjectedCoordinateSystem) referenceSystem;
		// The projection is compared only after the other parts match; a null projection here
		// throws NullPointerException.
		return geographicCoordinateSystem.equivalent(other.geographicCoordinateSystem)
			&& linearUnit.equivalent(other.linearUnit)
			&& projection.equivalent(other.projection);
	}
}
