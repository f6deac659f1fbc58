/*
 * Round-trips coordinate system definitions through the MapBasic CoordSys clause and the
 * comma-separated PRJ form. The first test parses NonEarth, bare Earth, projected, custom-datum
 * and affine clauses and compares every writer's output with the expected text. The second parses
 * PRJ strings with a quoted name, a bare code or no name, and checks which SRS name results. The
 * third feeds broken clauses and expects a message starting with Expected, an
 * IllegalArgumentException for projection 33, and the noninvertible message for a singular affine
 * matrix.
 */
package com.zalberio.coordsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.unit.LinearUnit;
import org.junit.Test;

/** MapBasic and PRJ strings. */
public class MapBasicTest
{
    /**
     * Projection 8 on datum 104 in metres, with central meridian 3, origin latitude 0, scale
     * 0.9996, false easting 500000 and false northing 0: the zone 31 grid that TransformTest
     * checks against cs2cs.
     */
    private static final String UTM31 = "CoordSys Earth Projection 8, 104, \"m\", 3, 0, 0.9996, 500000, 0";

    @Test
    public void mapBasicStringsParseAndWriteBack() throws Exception
    {
        CoordSys nonEarth = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"km\"");
        assertTrue(nonEarth.isNonEarth());
        assertEquals(LinearUnit.kilometer, nonEarth.getLinearUnit());
        assertEquals("CoordSys NonEarth Units \"km\"", nonEarth.createMapBasicString());
        // The MapX form of a NonEarth system writes 0, then a unit code in place of the quoted
        // name; km is 1 here, and m is 7 further down.
        assertEquals("0,1", nonEarth.createMapXString());

        // Keywords parse without regard to case, and a bare Earth clause becomes long/lat on datum
        // 0.
        CoordSys earth = CoordSys.createFromMapBasic("coordsys earth");
        assertTrue(earth.isLongLat());
        assertEquals("CoordSys Earth Projection 1, 0", earth.createMapBasicString());

        // Only the unit name keeps its lower case, so only the case of the keywords varies.
        String utm = UTM31.toUpperCase().replace("\"M\"", "\"m\"");
        CoordSys projected = CoordSys.createFromMapBasic(utm);
        assertTrue(projected.isProjected());
        assertEquals(UTM31, projected.createMapBasicString());
        // toMapBasicString returns the text as it was parsed, upper-case keywords included, while
        // createMapBasicString rebuilds the clause in canonical case.
        assertEquals(utm, projected.toMapBasicString());
        // toMapBasicString2 drops the keywords and writes the unit as its code, 7 for m.
        assertEquals("8, 104, 7, 3, 0, 0.9996, 500000, 0", projected.toMapBasicString2());

        // a three parameter datum that no table holds is written back with all seven and the meridian
        CoordSys datum999 = CoordSys.createFromMapBasic("CoordSys Earth Projection 1, 999, 28, 1.5, -2, 3");
        // Datum 999 carries three shift values; the writer turns it into 9999 with zero rotations,
        // scale and meridian, and prints the shifts as doubles, so -2 comes back as -2.0 while the
        // ellipsoid 28 stays an integer.
        assertEquals("CoordSys Earth Projection 1, 9999, 28, 1.5, -2.0, 3.0, 0.0, 0.0, 0.0, 0.0, 0.0",
            datum999.createMapBasicString());
        CoordSys datum9999 = CoordSys.createFromMapBasic(
            "CoordSys Earth Projection 1, 9999, 30, -168, -60, 320, 0, 0, 0, 0, 2.33722917");
        // The last value of a 9999 datum is the prime meridian longitude, kept exactly as given.
        assertEquals(2.33722917, datum9999.getGeographicCoordinateSystem().getPrimeMeridian().getLongitude(), 0);

        CoordSys affine = CoordSys.createFromMapBasic(UTM31 + " Affine Units \"m\", 2, 0, 10, 0, 2, 20");
        assertEquals(UTM31 + " Affine Units \"m\", 2.0, 0.0, 10.0, 0.0, 2.0, 20.0", affine.createMapBasicString());
        String mapX = affine.createMapXString();
        // In MapX form the projection type gains 1000 to mark the affine part, the unit becomes
        // its code 7, and the affine unit code and six coefficients follow after a comma.
        assertEquals("1008, 104, 7, 3, 0, 0.9996, 500000, 0, 7, 2.0, 0.0, 10.0, 0.0, 2.0, 20.0", mapX);
        // With both flags false, computeMapInfoString differs from the MapX string only by a space
        // instead of that comma.
        assertEquals("1008, 104, 7, 3, 0, 0.9996, 500000, 0 7, 2.0, 0.0, 10.0, 0.0, 2.0, 20.0", affine.computeMapInfoString(false, false));
        assertTrue(CoordSys.createFromPRJ(mapX).equivalent(affine));
        CoordSys nonEarthAffine = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\" Affine Units \"m\", 2, 0, 10, 0, 2, 20");
        // A NonEarth affine system writes 1000 and its unit code with no space between them, then
        // the affine unit and the coefficients.
        assertEquals("1000,7, 7, 2.0, 0.0, 10.0, 0.0, 2.0, 20.0", nonEarthAffine.createMapXString());
        assertTrue(CoordSys.createFromPRJ(nonEarthAffine.createMapXString()).equivalent(nonEarthAffine));
    }

    @Test
    public void prjStringsParseWithOrWithoutAName() throws Exception
    {
        // A quoted name may carry a code after \p; a bare number there is taken as an EPSG code.
        CoordSys quoted = CoordSys.createFromPRJ("\"UTM Zone 31, Northern Hemisphere (WGS 84)\\p32631\", 8, 104, 7, 3, 0, 0.9996, 500000, 0");
        assertEquals("epsg:32631", quoted.getSrsName());
        assertEquals("32631", quoted.getCode());
        assertTrue(quoted.equivalent(CoordSys.createFromMapBasic(UTM31)));

        // A code that already has a prefix keeps it, lower-cased.
        assertEquals("urn:x:5", CoordSys.createFromPRJ("\"name \\pURN:x:5\", 1, 104").getSrsName());
        assertEquals("epsg:4326", CoordSys.createFromPRJ("\"4326\", 1, 104").getSrsName());
        // no name, or one that is no code: the name comes from an equivalent definition
        assertEquals("epsg:4326", CoordSys.createFromPRJ("1, 104").getSrsName());
        assertEquals("epsg:32631", CoordSys.createFromPRJ("\"Some UTM\", 8, 104, 7, 3, 0, 0.9996, 500000, 0").getSrsName());
        // With false easting 400000, no known definition matches and the name stays empty.
        assertEquals("", CoordSys.createFromPRJ("8, 104, 7, 3, 0, 0.9996, 400000, 0").getSrsName());

        // types from 2000 up lose 2000, from 1000 up carry an affine transform
        assertTrue(CoordSys.createFromPRJ("2008, 104, 7, 3, 0, 0.9996, 500000, 0").equivalent(CoordSys.createFromMapBasic(UTM31)));
        // Type 1001 is long/lat with an affine part: 13 is the affine unit, written back as deg,
        // and 1, 0, 5, 0, 1, 6 are the coefficients.
        CoordSys withAffine = CoordSys.createFromPRJ("1001, 104, 13, 1, 0, 5, 0, 1, 6");
        assertTrue(withAffine.isLongLat());
        assertEquals("CoordSys Earth Projection 1, 104 Affine Units \"deg\", 1.0, 0.0, 5.0, 0.0, 1.0, 6.0",
            withAffine.createMapBasicString());
    }

    @Test
    public void malformedStringsAreReported()
    {
        // Each string breaks the grammar a different way: a missing comma, a missing last
        // parameter, an unknown word after CoordSys, and an affine clause with three coefficients
        // instead of six.
        String[] bad = {
            "CoordSys Earth Projection 8 104, \"m\", 3, 0, 0.9996, 500000, 0",
            "CoordSys Earth Projection 8, 104, \"m\", 3, 0, 0.9996, 500000",
            "CoordSys Mars",
            "CoordSys Earth Projection 1, 104 Affine Units \"m\", 1, 0, 0",
        };
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                CoordSys.createFromMapBasic(bad[i]);
                fail(bad[i]);
            }
            catch (Exception expected)
            {
                // The message doubles as the assertion text, so a failure shows what the parser
                // reported.
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("Expected"));
            }
        }
        try
        {
            CoordSys.createFromMapBasic("CoordSys Earth Projection 33, 104, \"m\", 0");
            fail();
        }
        catch (Exception expected)
        {
            assertTrue(expected instanceof IllegalArgumentException);
        }
        try
        {
            // The coefficients 1, 2, 0, 2, 4, 0 give matrix rows (1, 2) and (2, 4); the
            // determinant 1 * 4 - 2 * 2 is zero, so the affine transform has no inverse.
            CoordSys.createFromMapBasic("CoordSys Earth Projection 1, 104 Affine Units \"deg\", 1, 2, 0, 2, 4, 0");
            fail();
        }
        catch (Exception expected)
        {
            assertEquals(CoordSys.NONINVERTIBLE_MESSAGE, expected.getMessage());
        }
    }
}
