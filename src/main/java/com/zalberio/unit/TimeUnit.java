/*
 * Time units share one scale, seconds per unit, which drives conversion, equality and hashing.
 * Conversion through the general Unit signature accepts only another time unit, and two time units
 * are equal whenever their scales match, whatever their names.
 */
package com.zalberio.unit;

/** Represents some form of time. */
public class TimeUnit extends Unit {

    /**
     * Each factor is seconds in one unit.
     */
    public static final TimeUnit
        second = new TimeUnit("second", "s", 1.0),
        minute = new TimeUnit("minute", "min", 60.0),
        hour = new TimeUnit("hour", "h", 3600.0),
        day = new TimeUnit("day", "d", 86400.0);

    private double secondsPerUnit;

    public TimeUnit(String aName, double aSecondsPerUnit)
    {
        super(aName);
        secondsPerUnit = aSecondsPerUnit;
    }

    public TimeUnit(String aName, String abbreviation, double aSecondsPerUnit)
    {
        this(aName, aSecondsPerUnit);
        setAbbreviation(abbreviation);
    }

    public double getSecondsPerUnit()
    {
        return secondsPerUnit;
    }

    public double convert(double value, Unit unitFrom)
    {
        // Any other Unit subclass reaches the exception below.
        if (unitFrom instanceof TimeUnit)
        {
            return convert(value, (TimeUnit) unitFrom);
        }

        throw new IllegalArgumentException("Can't convert from " + unitFrom.getName() + " to " + getName());
    }

    /**
     * Takes a value in unitFrom units and returns it in this unit, e.g. second.convert(2, minute)
     * = 120.
     */
    public double convert(double value, TimeUnit unitFrom)
    {
        // Equal scales return value unchanged; otherwise, e.g. minutes into hours, 90 * 60 / 3600
        // = 1.5.
        return (unitFrom.secondsPerUnit == secondsPerUnit) ?
            value : value * unitFrom.secondsPerUnit / secondsPerUnit;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Names are ignored, so any unit of 60 seconds per unit equals minute.
        return (obj instanceof TimeUnit) && secondsPerUnit == ((TimeUnit) obj).secondsPerUnit;
    }

    public int hashCode()
    {
        // Hashes only the field equals compares.
        return Double.hashCode(secondsPerUnit);
    }
}
