package com.zalberio.unit;

/** Represents the weight as a scalar value in a given weight unit. */
public class Weight extends MeasuredQuantity {

    /** Creates a weight with value <B>_scalarValue</B>
    of weight units <B>_unit</B>. */
    public Weight(double _scalarValue, WeightUnit _unit)
    {
        super(_scalarValue, _unit);
    }

    public WeightUnit getWeightUnit()
    {
        return (WeightUnit)getUnit();
    }

    public String toString()
    {
        return "[Weight: " +
                scalarValue + " " +
                unit.getName() +
                "]";	}

    /** Returns true if 'this' is identically equal to the parameter object
	 * (this is a truly vanilla implementation). */
	public boolean equals(Object o)
	{
		if(o == this)
		{
			return true;
		}
		if(!(o instanceof Weight))
		{
			return false;
		}
		Weight w = (Weight)o;
		// Bit patterns are compared, so NaN equals NaN and 0.0 differs from -0.0; 1 lb and 0.4536
		// kg are not equal here.
		if(Double.doubleToLongBits(scalarValue) != Double.doubleToLongBits(w.scalarValue))
		{
			return false;
		}
		if(!unit.equals(w.unit))
		{
			return false;
		}
		return true;
	}

    /** Returns true if <B>w</B> represents a weight which is
    equal to 'this' weight taking into account differences in
    weight unit. */
    public boolean equivalent(MeasuredQuantity w)
    {
        // A zero tolerance demands exact equality of the two kilogram values after floating-point
        // multiplication.
        return equivalent(w, 0);
    }



    /** Returns true if <B>w</B> represents a weight which is
    equal to 'this' weight taking into account differences in
    weight unit but allows for an absolute difference in
    kilograms of up to <B>tolerance</B>. */
    public boolean equivalent(MeasuredQuantity w, double tolerance)
    {
        Unit wUnit = w.getUnit();
        // Quantities in any non-weight unit are never equivalent.
        if (wUnit instanceof WeightUnit)
        {
            WeightUnit weu = (WeightUnit) wUnit;
            // Both sides are turned into kilograms; e.g. 2 lb is 0.9072 kg, which matches 0.9 kg
            // with a tolerance of 0.01.
            if(Math.abs((weu.getKilogramsPerUnit() * w.getScalarValue()) - (((WeightUnit)unit).getKilogramsPerUnit() * scalarValue))<=tolerance)
            {
                return true;
            }

            return false;
        }

        return false;
    }

}
