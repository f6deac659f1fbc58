/*
 * Static helpers for clipping a value, turning degrees into radians and measuring plane distance;
 * the private constructor stops instances.
 */
package com.zalberio.util;

/**
 * Small numeric helpers.
 */
public final class MathUtil
{
    private MathUtil()
    {
    }

    /**
     * Returns value limited to the range min..max.
     */
    public static double clip(double value, double min, double max)
    {
        return value < min ? min : (value > max ? max : value);
    }

    public static double degreesToRadians(double degrees)
    {
        // For example 90 degrees gives 90 * pi / 180 = pi/2.
        return degrees * Math.PI / 180.0;
    }

    public static double cartesianDistance(double x1, double y1, double x2, double y2)
    {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // For example (0,0) to (3,4) gives sqrt(9 + 16) = 5.
        return Math.sqrt(dx * dx + dy * dy);
    }
}
