/*
 * Checks that ellipsoids, horizontal datums and prime meridians built from table indexes or from
 * code and authority pairs carry the expected values and indexes. It also checks their equivalence
 * against the predefined constants and the well-known text they write, and that unknown indexes
 * and codes are rejected.
 */
package com.zalberio.coordsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import org.junit.Test;

/** Ellipsoids, horizontal datums and prime meridians. */
public class DatumTest
{
    @Test
    public void ellipsoidsDatumsAndMeridiansByIndexAndCode()
    {
        Ellipsoid wgs84 = new Ellipsoid("7030", "EPSG");
        assertEquals(Ellipsoid.INDEX_WGS84, wgs84.getIndex());
        // The semi-minor axis and squared eccentricity are derived values, so they are compared
        // within small tolerances.
        assertEquals(6356752.314245, wgs84.b(), 1e-6);
        assertEquals(0.0066943799901, wgs84.e2(), 1e-12);
        assertTrue(Ellipsoid.WGS84.equivalent(wgs84));
        assertEquals("SPHEROID[\"WGS84\",6378137.0,298.257223563]", Ellipsoid.WGS84.getWellKnownText());
        // An ellipsoid given by its own axis and flattening matches no table entry and takes
        // INDEX_IGNORE.
        assertEquals(Ellipsoid.INDEX_IGNORE, new Ellipsoid("custom", 6000000, 300, LinearUnit.meter).getIndex());
        assertTrue(Ellipsoid.isValidIndex(54));
        // 54 passes and 55 fails, fixing where the accepted ellipsoid indexes end.
        assertFalse(Ellipsoid.isValidIndex(55));

        HorizontalDatum nad27 = new HorizontalDatum(HorizontalDatum.INDEX_NAD27);
        assertEquals(HorizontalDatum.INDEX_NAD27, nad27.getIndex());
        assertTrue(nad27.isNAD27());
        assertFalse(nad27.isNAD83());
        // The authority is written in lower case here, so the code lookup must match the authority
        // without regard to case.
        assertEquals(HorizontalDatum.INDEX_NAD27, new HorizontalDatum("1173", "epsg").getIndex());
        HorizontalDatum ntf = new HorizontalDatum(HorizontalDatum.INDEX_NTF_PARIS);
        assertEquals(-168.0, ntf.getShiftX(), 0);
        // The GeographicCoordinateSystem pairs the NTF datum with the prime meridian built from
        // index 1002.
        assertTrue(HorizontalDatum.isNtf(new GeographicCoordinateSystem(ntf, AngularUnit.degree, new PrimeMeridian(1002))));
        assertTrue(HorizontalDatum.isNad83(GeographicCoordinateSystem.NAD83));
        assertTrue(HorizontalDatum.isRgf93(GeographicCoordinateSystem.WGS84));
        assertFalse(HorizontalDatum.isWgs84(GeographicCoordinateSystem.NAD27));
        assertTrue(HorizontalDatum.isValidIndex(1020));
        assertFalse(HorizontalDatum.isValidIndex(999));
        assertEquals("DATUM[\"WGS84\",SPHEROID[\"\",6378137.0,298.257223563]]", HorizontalDatum.WGS84.getWellKnownText());
        assertTrue(HorizontalDatum.WGS84.equivalent(new HorizontalDatum(104)));
        assertNotEquals(HorizontalDatum.WGS84, new HorizontalDatum(104));
        // Equivalence is looser than equals: index 104 yields a datum equivalent to the WGS84
        // constant yet unequal to it, while two datums built from 104 are equal.
        assertEquals(new HorizontalDatum(104), new HorizontalDatum(104));
        // a seven parameter datum of the second table
        HorizontalDatum dhdn = new HorizontalDatum(1000);
        assertEquals(3.08, dhdn.getRotateZ(), 0);
        assertEquals(1000, dhdn.getIndex());

        assertEquals(2.33722917, new PrimeMeridian(HorizontalDatum.INDEX_NTF_PARIS).getLongitude(), 0);
        // The expected longitude is a repeating decimal, so it is compared within 1e-12.
        assertEquals(-17.666666666666667, new PrimeMeridian(HorizontalDatum.INDEX_FERRO).getLongitude(), 1e-12);
        assertTrue(new PrimeMeridian(104).equivalent(PrimeMeridian.greenwich));
        assertTrue(new PrimeMeridian("8903", "EPSG").matchesDatumIndex(1002));
        assertFalse(PrimeMeridian.greenwich.matchesDatumIndex(1002));
        assertEquals("PRIMEM[\"Greenwich\",0.0]", PrimeMeridian.greenwich.getWellKnownText());
    }

    @Test
    public void unknownIndexesAndCodesAreRejected()
    {
        // Each pair is rejected by all three code constructors: the first has an unrecognised
        // code, the second an unrecognised authority.
        String[][] codes = {{"1", "epsg"}, {"4326", "nobody"}};
        for (int i = 0; i < codes.length; i++)
        {
            try
            {
                new Ellipsoid(codes[i][0], codes[i][1]);
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
            try
            {
                new HorizontalDatum(codes[i][0], codes[i][1]);
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
            try
            {
                new PrimeMeridian(codes[i][0], codes[i][1]);
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        try
        {
            new Ellipsoid(60);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // Here any RuntimeException passes, a looser check than the IllegalArgumentException
            // expected everywhere else.
            new HorizontalDatum(1030);
            fail();
        }
        catch (RuntimeException expected)
        {
        }
    }
}
