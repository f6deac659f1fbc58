package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;

/**
 * A plane with x and y in a linear unit and no tie to the earth.
 */
public class NonEarthCoordinateSystem implements SpatialReferenceSystem
{
	private LinearUnit linearUnit;

	public NonEarthCoordinateSystem(LinearUnit linearUnit)
	{
		this.linearUnit = linearUnit;
	}

	/**
	 * A non-earth system has no angular unit: returns null.
	 */
	public AngularUnit getAngularUnit()
	{
		return null;
	}

	public LinearUnit getLinearUnit()
	{
		return linearUnit;
	}

	public boolean equivalent(SpatialReferenceSystem referenceSystem)
	{
		return (referenceSystem instanceof NonEarthCoordinateSystem)
			&& linearUnit.equivalent(((NonEarthCoordinateSystem) referenceSystem).linearUnit);
	}
}
