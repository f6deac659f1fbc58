package com.zalberio.util;

import java.io.Serializable;

/**
 * A point with double precision x and y coordinates.
 */
public class DoublePoint implements Serializable
{
    public double x;
    public double y;

    public DoublePoint()
    {
    }

    public DoublePoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    public DoublePoint(DoublePoint point)
    {
        this(point.x, point.y);
    }

    /**
     * Copies x and y into elements 0 and 1 of buffer.
     */
    public void get(double[] buffer)
    {
        buffer[0] = x;
        buffer[1] = y;
    }

    /**
     * Takes x and y from elements 0 and 1 of buffer.
     */
    public void set(double[] buffer)
    {
        x = buffer[0];
        y = buffer[1];
    }

    public void offset(double dx, double dy)
    {
        x += dx;
        y += dy;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof DoublePoint))
        {
            return false;
        }
        DoublePoint p = (DoublePoint) obj;
        return x == p.x && y == p.y;
    }

    public int hashCode()
    {
        return 37 * Double.hashCode(x) + Double.hashCode(y);
    }
}
