package com.zalberio.util;

/**
 * A rectangle with integer bounds, such as a cell of a grid.
 */
public class IntRect
{
    public int xmin;
    public int ymin;
    public int xmax;
    public int ymax;
}
