/*
 * Checks distance measures, the display mapping a CoordSys builds from a source and a destination
 * rectangle, and CoordSysFactory lookups by authority code or name. The first test uses
 * longLatWGS84, a metre plane parsed from MapBasic, and screen and map systems wrapped around
 * them, pushing points through CoordTransform. The second fetches meridians, ellipsoids, datums,
 * systems and projections, expects null for unknown codes, and checks two projected points against
 * cs2cs.
 */
package com.zalberio.coordsys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import org.junit.Test;

/** Distances and display mapping; named definitions. */
public class DisplayAndFactoryTest
{
    @Test
    public void distancesAndDisplayMapping() throws Exception
    {
        CoordSys longLat = CoordSys.longLatWGS84;
        // on the 6370997 m sphere a degree of the equator is 111194.874 m, a quarter meridian 10007538.686 m
        assertEquals(111194.874, longLat.cartesianDistance(new DoublePoint(0, 0), new DoublePoint(1, 0), LinearUnit.meter), 1e-3);
        // In degrees the cartesian distance weighs longitude by the cosine of latitude: one degree
        // at latitude 60 gives 1 * cos 60 = 0.5.
        assertEquals(0.5, longLat.cartesianDistance(0, 60, 1, 60, AngularUnit.degree), 1e-12);
        assertEquals(10007538.686, longLat.sphericalDistance(new DoublePoint(0, 0), new DoublePoint(0, 90), LinearUnit.meter), 1e-3);
        assertEquals(90.0, longLat.sphericalDistance(new DoublePoint(10, 0), new DoublePoint(100, 0), AngularUnit.degree), 1e-9);

        CoordSys plane = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\"");
        // On a NonEarth plane both measures are Euclidean: the 3-4-5 triangle is 5000 m, reported
        // as 5 km.
        assertEquals(5.0, plane.cartesianDistance(0, 0, 3000, 4000, LinearUnit.kilometer), 1e-12);
        assertEquals(5.0, plane.sphericalDistance(0, 0, 3000, 4000, LinearUnit.kilometer), 1e-12);
        DoublePoint p1 = new DoublePoint(0, 0);
        DoublePoint p2 = new DoublePoint(3, 4);
        // With both flags false, p1 stays put and p2 slides along the line from p1 to the new
        // length: (3,4) at 5 m becomes (6,8) at 10 m.
        plane.adjustPointsUsingDistance(p1, p2, 10, LinearUnit.meter, false, false);
        assertEquals(new DoublePoint(6, 8), p2);
        // With the first flag true, both ends move toward the midpoint (3,4): each ends 2.5 m from
        // it along (0.6,0.8), giving (1.5,2) and (4.5,6).
        plane.adjustPointsUsingDistance(p1, p2, 5, LinearUnit.meter, true, false);
        assertArrayEquals(new double[] {1.5, 2, 4.5, 6}, new double[] {p1.x, p1.y, p2.x, p2.y}, 1e-9);

        // 10 by 10 onto 200 by 100 in quadrant 4: the width grows to 20 and y turns downwards
        CoordSys screen = new CoordSys(plane, new DoubleRect(0, 0, 10, 10), new DoubleRect(0, 0, 200, 100));
        assertEquals(4, screen.getQuadrant());
        double[] xy = {0, 10};
        new CoordTransform(plane, screen).forward(xy, 1);
        // The source widens to 20 by 10, x from -5 to 15, at 10 destination units per source unit;
        // x 0 lands at (0 + 5) * 10 = 50, and y 10, the top, lands at 0.
        assertArrayEquals(new double[] {50, 0}, xy, 1e-9);
        // at latitude 60 a degree of longitude is half a degree of latitude on the ground
        CoordSys map = new CoordSys(longLat, new DoubleRect(0, 59, 2, 61), new DoubleRect(0, 0, 100, 100));
        xy = new double[] {3, 59};
        new CoordTransform(longLat, map).forward(xy, 1);
        // On the ground the source is 1 by 2, so the longitude span doubles to 4 degrees around 1,
        // from -1 to 3: longitude 3 hits the right edge 100, and latitude 59, the bottom, hits y
        // 100.
        assertArrayEquals(new double[] {100, 100}, xy, 1e-9);

        CoordSys parsed = CoordSys.createFromMapBasic("CoordSys Earth Projection 1, 104");
        assertTrue(parsed.equivalent(longLat));
        // Equivalence and equality differ: the parsed system matches WGS84 long/lat in definition
        // but is not equal to it, while the factory's epsg:4326 is equal.
        assertFalse(parsed.equals(longLat));
        assertTrue(longLat.equals(CoordSysFactory.createCoordSys("epsg:4326")));
        assertFalse(screen.equivalent(plane));
    }

    @Test
    public void namedDefinitionsFromTablesAndFiles() throws Exception
    {
        assertTrue(CoordSysFactory.createPrimeMeridian("8901", "EPSG").equivalent(PrimeMeridian.greenwich));
        assertEquals(-9.131906111, CoordSysFactory.createPrimeMeridian("8902", "EPSG").getLongitude(), 0);
        // Unknown codes give null rather than an exception.
        assertNull(CoordSysFactory.createPrimeMeridian("1", "EPSG"));

        assertEquals(Ellipsoid.INDEX_AIRY, CoordSysFactory.createEllipsoid("7001", "EPSG").getIndex());
        Ellipsoid authalic = CoordSysFactory.createEllipsoid("7048", "epsg");
        assertEquals(6371007.0, authalic.getSemiMajorAxis(), 0);
        assertEquals(0.0, authalic.e(), 0);
        assertNull(CoordSysFactory.createEllipsoid("1", "EPSG"));

        assertTrue(CoordSysFactory.createHorizontalDatum("1173", "EPSG").isNAD27());
        HorizontalDatum osgb = CoordSysFactory.createHorizontalDatum("6277", "EPSG");
        assertEquals(79, osgb.getIndex());
        assertNull(CoordSysFactory.createHorizontalDatum("1", "EPSG"));

        assertTrue(CoordSysFactory.createCoordSys("EPSG:4269").equivalent(CoordSys.longLatNAD83));
        assertTrue(CoordSysFactory.createCoordSys("4258", "EPSG").isLongLat());
        assertNull(CoordSysFactory.createCoordSys("EPSG:1"));
        // cs2cs +proj=longlat +ellps=airy +to +proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +ellps=airy
        CoordSys britishGrid = CoordSysFactory.createCoordSys("27700", "EPSG");
        assertEquals("epsg:27700", britishGrid.getSrsName());
        double[] london = {-0.1275, 51.5072};
        // The source is long/lat on datum 79, the index that EPSG datum 6277 has above.
        new CoordTransform(CoordSys.createFromMapBasic("CoordSys Earth Projection 1, 79"), britishGrid).forward(london, 1);
        assertArrayEquals(new double[] {529937.2110, 180412.2884}, london, 1e-3);
        // cs2cs +proj=longlat +ellps=GRS80 +to +proj=lcc +lat_1=49 +lat_2=44 +lat_0=46.5 +lon_0=3 +x_0=700000 +y_0=6600000 +ellps=GRS80
        double[] paris = {2.2945, 48.8584};
        new CoordTransform(CoordSys.longLatNAD83, CoordSysFactory.createCoordSys("EPSG:2154")).forward(paris, 1);
        assertArrayEquals(new double[] {648237.3015, 6862271.6816}, paris, 1e-3);

        Projection mercator = CoordSysFactory.createProjection("Mercator", "MAPINFO");
        // A MapInfo projection name yields an instance of the class of that name; an unknown name
        // yields null.
        assertTrue(mercator instanceof com.zalberio.coordsys.proj.Mercator);
        assertNull(CoordSysFactory.createProjection("NoSuchProjection", "mapinfo"));
    }
}
