package com.zalberio.coordsys;

/**
 * A reference system tied to the earth through a geographic coordinate system.
 */
public interface GeodeticSpatialReferenceSystem extends SpatialReferenceSystem
{
	GeographicCoordinateSystem getGeographicCoordinateSystem();
}
