/*
 * Decodes the fixed 192-byte block at the start of the file and holds its values unchanged. The
 * block is five text fields of 8, 8, 8, 16 and 8 bytes, then six doubles, then text fields of 8,
 * 40, 8 and 40 bytes. Rgf93File.load reads it before any DatumRecord, so its length fixes where
 * the first record begins. Rgf93File uses the four extents to build its bounds rectangle.
 */
package com.zalberio.coordsys.rgf93;

import java.io.DataInput;
import java.io.IOException;

public class Rgf93Header
{
   public static final Rgf93Header load(DataInput input) throws IOException
   {
      // Each text field is cut at its first zero byte, so a getter may return a string shorter
      // than the field width, or an empty one when the field starts with zero.
      String header1 = Rgf93File.readFixedString(8, input);
      String transformationCode = Rgf93File.readFixedString(8, input);
      String csysCode = Rgf93File.readFixedString(8, input);
      String csysDetails = Rgf93File.readFixedString(16, input);
      String header2 = Rgf93File.readFixedString(8, input);
      // Extents come as a min/max pair per axis, longitude first, then the two steps. The
      // constructor takes them in the same order, so reordering them means changing both these
      // reads and the call below.
      double minLongitude = input.readDouble();
      double maxLongitude = input.readDouble();
      double minLatitude = input.readDouble();
      double maxLatitude = input.readDouble();
      double stepLongitude = input.readDouble();
      double stepLatitude = input.readDouble();
      String header3 = Rgf93File.readFixedString(8, input);
      String mode = Rgf93File.readFixedString(40, input);
      String header4 = Rgf93File.readFixedString(8, input);
      String precisionCodes = Rgf93File.readFixedString(40, input);
      // Arguments are passed in stream order, while the constructor assigns fields by name, so the
      // declaration order of the fields below has no effect on decoding.
      return new Rgf93Header(
         header1, transformationCode, csysCode, csysDetails,
         header2, minLongitude, maxLongitude, minLatitude, maxLatitude,
         stepLongitude, stepLatitude, header3, mode,
         header4, precisionCodes);
   }

   private String csysCode;
   private String csysDetails;
   private String header1;
   private String header2;
   private String header3;
   private String header4;
   private double maxLatitude;
   private double maxLongitude;
   private double minLatitude;
   private double minLongitude;
   private String mode;
   private String precisionCodes;
   private double stepLatitude;
   private double stepLongitude;

   private String transformationCode;

   private Rgf93Header(
      String header1,
      String transformationCode,
      String csysCode,
      String csysDetails,
      String header2,
      double minLongitude,
      double maxLongitude,
      double minLatitude,
      double maxLatitude,
      double stepLongitude,
      double stepLatitude,
      String header3,
      String mode,
      String header4,
      String precisionCodes)
   {
      this.csysCode = csysCode;
      this.csysDetails = csysDetails;
      this.header1 = header1;
      this.header2 = header2;
      this.header3 = header3;
      this.header4 = header4;
      this.maxLatitude = maxLatitude;
      this.maxLongitude = maxLongitude;
      this.minLatitude = minLatitude;
      this.minLongitude = minLongitude;
      this.mode = mode;
      this.precisionCodes = precisionCodes;
      this.stepLatitude = stepLatitude;
      this.stepLongitude = stepLongitude;
      this.transformationCode = transformationCode;

   }

   public String getCsysCode()
   {
      return csysCode;
   }

   public String getCsysDetails()
   {
      return csysDetails;
   }

   public String getHeader1Name()
   {
      return header1;
   }

   public String getHeader2Name()
   {
      return header2;
   }

   public String getHeader3Name()
   {
      return header3;
   }

   public String getHeader4Name()
   {
      return header4;
   }

   public double getMaxLatitude()
   {
      return maxLatitude;
   }

   public double getMaxLongitude()
   {
      return maxLongitude;
   }

   public double getMinLatitude()
   {
      return minLatitude;
   }

   public double getMinLongitude()
   {
      return minLongitude;
   }

   public String getMode()
   {
      return mode;
   }

   public String getPrecisionCodes()
   {
      return precisionCodes;
   }

   public String getTransformationCode()
   {
      return transformationCode;
   }
   
   public double getStepLatitude()
   {
      return stepLatitude;
   }

   public double getStepLongitude()
   {
      return stepLongitude;
   }

}
