/*
 * Decodes one fixed-size record from a DataInput into an immutable value. A record is an 8-byte
 * text field, then five doubles, then two more 8-byte text fields, 64 bytes in all. Rgf93File
 * calls read again and again after the header until the input ends.
 */
package com.zalberio.coordsys.rgf93;

import java.io.DataInput;
import java.io.IOException;

public class DatumRecord
{
   /**
    * Fields are read strictly in stream order, with longitude before latitude here, so swapping
    * two reads shifts every later value. If the input ends partway through, readFully or
    * readDouble throws EOFException and nothing is returned.
    */
   public static final DatumRecord read(DataInput input) throws IOException
   {
      String junk = Rgf93File.readFixedString(8, input);
      double longitude = input.readDouble();
      double latitude = input.readDouble();
      double tx = input.readDouble();
      double ty = input.readDouble();
      double tz = input.readDouble();
      String precisionCode = Rgf93File.readFixedString(8, input);
      String f50 = Rgf93File.readFixedString(8, input);
      return new DatumRecord(junk, longitude, latitude, tx, ty, tz, precisionCode, f50);
   }

   private String f50;
   private String junk;
   private double latitude;
   private double longitude;
   private String precisionCode;
   private double tx;
   private double ty;
   private double tz;

   private DatumRecord(String junk, double longitude, double latitude, double tx, double ty, double tz, String precisionCode, String f50)
   {
      this.f50 = f50;
      this.junk = junk;
      this.latitude = latitude;
      this.longitude = longitude;
      this.precisionCode = precisionCode;
      this.tx = tx;
      this.ty = ty;
      this.tz = tz;
   }

   public String getF50()
   {
      return f50;
   }

   public String getJunk()
   {
      return junk;
   }

   public double getLatitude()
   {
      return latitude;
   }

   public double getLongitude()
   {
      return longitude;
   }

   public String getPrecisionCode()
   {
      return precisionCode;
   }

   public double getTx()
   {
      return tx;
   }

   public double getTy()
   {
      return ty;
   }

   public double getTz()
   {
      return tz;
   }

}
