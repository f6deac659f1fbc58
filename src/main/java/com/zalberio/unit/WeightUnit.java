/*
 * Models a weight unit as a name plus a factor giving how many kilograms one unit holds, with
 * ready-made constants for common units. Conversion between two weight units scales through
 * kilograms using both factors, and only weight units can be converted. Equality and hashing look
 * at the factor alone, so units with different names but the same factor count as equal.
 */
package com.zalberio.unit;

/** Represents some form of weight. */
public class WeightUnit extends Unit {

    /**
     * Factors are relative to kilogram, which has factor 1.0; only kilogram and pound get
     * abbreviations.
     */
    public static final WeightUnit
        kilogram = new WeightUnit("kilogram", "kg", 1.0),
        pound = new WeightUnit("pound", "lb", 0.4536),
        short_ton = new WeightUnit("short ton", 907.2),
        long_ton = new WeightUnit("long ton", 1016.0),
        metric_tonne = new WeightUnit("metric tonne", 1000.0);

    private double kilogramsPerUnit;

    public WeightUnit(String aName, double aKilogramsPerUnit)
    {
        super(aName);
        kilogramsPerUnit = aKilogramsPerUnit;
    }

    public WeightUnit(String aName, String abbreviation, double aKilogramsPerUnit)
    {
        this(aName, aKilogramsPerUnit);
        setAbbreviation(abbreviation);
    }

    public double getKilogramsPerUnit()
    {
        return kilogramsPerUnit;
    }

    /**
     * Any unit that is not a WeightUnit throws IllegalArgumentException naming both units.
     */
    public double convert(double value, Unit unitFrom)
    {
        if (unitFrom instanceof WeightUnit)
        {
            return convert(value, (WeightUnit )unitFrom);
        }

        throw new java.lang.IllegalArgumentException("Can\'t convert from "+unitFrom.getName()+" to "+getName());
    }

    public double convert(double value, WeightUnit unitFrom)
    {
        // Takes a value in unitFrom units and returns it in this unit, e.g. kilogram.convert(2,
        // pound) = 2 * 0.4536 / 1 = 0.9072. Equal factors return the value untouched.
        return ((unitFrom.kilogramsPerUnit == kilogramsPerUnit)?
        (value):(value * unitFrom.getKilogramsPerUnit() / kilogramsPerUnit));
    }

    public boolean equivalent(WeightUnit otherUnit)
    {
        return(this == otherUnit || (kilogramsPerUnit == otherUnit.kilogramsPerUnit));
    }

    /**
     * The name is ignored, so two units with equal factors are equal.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj instanceof WeightUnit)
        {
            WeightUnit weu = (WeightUnit )obj;
            return kilogramsPerUnit == weu.kilogramsPerUnit;
        }


        return false;
    }

    public int hashCode()
    {
        final int PRIME = 37;
        int result = 17;
        // Hashes only the factor's bits, matching what equals compares.
        long f = Double.doubleToLongBits(getKilogramsPerUnit());
        result = PRIME * result + (int)(f ^ (f >>> 32));
        return result;
    }
}
