package com.zalberio.unit;

import java.io.Serializable;

/**
 * A Size is an immutable two dimensional size with specifiable units.
 */
public final class Size
    implements Serializable
{

    /**
     * Create a square <code>Size</code> object using the supplied parameters.
     *
     * @param length The length of one side of the square, in points.
     */
    public Size(final float length)
    {
        // The float is taken as points, so new Size(12f) is a 12 point by 12 point square.
        this(new Distance(length, LinearUnit.point));
    }

    /**
     * Create a square <code>Size</code> object using the supplied parameters.
     *
     * @param length The length of one side of the square.
     * Cannot be null.
     *
     * @exception IllegalArgumentException <code>length</code> cannot be null.
     */
    public Size(final Distance length)
    {
        // One Distance object serves as both width and height, so the null check in the
        // two-argument constructor covers it.
        this(length, length);
    }

    /**
     * Creates a <code>Size</code> using the supplied parameters.
     *
     * @param width The width of the <code>Size</code>, in points.
     * @param height The height of the <code>Size</code>, in points.
     */
    public Size(final float width, final float height)
    {
        this(new Distance(width, LinearUnit.point),
             new Distance(height, LinearUnit.point));
    }

    /**
     * Creates a <code>Size</code> using the supplied parameters.
     *
     * @param width The width of the <code>Size</code>.  Cannot be null.
     * @param height The height of the <code>Size</code>. Cannot be null.
     *
     * @exception IllegalArgumentException <code>width</code> cannot be null.
     * @exception IllegalArgumentException <code>height</code> cannot be null.
     */
    public Size(final Distance width, final Distance height)
    {
        // Both checks run before any field is set, so a failed call never yields a half-built
        // Size; every constructor leaves width and height non-null.
        if(width == null)
        {
            throw new IllegalArgumentException("width cannot not be null.");
        }

        if(height == null)
        {
            throw new IllegalArgumentException("height cannot not be null.");
        }

        this.width = width;
        this.height = height;
    }

    /**
     * Creates a <code>Size</code> that has the same
     * properties as the one passed into the constructor.
     *
     * @param toCopy The <code>Size</code> to copy
     *
     * @exception IllegalArgumentException if <code>toCopy</code> is null.
     */
    public Size(final Size toCopy)
    {
        if(toCopy == null)
        {
            throw new IllegalArgumentException("toCopy cannot be null.");
        }
        // New Distance objects are built from those of toCopy instead of sharing them.
        this.width = new Distance(toCopy.width);
        this.height = new Distance(toCopy.height);
    }

    /**
     * Compares two <code>Size</code>s.
     *
     * @param object The object to compare <code>this</code> to
     *
     * @return
     *   <table border="0" cellspacing="3">
     *     <tr>
     *       <td><code>true</code></td>
     *       <td>if <code>object</code> is a <code>Size</code> with
     *        the same <code>width</code> and <code>height</code> as
     *        <code>this</code>.</td>
     *     </tr>
     *     <tr>
     *       <td><code>false</code></td>
     *       <td>otherwise.</td>
     *     </tr>
     *   </table>
     */
    public boolean equals(final Object object)
    {
        if(object == this)
        {
            return true;
        }

        // instanceof also rejects null, so equals(null) returns false.
        if(!(object instanceof Size))
        {
            return false;
        }

        Size s = (Size)object;

        // Neither field can be null after construction, so no null guard is needed here.
        return width.equals(s.width) && height.equals(s.height);
    }

    /**
     * Returns a hashcode value for the <code>Size</code>.
     *
     * @return The hashcode value for the <code>Size</code>.
     */
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal Sizes hash alike as long as
        // Distance keeps its own equals and hashCode in step. Worked: 37 * (37 * 17 + w) + h =
        // 23273 + 37w + h.
        int result = 17;
        result = 37 * result + this.width.hashCode();
        result = 37 * result + this.height.hashCode();

        return result;
    }

    /**
     * Gets the height of the <code>Size</code> with <code>LinearUnits</code>
     * as units.
     *
     * @return The height.
     */
    public Distance getHeight()
    {
        // Returns the stored Distance itself, not a copy.
        return this.height;
    }

    /**
     * Gets the width of the <code>Size</code> with <code>LinearUnits</code>
     * as units.
     *
     * @return The width.
     */
    public Distance getWidth()
    {
        return this.width;
    }

    // attribute fields - private

    /**
     * The width of the <code>Size</code> with <code>LinearUnits</code>
     * as units.
     */
    private Distance width;

    /**
     * The height of the <code>Size</code> with <code>LinearUnits</code>
     * as units.
     */
    private Distance height;

}
