package com.zalberio.util;

/**
 * Argument checks.
 */
public final class Verify
{
    private Verify()
    {
    }

    /**
     * @throws IllegalArgumentException naming the argument when value is null.
     */
    public static void notNull(Object value, String name)
    {
        if (value == null)
        {
            throw new IllegalArgumentException(name + " cannot be null.");
        }
    }
}
