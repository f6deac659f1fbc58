/*
 * Holds a scalar value with its unit and leaves conversion to the unit asked for; subclasses
 * decide whether two quantities agree across units, exactly or within a tolerance.
 */
package com.zalberio.unit;

import java.io.Serializable;

/**
 * A scalar value in a unit of measure.
 */
public abstract class MeasuredQuantity implements Serializable
{
    protected double scalarValue;
    protected Unit unit;

    public MeasuredQuantity(double scalarValue, Unit unit)
    {
        this.scalarValue = scalarValue;
        this.unit = unit;
    }

    public double getScalarValue()
    {
        return scalarValue;
    }

    /**
     * Returns this quantity expressed in units.
     */
    public double getScalarValue(Unit units)
    {
        // The target unit does the converting, so it may refuse a unit of another kind; TimeUnit,
        // for one, throws IllegalArgumentException.
        return units.convert(scalarValue, unit);
    }

    public Unit getUnit()
    {
        return unit;
    }

    public abstract boolean equivalent(MeasuredQuantity other);

    public abstract boolean equivalent(MeasuredQuantity other, double tolerance);
}
