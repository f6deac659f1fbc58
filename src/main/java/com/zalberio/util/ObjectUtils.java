package com.zalberio.util;

/**
 * Hash codes of primitive values, for hashCode methods.
 */
public final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    public static int hashCode(double value)
    {
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >>> 32));
    }

    public static int hashCode(int value)
    {
        return value;
    }
}
