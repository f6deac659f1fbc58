/*
 * Exercises the unit classes. It checks conversions between linear, angular, weight and time
 * units, including in-place conversion of points, rectangles and coordinate arrays. It checks
 * lookup of units by index, abbreviation, name and EPSG code, where codes that are not predefined
 * come from the XML unit files. It checks conversions between arc length and angle. It checks the
 * equality, equivalence and addition rules of quantities, and the exceptions raised for
 * unsupported unit kinds and null arguments.
 */
package com.zalberio.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import org.junit.Test;

/** Linear and angular units, arc lengths, quantities. */
public class UnitsTest
{
    @Test
    public void linearUnitsConvertAndAreFoundByIndexAbbreviationAndCode()
    {
        // The receiver is the target unit and the argument gives the source, so one mile comes out
        // as 5280 feet.
        assertEquals(5280.0, LinearUnit.foot.convert(1, LinearUnit.mile), 1e-9);
        DoublePoint p = new DoublePoint(1, 2);
        // The point is converted in place: x of 1 km becomes 1000 m and y of 2 km becomes 2000 m.
        LinearUnit.meter.convert(p, LinearUnit.kilometer);
        assertEquals(new DoublePoint(1000, 2000), p);
        DoubleRect r = new DoubleRect(0, 0, 12, 36);
        // The rectangle is converted in place: ymax of 36 inches becomes 3 feet.
        LinearUnit.foot.convert(r, LinearUnit.inch);
        assertEquals(3.0, r.ymax, 1e-12);
        double[] xy = {1, 2, 3, 4};
        // Only the array from index 2 on is affected: 3 m at index 2 becomes 300 cm, while index 0
        // keeps its value of 1.
        LinearUnit.centimeter.convert(xy, 2, 1, LinearUnit.meter);
        assertEquals(300.0, xy[2], 1e-9);
        assertEquals(1.0, xy[0], 0);

        // Integer indices are not contiguous: 31 is a valid linear index but 13 is not.
        assertSame(LinearUnit.foot, UnitFactory.createLinearUnit(3));
        assertSame(LinearUnit.rod, UnitFactory.createLinearUnit(32));
        assertSame(LinearUnit.meter, UnitFactory.createLinearUnit(20));
        assertSame(LinearUnit.nauticalMile, UnitFactory.createLinearUnit("NMI"));
        // The authority name matches regardless of case, and the result is compared by equality
        // rather than identity.
        assertEquals(LinearUnit.surveyFoot, UnitFactory.createLinearUnit("9003", "epsg"));
        assertEquals(32, UnitUtil.getLinearUnitIndex(LinearUnit.rod));
        assertTrue(UnitUtil.isValidLinearUnitIndex(31));
        assertFalse(UnitUtil.isValidLinearUnitIndex(13));

        // Clarke's foot is not built in: linearunits.xml has it
        LinearUnit clarkeFoot = UnitFactory.createLinearUnit("9005", "EPSG");
        assertEquals(0.3047972654, clarkeFoot.getMetersPerUnit(), 0);
        assertEquals("epsg:9005", clarkeFoot.getSrsName().toLowerCase());
        assertNull(UnitFactory.createLinearUnit("9999", "EPSG"));
    }

    @Test
    public void predefinedUnitLookupsFallBackAsDocumented()
    {
        // A lookup by an unknown name falls back to meter, while an unknown EPSG code gives null.
        assertSame(LinearUnit.meter, UnitFactory.createLinearUnit("no such unit"));
        // A unit built by hand has no index, so the lookup returns -1, and its abbreviation is
        // empty.
        assertEquals(-1, UnitUtil.getLinearUnitIndex(new LinearUnit("half", 0.5)));
        assertEquals("", new LinearUnit("half", 0.5).getAbbreviation());
        try
        {
            // Unlike the factory, which returns null for an unknown code, the code constructor
            // throws.
            new LinearUnit("9999", "EPSG");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // Converting a length into a weight is unsupported, while the weight-to-time
            // conversion in the error test throws IllegalArgumentException instead.
            LinearUnit.meter.convert(1, WeightUnit.kilogram);
            fail();
        }
        catch (UnsupportedOperationException expected)
        {
        }
    }

    @Test
    public void angularUnitsConvertClipAndAreFoundByCode()
    {
        assertEquals(180.0, AngularUnit.degree.convert(Math.PI, AngularUnit.radian), 1e-12);
        assertEquals(200.0, AngularUnit.grad.convert(180, AngularUnit.degree), 1e-12);
        assertEquals(60.0, AngularUnit.minute.convert(1, AngularUnit.degree), 1e-9);
        DoublePoint p = new DoublePoint(90, 45);
        AngularUnit.radian.convert(p, AngularUnit.degree);
        assertEquals(Math.PI / 4, p.y, 1e-15);
        DoubleRect r = new DoubleRect(-180, -90, 180, 90);
        AngularUnit.radian.convert(r, AngularUnit.degree);
        assertEquals(Math.PI, r.xmax, 1e-15);
        double[] xy = {180, 0};
        AngularUnit.radian.convert(xy, 0, 1, AngularUnit.degree);
        assertEquals(Math.PI, xy[0], 1e-15);

        // latitudes clip to the poles, longitudes to one turn either way, clip takes degrees
        assertEquals(90.0, AngularUnit.degree.convertClipY(Math.PI, AngularUnit.radian), 1e-12);
        // A longitude of 1000 degrees is clipped to one full turn, 360.
        assertEquals(360.0, AngularUnit.degree.convertClipX(1000, AngularUnit.degree), 1e-12);
        // The value of 100 degrees is clipped to the bounds of ±90 degrees and then returned in
        // radians, giving π/2.
        assertEquals(Math.PI / 2, AngularUnit.radian.convertClip(100, AngularUnit.degree, -90, 90), 1e-15);
        assertEquals(Math.PI / 180, AngularUnit.radian.clip(0.5, -1, 1), 1e-15);
        // The value of -2 radians lies below the south pole, so it clips to -π/2 in the receiver's
        // unit.
        assertEquals(-Math.PI / 2, AngularUnit.radian.clipY(-2), 0);
        assertEquals(13, UnitUtil.getAngularUnitIndex(AngularUnit.radian));

        assertEquals(AngularUnit.degree, UnitFactory.createAngularUnit("9102", "EPSG"));
        // the mil is not built in: angularunits.xml has it
        assertEquals(2 * Math.PI / 6400, UnitFactory.createAngularUnit("9114", "epsg").getRadiansPerUnit(), 1e-15);
        assertNull(UnitFactory.createAngularUnit("1", "EPSG"));
        // equal units under other names hash alike
        AngularUnit turn = new AngularUnit("turn", "t", 2 * Math.PI);
        AngularUnit revolution = new AngularUnit("revolution", "t", 2 * Math.PI);
        assertEquals(turn, revolution);
        assertEquals(turn.hashCode(), revolution.hashCode());
    }

    @Test
    public void arcLengthAndAngleOnTheSphere()
    {
        // one degree of a great circle of radius 6370997 m: 6370997 * pi / 180
        double oneDegree = 111194.87428468118;
        assertEquals(1.0, UnitUtil.convert(oneDegree, LinearUnit.meter, AngularUnit.degree), 1e-12);
        assertEquals(oneDegree / 1000, UnitUtil.convert(1, AngularUnit.degree, LinearUnit.kilometer), 1e-9);
        // Sixty minutes of arc make one degree, so the result is the same meter length as
        // oneDegree.
        assertEquals(oneDegree, LinearUnit.meter.convert(60, AngularUnit.minute), 1e-6);
        assertEquals(60.0, AngularUnit.minute.convert(oneDegree / 1000, LinearUnit.kilometer), 1e-9);
    }

    @Test
    public void quantitiesCompareConvertAndAdd()
    {
        assertEquals(new Distance(1, LinearUnit.kilometer), new Distance(1, LinearUnit.kilometer));
        // Equality compares value and unit as given, while equivalence compares them after
        // conversion.
        assertNotEquals(new Distance(1, LinearUnit.kilometer), new Distance(1000, LinearUnit.meter));
        assertTrue(new Distance(1, LinearUnit.kilometer).equivalent(new Distance(1000, LinearUnit.meter)));
        // The last argument is a tolerance that lets 12.01 inches count as one foot.
        assertTrue(new Distance(1, LinearUnit.foot).equivalent(new Distance(12.01, LinearUnit.inch), 0.001));
        assertFalse(new Distance(1, LinearUnit.meter).equivalent(new Angle(1, AngularUnit.radian)));
        assertEquals(2000.0, new Distance(2, LinearUnit.kilometer).getScalarValue(LinearUnit.meter), 0);

        // Two pounds are 0.9072 kg, which is within 0.01 of 0.9 kg, but the check without a
        // tolerance rejects them.
        assertTrue(new Weight(2, WeightUnit.pound).equivalent(new Weight(0.9, WeightUnit.kilogram), 0.01));
        assertFalse(new Weight(2, WeightUnit.pound).equivalent(new Weight(0.9, WeightUnit.kilogram)));
        assertEquals(new Weight(1, WeightUnit.metric_tonne), new Weight(1, WeightUnit.metric_tonne));
        assertEquals(0.9072, new Weight(2, WeightUnit.pound).getScalarValue(WeightUnit.kilogram), 1e-12);

        assertTrue(new Angle(180, AngularUnit.degree).equivalent(new Angle(Math.PI, AngularUnit.radian), 1e-15));
        assertEquals(new Angle(1, AngularUnit.gon), new Angle(1, AngularUnit.gon));
        assertEquals(90.0, new Angle(100, AngularUnit.grad).getScalarValue(AngularUnit.degree), 1e-12);

        assertEquals(120.0, new Time(2, TimeUnit.minute).getScalarValue(TimeUnit.second), 0);
        assertTrue(new Time(1, TimeUnit.hour).equivalent(new Time(3600, TimeUnit.second)));
        // Both operands are converted to minutes before they are summed: 60 + 30 = 90.
        assertEquals(new Time(90, TimeUnit.minute),
            UnitUtil.add(new Time(1, TimeUnit.hour), new Time(30, TimeUnit.minute), TimeUnit.minute));
        assertEquals(new Distance(1500, LinearUnit.meter),
            UnitUtil.add(new Distance(1, LinearUnit.kilometer), new Distance(500, LinearUnit.meter), LinearUnit.meter));

        assertEquals(new Size(12f, 12f), new Size(12f));
        assertEquals(new Size(12f).hashCode(), new Size(12f, 12f).hashCode());
        // A size of 12 gives a width of 12/72 inch, so each unit of the float value is 1/72 inch.
        assertEquals(12.0 / 72, new Size(12f).getWidth().getScalarValue(LinearUnit.inch), 1e-9);
    }

    @Test
    public void quantityErrorPaths()
    {
        try
        {
            UnitUtil.add(new Time(1, TimeUnit.hour), null, TimeUnit.minute);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
            // The exception message names the null argument.
            assertTrue(expected.getMessage().contains("time2"));
        }
        try
        {
            new Size((Distance) null);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            WeightUnit.kilogram.convert(1, TimeUnit.second);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
