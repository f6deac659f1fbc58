/*
 * Checks CoordTransform between systems on one datum and across datums, with expected values taken
 * from cs2cs. Points go forward and back as a DoublePoint, as pairs in a flat array with offset
 * and count, and as a DoubleRect. Datum shifts cover BursaWolfe, the RGF93 grid for NTF, and
 * NADCON grids that the last test writes to a temporary folder with writeGrid and loads with
 * Nadcon.init. Nadcon.terminate in a finally block keeps that static state out of later tests. The
 * helpers cs and forward parse a clause and push one point forward.
 */
package com.zalberio.coordsys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transforms on one datum and datum shifts. Expected values come from PROJ's
 * cs2cs, run once by hand (the commands are in the comments).
 */
public class TransformTest
{
    /**
     * TemporaryFolder gives each test a fresh directory, removed afterwards, which holds the
     * NADCON files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static CoordSys cs(String mapBasic) throws Exception
    {
        return CoordSys.createFromMapBasic("CoordSys " + mapBasic);
    }

    private static double[] forward(CoordTransform t, double x, double y)
    {
        // The point is converted in place inside a new array, so callers get the result without
        // building one themselves.
        double[] xy = {x, y};
        t.forward(xy, 1);
        return xy;
    }

    @Test
    public void transformsOnOneDatum() throws Exception
    {
        // cs2cs +proj=longlat +datum=WGS84 +to +proj=utm +zone=31 +datum=WGS84: 448252.0014 5411954.9099
        CoordSys utm = cs("Earth Projection 8, 104, \"m\", 3, 0, 0.9996, 500000, 0");
        CoordTransform toUtm = new CoordTransform(CoordSys.longLatWGS84, utm);
        // A projection in the chain makes the transform non-affine, even on one datum.
        assertFalse(toUtm.isAffine());
        DoublePoint p = new DoublePoint(2.2945, 48.8584);
        toUtm.forward(p);
        assertEquals(448252.0014, p.x, 1e-3);
        assertEquals(5411954.9099, p.y, 1e-3);
        toUtm.inverse(p);
        assertEquals(2.2945, p.x, 1e-9);
        // The round trip returns within 1e-8 degrees, about a millimetre on the ground.
        assertEquals(48.8584, p.y, 1e-8);

        double[] points = {0, 0, 3, 1, 3, 0};
        // Conversion starts at index 2 and covers 2 points, so the leading 0, 0 stays untouched.
        toUtm.forward(points, 2, 2);
        // On the central meridian 3 east, x equals the false easting 500000, and the equator maps
        // to y 0.
        assertArrayEquals(new double[] {0, 0, 500000, 110530.1588, 500000, 0}, points, 1e-3);
        // This form takes separate source and destination offsets; here both point at the same
        // array.
        toUtm.inverse(points, 2, points, 2, 2);
        assertArrayEquals(new double[] {0, 0, 3, 1, 3, 0}, points, 1e-9);

        CoordTransform same = new CoordTransform(utm, cs("Earth Projection 8, 104, \"m\", 3, 0, 0.9996, 500000, 0"));
        // Two separately parsed but identical systems give an identity transform.
        assertTrue(same.isIdentity());
        CoordTransform toKm = new CoordTransform(utm, cs("Earth Projection 8, 104, \"km\", 3, 0, 0.9996, 500, 0"));
        DoubleRect r = new DoubleRect(400000, 5000000, 600000, 5100000);
        // The rectangle converts corner for corner: xmin 400000 m becomes 400 km and ymax 5100000
        // m becomes 5100 km; the false eastings, 500 km and 500000 m, are the same distance, so
        // only the scale changes.
        toKm.forward(r);
        assertEquals(400.0, r.xmin, 1e-6);
        assertEquals(5100.0, r.ymax, 1e-6);

        CoordTransform nonEarth = new CoordTransform(cs("NonEarth Units \"m\""), cs("NonEarth Units \"km\""));
        assertArrayEquals(new double[] {0.5, 2}, forward(nonEarth, 500, 2000), 1e-12);
        CoordTransform rotate = new CoordTransform(cs("NonEarth Units \"m\""),
            cs("NonEarth Units \"m\" Affine Units \"m\", 0, -1, 0, 1, 0, 0"));
        assertTrue(rotate.isAffine() && !rotate.isLinear());
        // The coefficients give x' = -y and y' = x, a quarter turn, so (1, 0) goes to (0, 1).
        assertArrayEquals(new double[] {0, 1}, forward(rotate, 1, 0), 1e-12);
        DoubleRect box = new DoubleRect(0, 0, 2, 1);
        rotate.forward(box, box);
        // The turned corners of 0..2 by 0..1 are (0,0), (0,2), (-1,0) and (-1,2), so the bounds
        // become -1..0 by 0..2.
        assertArrayEquals(new double[] {-1, 0, 0, 2}, new double[] {box.xmin, box.ymin, box.xmax, box.ymax}, 1e-12);
        rotate.inverse(box);
        assertEquals(2.0, box.xmax, 1e-12);

        // a rectangle around the pole of a polar projection reaches the pole in long/lat
        CoordTransform polar = new CoordTransform(cs("Earth Projection 5, 104, \"m\", 0, 90, 90"), CoordSys.longLatWGS84);
        DoubleRect around = new DoubleRect(-1000000, -1000000, 1000000, 1000000);
        // The corners lie about 1414 km from the pole, near latitude 77, so converting corners
        // alone would never reach 90; because the rectangle contains the pole, ymax is 90 and the
        // longitudes cover nearly the whole circle.
        polar.forward(around);
        assertEquals(90.0, around.ymax, 1e-9);
        assertTrue(around.ymin < 82 && around.xmin < -178);
    }

    @Test
    public void bursaWolfeShifts() throws Exception
    {
        // cs2cs +proj=longlat +ellps=clrk66 +towgs84=-8,160,176 +to +proj=longlat +datum=WGS84
        assertArrayEquals(new double[] {-90.000093684, 40.000031598},
            forward(new CoordTransform(cs("Earth Projection 1, 62"), CoordSys.longLatWGS84), -90, 40), 2e-6);
        // cs2cs +proj=longlat +ellps=bessel +towgs84=582,105,414,1.04,0.35,-3.08,8.3 +to +proj=longlat +datum=WGS84
        // (the datum table's rotations are coordinate frame rotations, PROJ's position vector ones)
        CoordTransform dhdn = new CoordTransform(cs("Earth Projection 1, 1000"), CoordSys.longLatWGS84);
        double[] shifted = forward(dhdn, 10, 50);
        assertArrayEquals(new double[] {9.998820503, 49.998861496}, shifted, 5e-6);
        dhdn.inverse(shifted, 1);
        // The inverse undoes the seven-parameter shift to within 1e-6 degrees.
        assertArrayEquals(new double[] {10, 50}, shifted, 1e-6);
        // the iterative all-order shift keeps a western longitude by the antimeridian west:
        // cs2cs as above at -179.5, 50
        double[] west = {-179.5, 50};
        new BursaWolfe(cs("Earth Projection 1, 1000").getGeographicCoordinateSystem(), GeographicCoordinateSystem.WGS84)
            .transformIterative(west, 0, west, 0, 1, true);
        assertArrayEquals(new double[] {-179.501906638, 50.007089767}, west, 5e-6);

        // the Popular Visualisation Sphere is taken as WGS84: no shift before the projection
        // cs2cs +proj=longlat +datum=WGS84 +to +proj=merc +a=6378137 +b=6378137
        assertArrayEquals(new double[] {1113194.9079, 6446275.8410},
            forward(new CoordTransform(CoordSys.longLatWGS84, cs("Earth Projection 10, 157, \"m\", 0")), 10, 50), 1e-3);
    }

    @Test
    public void rgf93GridInsideFranceAndBursaWolfeOutside() throws Exception
    {
        // Long/lat on datum 107, which the transform shifts with the RGF93 grid where that grid
        // covers the point.
        CoordSys ntf = cs("Earth Projection 1, 107");
        CoordTransform toWgs84 = new CoordTransform(ntf, CoordSys.longLatWGS84);
        // cs2cs +proj=longlat +a=6378249.2 +rf=293.4660213 +towgs84=-168,-60,320 +to +proj=longlat +datum=WGS84
        double[] inside = forward(toWgs84, 2, 49);
        assertArrayEquals(new double[] {1.999260646, 48.999927690}, inside, 2e-7);
        toWgs84.inverse(inside, 1);
        // The inverse through the grid recovers 2, 49 to within 1e-8 degrees.
        assertArrayEquals(new double[] {2, 49}, inside, 1e-8);
        // NTF (Paris) on the Paris meridian gives the same point
        assertArrayEquals(new double[] {1.999260646, 48.999927690},
            forward(new CoordTransform(cs("Earth Projection 1, 1002"), CoordSys.longLatWGS84), 2 - 2.33722917, 49), 2e-7);

        // At 20 east the point is beyond the grid, so the transform falls back to BursaWolfe, and
        // the comparison below uses zero tolerance.
        double[] outside = forward(toWgs84, 20, 49);
        double[] bursaWolfe = {20, 49};
        new BursaWolfe(ntf.getGeographicCoordinateSystem(), GeographicCoordinateSystem.WGS84)
            .transform(bursaWolfe, 0, bursaWolfe, 0, 1, true);
        assertArrayEquals(bursaWolfe, outside, 0);
        assertArrayEquals(new double[] {20.000014730, 48.999984684}, outside, 2e-6);

        // without the grid on the classpath the class still loads, uninitialized
        URL classes = Rgf93.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent the loader defines Rgf93 afresh from its class location rather than
        // reusing the loaded class, and its getResource hides the grid file.
        try (URLClassLoader noGrid = new URLClassLoader(new URL[] {classes}, null)
        {
            @Override
            public URL getResource(String name)
            {
                return name.equals("gr3df97a.bin") ? null : super.getResource(name);
            }
        })
        {
            // isInitialized is read by reflection on the fresh copy; false shows that the missing
            // grid leaves the class loaded but not initialized, rather than making loading fail.
            assertEquals(false, noGrid.loadClass(Rgf93.class.getName()).getMethod("isInitialized").invoke(null));
        }
    }

    @Test
    public void nadconGridsInsideAndBursaWolfeOutside() throws Exception
    {
        // every region gets the same grid: 30 by 3 nodes from -100, 35 in steps of 0.5 degrees,
        // shifting longitudes by 1.8 and latitudes by 0.36 arc seconds
        String[] regions = {"conus", "hawaii", "prvi", "stlrnc", "stgeorge", "stpaul", "alaska"};
        for (int i = 0; i < regions.length; i++)
        {
            // Each region needs a .los and a .las file; writeGrid fills every node of one with the
            // longitude shift and the other with the latitude shift.
            writeGrid(new File(folder.getRoot(), regions[i] + ".los"), 1.8f);
            writeGrid(new File(folder.getRoot(), regions[i] + ".las"), 0.36f);
        }
        CoordSys nad27 = cs("Earth Projection 1, 62");
        CoordSys nad83 = cs("Earth Projection 1, 74");
        // init reads the files from the folder; the finally block must call terminate so that
        // later tests start without grids.
        Nadcon.init(folder.getRoot());
        try
        {
            assertTrue(Nadcon.isInitialized());
            CoordTransform t = new CoordTransform(nad27, nad83);
            double[] inside = forward(t, -95, 35.25);
            // 1.8 seconds is 0.0005 degrees and 0.36 seconds is 0.0001, applied westward in
            // longitude and northward in latitude.
            assertArrayEquals(new double[] {-95 - 0.0005, 35.25 + 0.0001}, inside, 1e-9);
            t.inverse(inside, 1);
            assertArrayEquals(new double[] {-95, 35.25}, inside, 1e-9);
            // on the grid's east edge the cell would reach past the grid: Bursa-Wolfe
            double[] bursaWolfe = {-85.5, 35.25};
            new BursaWolfe(nad27.getGeographicCoordinateSystem(), nad83.getGeographicCoordinateSystem())
                .transform(bursaWolfe, 0, bursaWolfe, 0, 1, true);
            assertArrayEquals(bursaWolfe, forward(t, -85.5, 35.25), 0);

            // cs2cs +proj=longlat +ellps=clrk66 +towgs84=-8,160,176 +to +proj=longlat +datum=NAD83
            assertArrayEquals(new double[] {-120.001102495, 44.999835224}, forward(t, -120, 45), 2e-6);
        }
        finally
        {
            Nadcon.terminate();
        }
        assertFalse(Nadcon.isInitialized());
    }

    private static void writeGrid(File file, float seconds) throws Exception
    {
        // One header record plus one record per row, each holding columns + 1 four-byte values: 4
        // * 31 * 4 = 496 bytes.
        int columns = 30, rows = 3;
        ByteBuffer grid = ByteBuffer.allocate(4 * (columns + 1) * (rows + 1)).order(ByteOrder.LITTLE_ENDIAN);
        // The first 64 bytes of the header stay zero; the counts and the grid geometry come after
        // them.
        grid.position(64);
        grid.putInt(columns).putInt(rows).putInt(1);
        // Origin longitude -100 and origin latitude 35, each followed by its 0.5 degree step.
        grid.putFloat(-100f).putFloat(0.5f).putFloat(35f).putFloat(0.5f).putFloat(0f);
        for (int row = 1; row <= rows; row++)
        {
            // Row r is written into record r, skipping that record's first 4 bytes, which stay
            // zero.
            grid.position(4 * (columns + 1) * row + 4);
            for (int column = 0; column < columns; column++)
            {
                grid.putFloat(seconds);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(grid.array());
        }
    }
}
