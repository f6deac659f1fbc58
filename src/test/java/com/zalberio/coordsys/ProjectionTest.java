package com.zalberio.coordsys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;
import org.junit.Test;

/**
 * Every projection class, reached through MapBasic strings. Expected x,y come from PROJ's
 * cs2cs run once by hand: echo "lon lat" | cs2cs +proj=longlat +ellps=E +to +proj=... +ellps=E,
 * with the PROJ method and parameters named in each row.
 */
public class ProjectionTest
{
    /** MapBasic projection clause, long/lat point, then x and y. */
    private static final Object[][] CASES = {
        // aeqd +lat_0=90 +lon_0=0 +R=6378137
        {"5, 104, \"m\", 0, 90, 90", 10.0, 80.0, 193304.2672, -1096282.9759},
        // aeqd +lat_0=50 +lon_0=10 +R=6378137
        {"28, 104, \"m\", 10, 50, 90", 15.0, 55.0, 319400.8337, 567541.1114},
        // cass +lat_0=50 +lon_0=10 +x_0=1000 +y_0=2000
        {"30, 104, \"m\", 10, 50, 1000, 2000", 12.0, 52.0, 138338.7085, 226385.8639},
        // sterea +lat_0=52.15616055556 +lon_0=5.38763888889 +k=0.9999079 +x_0=155000 +y_0=463000
        {"31, 104, \"m\", 5.38763888889, 52.15616055556, 0.9999079, 155000, 463000", 6.0, 53.0, 196110.3151, 557068.5458},
        // omerc +lonc=115 +lat_0=4 +alpha=53.31582047 +k=0.99984 +x_0=10000 +y_0=20000 +no_uoff
        {"7, 104, \"m\", 115, 4, 53.31582047, 0.99984, 10000, 20000", 116.0, 5.0, 712842.1120, 571609.7357},
        // laea +lat_0=90 +lon_0=0
        {"4, 104, \"m\", 0, 90, 90", 10.0, 80.0, 193688.7491, -1098463.4812},
        // merc +lon_0=0
        {"10, 104, \"m\", 0", 10.0, 50.0, 1113194.9079, 6413524.5942},
        // merc +lon_0=5 +lat_ts=30
        {"26, 104, \"m\", 5, 30", 10.0, 50.0, 482431.4013, 5558928.8720},
        // poly +lat_0=-10 +lon_0=-54 +x_0=5000000 +y_0=10000000
        {"27, 104, \"m\", -54, -10, 5000000, 10000000", -50.0, -15.0, 5430178.5460, 9442978.6947},
        // somerc +lat_0=46.9524055556 +lon_0=7.43958333333 +k_0=1 +x_0=600000 +y_0=200000
        {"25, 104, \"m\", 7.43958333333, 46.9524055556, 600000, 200000", 8.0, 47.5, 642225.3570, 261030.7929},
        // etmerc +lon_0=9 +k=0.9996 +x_0=500000
        {"8, 104, \"m\", 9, 0, 0.9996, 500000, 0", 10.0, 50.0, 571666.4475, 5539109.8153},
        // etmerc +lon_0=27 +lat_0=40 +k=0.9996 +x_0=3500000 +y_0=100000
        {"24, 104, \"m\", 27, 40, 0.9996, 3500000, 100000", 25.0, 62.0, 3395257.3201, 2548037.2862},
        // cea +lon_0=-100 +lat_ts=30
        {"2, 104, \"m\", -100, 30", 10.0, 50.0, 10613490.8276, 5614050.1031},
        // proj +proj=mill +lon_0=0 +ellps=WGS84 (cs2cs would take the authalic sphere), robin, moll +lon_0=150
        {"11, 104, \"m\", 0", 10.0, 50.0, 1113194.9079, 6082427.8494},
        {"12, 104, \"m\", 0", 10.0, 50.0, 819964.6102, 5326895.7260},
        {"13, 104, \"m\", 150", -80.5, 40.25, 10972851.3707, 4817323.8727},
        // eck4 +lon_0=10, eck6, sinu, gall
        {"14, 104, \"m\", 10", 30.0, 50.0, 1594763.8043, 6071482.4060},
        {"15, 104, \"m\", 10", 30.0, 50.0, 1440288.0457, 6104019.1040},
        {"16, 104, \"m\", 10", 30.0, 50.0, 1433915.0723, 5540847.0417},
        {"17, 104, \"m\", 10", 30.0, 50.0, 1574295.3364, 5077232.8221},
        // eqdc +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96
        {"6, 104, \"m\", -96, 23, 29.5, 45.5, 0, 0", -75.0, 35.0, 1885007.5006, 1540552.3040},
        // aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 (GRS80)
        {"9, 33, \"m\", -96, 23, 29.5, 45.5, 0, 0", -75.0, 35.0, 1885428.3905, 1535969.2858},
        // lcc +lat_1=33 +lat_2=45 +lat_0=23 +lon_0=-96 (GRS80)
        {"3, 33, \"m\", -96, 23, 33, 45, 0, 0", -75.0, 35.0, 1894366.8237, 1564695.5628},
        // Belgian variant: lcc turned by 29.2985" (lon_0 moved by that over n = 0.7716421928):
        // lcc +lat_0=90 +lon_0=4.367486672995535 +lat_1=49.8333339 +lat_2=51.16666723333333
        // +x_0=150000.01 +y_0=5400088.44 +ellps=intl
        {"19, 110, \"m\", 4.356939722222222, 90, 49.8333339, 51.16666723333333, 150000.01, 5400088.44",
            5.807370277777778, 50.6795725, 251763.2016, 153034.1777},
        // nzmg +ellps=intl
        {"18, 31, \"m\", 173, -41, 2510000, 6023150", 174.76, -36.85, 2667368.2629, 6482219.9083},
        // stere +lat_0=50 +lon_0=10 +k_0=0.9999 +x_0=500000 +y_0=300000
        {"20, 104, \"m\", 10, 50, 0.9999, 500000, 300000", 12.0, 52.0, 637388.7978, 524368.7079},
        // krovak +lat_0=49.5 +lon_0=24.8333333333333 +alpha=30.2881397527778 +k=0.9999 +ellps=bessel
        // at 16.6 east of Greenwich, which is 34.2666667 east of Ferro, the meridian of datum 1020
        {"32, 1020, \"m\", 42.5, 49.5, 30.2881397527778, 0.9999, 0, 0", 16.6 + 17.666666666666667, 49.2, -598786.1411, -1160206.2159},
    };

    @Test
    public void everyProjectionGoesForwardAndBackAndWritesItselfBack() throws Exception
    {
        for (int i = 0; i < CASES.length; i++)
        {
            String clause = (String) CASES[i][0];
            CoordSys projected = CoordSys.createFromMapBasic("CoordSys Earth Projection " + clause);
            CoordSys longLat = CoordSys.createFromMapBasic("CoordSys Earth Projection 1, " + clause.split(",")[1].trim());
            CoordTransform transform = new CoordTransform(longLat, projected);
            double lon = (Double) CASES[i][1];
            double lat = (Double) CASES[i][2];
            double[] xy = {lon, lat};
            transform.forward(xy, 1);
            assertArrayEquals(clause, new double[] {(Double) CASES[i][3], (Double) CASES[i][4]}, xy, 1e-3);
            transform.inverse(xy, 1);
            assertArrayEquals(clause, new double[] {lon, lat}, xy, 1e-7);

            MIProProjection projection = (MIProProjection) projected.getProjection();
            int type = Integer.parseInt(clause.substring(0, clause.indexOf(',')));
            assertEquals(clause, MIProProjection.getParamCount(type), projection.getParamArray(AngularUnit.degree, LinearUnit.meter).length);
            assertTrue(clause, CoordSys.createFromMapBasic(projected.createMapBasicString()).equivalent(projected));
            assertTrue(clause, projection.getWellKnownText().startsWith("PROJECTION[\"" + projection.getName() + "\"]"));
            assertTrue(clause, projection.getScaleFactor(lon, lat) > 0.9);
            assertTrue(clause, CoordSysFactory.createProjection(projection.getClass().getSimpleName(), "mapinfo") != null);
        }
    }

    @Test(timeout = 10000)
    public void projectionsBuiltByNameWithParameters() throws Exception
    {
        Projection byName = CoordSysFactory.createProjection("TransverseMercator", "mapinfo");
        byName.init(AngularUnit.degree, LinearUnit.meter, Ellipsoid.WGS84, new MeasuredQuantity[] {
            new Angle(9, AngularUnit.degree), new Angle(0, AngularUnit.degree), new Distance(0.9996, LinearUnit.meter),
            new Distance(500, LinearUnit.kilometer), new Distance(0, LinearUnit.meter)});
        Projection parsed = CoordSys.createFromMapBasic("CoordSys Earth Projection 8, 104, \"m\", 9, 0, 0.9996, 500000, 0").getProjection();
        assertTrue(byName.equivalent(parsed));
        assertEquals(0.9996, byName.getScaleFactor(9, 45), 1e-12);
        double[] xy = {10, 50};
        byName.forward(xy, 0, xy, 0, 1);
        assertArrayEquals(new double[] {571666.4475, 5539109.8153}, xy, 1e-3);

        Projection regional = CoordSysFactory.createProjection("Mercator", "mapinfo");
        regional.init(AngularUnit.radian, LinearUnit.meter, Ellipsoid.WGS84, new MeasuredQuantity[] {
            new Angle(5, AngularUnit.degree), new Angle(30, AngularUnit.degree)});
        assertEquals(26, ((MIProProjection) regional).getType());
        // proj -S +proj=merc +lon_0=5 +lat_ts=30 +ellps=WGS84 at 10, 50: 1.34577
        assertEquals(1.34577, regional.getScaleFactor(Math.toRadians(10), Math.toRadians(50)), 1e-5);

        // in radians, the poly and cass rows above
        Projection polyconic = CoordSysFactory.createProjection("Polyconic", "mapinfo");
        polyconic.init(AngularUnit.radian, LinearUnit.meter, Ellipsoid.WGS84, new MeasuredQuantity[] {
            new Angle(-54, AngularUnit.degree), new Angle(-10, AngularUnit.degree),
            new Distance(5000000, LinearUnit.meter), new Distance(10000000, LinearUnit.meter)});
        double[] poly = {Math.toRadians(-50), Math.toRadians(-15)};
        polyconic.forward(poly, 0, poly, 0, 1);
        assertArrayEquals(new double[] {5430178.5460, 9442978.6947}, poly, 1e-3);
        Projection cassini = CoordSysFactory.createProjection("CassiniSoldner", "mapinfo");
        cassini.init(AngularUnit.radian, LinearUnit.meter, Ellipsoid.WGS84, new MeasuredQuantity[] {
            new Angle(10, AngularUnit.degree), new Angle(50, AngularUnit.degree),
            new Distance(1000, LinearUnit.meter), new Distance(2000, LinearUnit.meter)});
        double[] cass = {Math.toRadians(12), Math.toRadians(52)};
        cassini.forward(cass, 0, cass, 0, 1);
        assertArrayEquals(new double[] {138338.7085, 226385.8639}, cass, 1e-3);
        // 50 m off the central meridian, twice the pole's arc north of the origin, no latitude
        // fits: the inverse ends on the central meridian
        double[] beyondPole = {5000050, 31090000};
        polyconic.inverse(beyondPole, 0, beyondPole, 0, 1);
        assertEquals(Math.toRadians(-54), beyondPole[0], 1e-5);
    }
}
