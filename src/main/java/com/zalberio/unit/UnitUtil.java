package com.zalberio.unit;

import com.zalberio.util.Verify;

/**
 * Utilities for applying any unit methods use to carry out common tasks.
 */
public final class UnitUtil
{
    /* constructors */

    /**
     * Private constructor, since this is a utility class.
     */
    private UnitUtil()
    {
    }

    /*
     * public static methods
     */

    /**
     * Gets the index of the specified linear unit.
     *
     * @param unit a LinearUnit
     *
     * @return the index of this unit.
     */
    public static final int getLinearUnitIndex(final LinearUnit unit)
    {
        // A null unit throws NullPointerException.
        return unit.getIndex();
    }

    /**
     * Returns true if index is a valid linear unit index.
     *
     * @param index the index to try
     *
     * @return true if index is a valid linear unit index, false
     *         otherwise.
     */
    public static final boolean isValidLinearUnitIndex(final int index)
    {
        return LinearUnit.isValidIndex(index);
    }

    /**
     * Returns 13 for every angular unit.
     *
     * @param unit an angular unit
     *
     * @return 13.
     */
    public static final int getAngularUnitIndex(final AngularUnit unit)
    {
        // The unit argument is ignored; every angular unit gets 13.
        return AngularUnit.INDEX_DEGREE;
    }

    /**
     * Returns true if index is an integer that refers to the specified
     * angular unit.
     *
     * @param unit an angular unit
     * @param index the index to try
     *
     * @return true only if index is 13.
     */
    public static final boolean isValidAngularUnitIndex(
            final AngularUnit unit, final int index)
    {
        // The unit argument is ignored; only 13 is accepted.
        return index == AngularUnit.INDEX_DEGREE;
    }

    /**
     * Convert from distance into degree / radians.
     * @param distance in the distance units.
     * @param distanceUnit the unit of the distance.
     * @param sphericalUnits the spherical angular units.
     * @return the angular measure.
     *
     */
    public static final double convert(
            final double distance,
            final LinearUnit distanceUnit,
            final AngularUnit sphericalUnits)
    {
        // Arc length divided by radius gives radians, which are then expressed in sphericalUnits.
        // Worked: 111,195 meters / 6,370,997 is about 0.017453 radians, or 1 degree.
        return
            sphericalUnits.convert(
                LinearUnit.meter.convert(distance, distanceUnit) / 
                6.370997E06,
                AngularUnit.radian); // Earth radius in meters
    }

    /**
     * Convert from degree / radians into distance.
     * (Inverse of above conversion.)
     * @param spherical Measure in the spherical units.
     * @param sphericalUnits the spherical angular units.
     * @param distanceUnit the distance units.
     * @return the distance measure.
     *
     */  
    public static final double convert(
            final double spherical,
            final AngularUnit sphericalUnits,
            final LinearUnit distanceUnit)
    {
        // Inverse of the overload above: radians times radius gives meters, which are then
        // expressed in distanceUnit. Worked: 1 degree is about 0.017453 radians, times 6,370,997
        // is about 111,195 meters.
        return
            distanceUnit.convert(
                AngularUnit.radian.convert(spherical, sphericalUnits) *
                6.370997E06,
                LinearUnit.meter); // Earth radius in meters
    }

    /**
     * Add two Time objects.
     *
     * @param time1 First time.
     * @param time2 Second time.
     * @param units The units to use for the return Time.
     *
     * @return A Time object.
     */
    public static final Time add(final Time time1,
                                 final Time time2,
                                 final TimeUnit units)
    {
        // All three checks run before any conversion.
        Verify.notNull(time1, "time1");
        Verify.notNull(time2, "time2");
        Verify.notNull(units, "unit");

        // Both operands are converted to units before adding, so they may arrive in different
        // units.
        double val1 = time1.getScalarValue(units);
        double val2 = time2.getScalarValue(units);

        return new Time(val1 + val2, units);
    }

    /**
     * Add two Distance objects.
     *
     * @param distance1 First distance.
     * @param distance2 Second distance.
     * @param units     The units to use for the return Distance.
     *
     * @return A Distance object.
     */
    public static final Distance add(final Distance distance1,
                                     final Distance distance2,
                                     final LinearUnit units)
    {
        Verify.notNull(distance1, "distance1");
        Verify.notNull(distance2, "distance2");
        Verify.notNull(units,     "unit");

        // Both operands are converted to units before adding. Worked: 1 kilometer plus 500 meters,
        // asked for in meters, gives 1000 + 500 = 1500 meters.
        double val1 = distance1.getScalarValue(units);
        double val2 = distance2.getScalarValue(units);

        return new Distance(val1 + val2, units);
    }
}
