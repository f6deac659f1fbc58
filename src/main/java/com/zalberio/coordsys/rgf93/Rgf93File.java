/*
 * Parses a whole stream: one Rgf93Header, then DatumRecord values until the input ends, kept in
 * read order for getRecord. getBounds returns a rectangle built once from the header's extents,
 * not from the records. readFixedString decodes the text fields of both types.
 */
package com.zalberio.coordsys.rgf93;

import com.zalberio.io.LittleEndianDataInput;
import com.zalberio.util.DoubleRect;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Rgf93File
{
   public static final Rgf93File load(InputStream input) throws IOException
   {
      LittleEndianDataInput dataInput = new LittleEndianDataInput(new DataInputStream(input));
      Rgf93Header header = Rgf93Header.load(dataInput);
      List records = new ArrayList();
      try
      {
         // No count bounds this loop; only an EOFException from DatumRecord.read ends it, so a
         // trailing record shorter than 64 bytes is dropped silently.
         for(;;)
         {
            records.add(DatumRecord.read(dataInput));
         }
      }
      catch(EOFException e)
      {
         // end of the record list
      }
      return new Rgf93File(header, records);
   }

   private DoubleRect bounds;
   private Rgf93Header header;
   private List records;

   private Rgf93File(Rgf93Header header, List records)
   {
      this.header = header;
      this.records = records;
      this.bounds = new DoubleRect(
         header.getMinLongitude(),
         header.getMinLatitude(),
         header.getMaxLongitude(),
         header.getMaxLatitude()
         );
   }

   public DoubleRect getBounds()
   {
      return bounds;
   }

   public Rgf93Header getHeader()
   {
      return header;
   }

   public DatumRecord getRecord(int index)
   {
      return (DatumRecord) records.get(index);
   }

   /**
    * Reads a fixed-length ASCII field, ending the string at the first NUL byte.
    */
   static final String readFixedString(int length, DataInput input) throws IOException
   {
      byte[] bytes = new byte[length];
      input.readFully(bytes);
      int i = 0;
      // Scanning stops at the first zero byte or at length: bytes 'N','T',0,'X' give "NT", and
      // eight non-zero bytes give all eight. All length bytes are consumed either way, so the next
      // field starts at the right offset.
      while(i < length && bytes[i] != 0)
      {
         i++;
      }
      return new String(bytes, 0, i, "ASCII");
   }

}
