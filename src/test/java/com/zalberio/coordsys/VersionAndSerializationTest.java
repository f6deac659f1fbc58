/*
 * Checks that starting the program prints its version, that both version getters agree with that
 * output, and that coordinate systems and a size come back equal after a Java serialization round
 * trip through an in-memory buffer.
 */
package com.zalberio.coordsys;

import static org.junit.Assert.assertEquals;

import com.zalberio.unit.Size;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** The version, and Java serialization. */
public class VersionAndSerializationTest
{
    @Test
    public void theStartPrintsTheVersion()
    {
        // Standard output is swapped for a buffer so the text that main prints can be captured,
        // and the original stream is kept so the finally block can restore it; without that
        // restore, later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            CoordSys.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // The captured text is trimmed first so that a trailing line separator from main does not
        // break the comparison.
        assertEquals("Version:2.0.21", printed.toString().trim());
        assertEquals(200, VersionInfo.getVersion());
        assertEquals("2.0.21", CoordSys.getVersion());
    }

    @Test
    public void coordSysAndSizeReadBackEqual() throws Exception
    {
        // The system is parsed from a MapBasic string that carries both a projection and affine
        // units, so the round trip covers more state than the plain long/lat system below it.
        CoordSys utm = CoordSys.createFromMapBasic(
            "CoordSys Earth Projection 8, 104, \"m\", 3, 0, 0.9996, 500000, 0 Affine Units \"m\", 2, 0, 10, 0, 2, 20");
        assertEquals(utm, readBack(utm));
        assertEquals(CoordSys.longLatWGS84, readBack(CoordSys.longLatWGS84));
        assertEquals(new Size(12f, 6f), readBack(new Size(12f, 6f)));
    }

    /**
     * The object is written to a byte array and a new object is read back from those bytes. The
     * output stream is closed before reading so that every written byte is in the array.
     */
    private static Object readBack(Object object) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            return in.readObject();
        }
    }
}
