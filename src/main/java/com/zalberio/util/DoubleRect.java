package com.zalberio.util;

import java.io.Serializable;

/**
 * A rectangle with double precision bounds.
 */
public class DoubleRect implements Serializable
{
    public double xmin;
    public double ymin;
    public double xmax;
    public double ymax;

    public DoubleRect()
    {
    }

    public DoubleRect(DoubleRect rect)
    {
        this(rect.xmin, rect.ymin, rect.xmax, rect.ymax);
    }

    public DoubleRect(double xmin, double ymin, double xmax, double ymax)
    {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    /**
     * Creates the rectangle enclosing the first n x,y pairs of points.
     */
    public DoubleRect(double[] points, int n)
    {
        set(points, n);
    }

    public double width()
    {
        return xmax - xmin;
    }

    public double height()
    {
        return ymax - ymin;
    }

    public DoublePoint center()
    {
        return new DoublePoint((xmin + xmax) / 2.0, (ymin + ymax) / 2.0);
    }

    /**
     * Grows the width by dx and the height by dy, keeping the center.
     */
    public void expand(double dx, double dy)
    {
        xmin -= dx / 2.0;
        xmax += dx / 2.0;
        ymin -= dy / 2.0;
        ymax += dy / 2.0;
    }

    public boolean contains(double x, double y)
    {
        return contains(x, y, true);
    }

    public boolean contains(DoublePoint point)
    {
        return contains(point.x, point.y, true);
    }

    /**
     * Tests whether x,y lies in this rectangle. The minimum edges always belong to it; the
     * maximum edges only when includeMaxEdges is true, so that a cell starting at x,y lies whole
     * inside a grid with these bounds.
     */
    public boolean contains(double x, double y, boolean includeMaxEdges)
    {
        if (x < xmin || y < ymin)
        {
            return false;
        }
        return includeMaxEdges ? (x <= xmax && y <= ymax) : (x < xmax && y < ymax);
    }

    /**
     * Writes n sample points of this rectangle into buffer as x,y pairs: 2 gives the minimum
     * and maximum corners, 4 the four corners, and more points spread evenly along the boundary.
     */
    public void get(double[] buffer, int n)
    {
        if (n == 2)
        {
            buffer[0] = xmin;
            buffer[1] = ymin;
            buffer[2] = xmax;
            buffer[3] = ymax;
            return;
        }
        // Walk the boundary counterclockwise from the minimum corner, one side per quarter.
        for (int i = 0; i < n; i++)
        {
            double t = 4.0 * i / n;
            int side = (int) t;
            double f = t - side;
            double x, y;
            switch (side)
            {
                case 0 :
                    x = xmin + f * (xmax - xmin);
                    y = ymin;
                    break;
                case 1 :
                    x = xmax;
                    y = ymin + f * (ymax - ymin);
                    break;
                case 2 :
                    x = xmax - f * (xmax - xmin);
                    y = ymax;
                    break;
                default :
                    x = xmin;
                    y = ymax - f * (ymax - ymin);
                    break;
            }
            buffer[2 * i] = x;
            buffer[2 * i + 1] = y;
        }
    }

    /**
     * Makes this the rectangle enclosing the first n x,y pairs of buffer.
     */
    public void set(double[] buffer, int n)
    {
        xmin = ymin = Double.POSITIVE_INFINITY;
        xmax = ymax = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 2 * n; i += 2)
        {
            xmin = Math.min(xmin, buffer[i]);
            xmax = Math.max(xmax, buffer[i]);
            ymin = Math.min(ymin, buffer[i + 1]);
            ymax = Math.max(ymax, buffer[i + 1]);
        }
    }
}
