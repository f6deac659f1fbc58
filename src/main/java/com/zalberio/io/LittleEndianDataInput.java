/*
 * Reads little-endian data by wrapping another DataInput, which reads big-endian, and swapping the
 * bytes. Single bytes, byte arrays, skips, readLine and readUTF pass straight through. Short,
 * char, int and long values are read by the wrapped input and then byte-reversed. Unsigned short,
 * float and double are built on the swapped short, int and long, so they get the same order.
 */
package com.zalberio.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * A DataInput that reads multi-byte values in little-endian order from another DataInput,
 * such as a RandomAccessFile or a DataInputStream. The NADCON and RGF93 grid files are
 * little-endian.
 */
public class LittleEndianDataInput implements DataInput
{
    private final DataInput input;

    public LittleEndianDataInput(DataInput input)
    {
        this.input = input;
    }

    public void readFully(byte[] b) throws IOException
    {
        input.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        input.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException
    {
        return input.skipBytes(n);
    }

    public boolean readBoolean() throws IOException
    {
        return input.readBoolean();
    }

    public byte readByte() throws IOException
    {
        return input.readByte();
    }

    public int readUnsignedByte() throws IOException
    {
        return input.readUnsignedByte();
    }

    public short readShort() throws IOException
    {
        return Short.reverseBytes(input.readShort());
    }

    public int readUnsignedShort() throws IOException
    {
        // Masking comes after the swap: bytes 00 FF are read as 0x00FF, reversed to 0xFF00 (-256
        // as a short), and masked to 65280.
        return readShort() & 0xffff;
    }

    public char readChar() throws IOException
    {
        return Character.reverseBytes(input.readChar());
    }

    public int readInt() throws IOException
    {
        return Integer.reverseBytes(input.readInt());
    }

    public long readLong() throws IOException
    {
        return Long.reverseBytes(input.readLong());
    }

    public float readFloat() throws IOException
    {
        // The bytes are swapped as integer bits before they become a float; double does the same
        // with long bits.
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    public String readLine() throws IOException
    {
        // readUTF's length prefix stays big-endian, since the wrapped input reads it unchanged.
        return input.readLine();
    }

    public String readUTF() throws IOException
    {
        return input.readUTF();
    }
}
