package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;

import java.io.Serializable;

/**
 * A reference system in which coordinates are given: geographic, projected or non-earth.
 */
public interface SpatialReferenceSystem extends Serializable
{
	AngularUnit getAngularUnit();

	LinearUnit getLinearUnit();

	boolean equivalent(SpatialReferenceSystem referenceSystem);
}
