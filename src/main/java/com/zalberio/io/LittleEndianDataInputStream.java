package com.zalberio.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A stream that reads multi-byte values in little-endian order.
 */
public class LittleEndianDataInputStream extends LittleEndianDataInput
{
    public LittleEndianDataInputStream(InputStream input)
    {
        super(new DataInputStream(input));
    }
}
