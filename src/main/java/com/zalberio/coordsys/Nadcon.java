package com.zalberio.coordsys;

import com.zalberio.io.LittleEndianDataInput;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.unit.AngularUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The <code>Nadcon</code> class implements geographic transformations
 * between NAD27 and NAD83 datums, using the NADCON method developed
 * by the National Geodetic Survey. Transformations outside of the NADCON
 * grid regions default to a simple Bursa-Wolfe transform.
 */
public class Nadcon extends GeographicTransform
{
  /**
   * Regions are searched in this order and the first whose extent contains the point is used. Each
   * name yields two files, one per suffix.
   */
  private static String [] regionNames = {"conus", "hawaii", "prvi", "stlrnc", "stgeorge", "stpaul", "alaska"};
  /**
   * Index 0 feeds the longitude shift and index 1 the latitude shift, matching Region.files and
   * the t loop in applyGridShift.
   */
  private static String [] fileSuffixes = {".los", ".las"};

  /**
   * Null means not initialized. init assigns a fully built array, so a reader never sees a partly
   * filled one.
   */
  private static Region [] regions = null;

  private boolean nad83Source;
  private BursaWolfe fallbackTransform;

  // stuff for grid transform
  private Region currentRegion, lastRegion;
  /**
   * Cell cached from the last grid read; a null lastRegion marks the cache invalid.
   */
  private int lastRow, lastCol;
  /**
   * Per-axis bilinear coefficients (index 0 longitude, 1 latitude). Together with correction and
   * gridPoint they are per-instance scratch, so calls on one instance must not overlap.
   */
  private double [] gridOrigin = new double[2];
  private double [] gridDx = new double[2];
  private double [] gridDy = new double[2];
  private double [] gridDxy = new double[2];
  private double [] correction = new double[2];
  private DoublePoint gridPoint = new DoublePoint();


  /**
   * Constructs a NADCON transform using the specified geographic coordinate systems;
   * throws an exception if NADCON is unsuitable for the coordinate systems.
   *
   * @param sourceGcs  the <code>GeographicCoordinateSystem</code> to transform from
   * @param targetGcs  the <code>GeographicCoordinateSystem</code> to transform to
   *
   * @see #isSuitable
   */
  public Nadcon(GeographicCoordinateSystem sourceGcs, GeographicCoordinateSystem targetGcs)
      throws Exception
  {
    super("NADCON", sourceGcs, targetGcs);

    if (!isSuitable(sourceGcs, targetGcs))
    {
      throw new Exception("NADCON is unsuitable for this transform.");
    }

    // Decides in transform which direction uses the grid directly and which is solved iteratively.
    this.nad83Source =
        sourceGcs.getHorizontalDatum().isNAD83();

    // Used for any point outside every grid, when a grid read fails, or when the inverse does not
    // converge.
    this.fallbackTransform = new BursaWolfe(sourceGcs, targetGcs);
  }

  /**
   * Initializes the static NADCON objects by opening the underlying data
   * files. Once initialized, further calls have no effect unless NADCON
   * has been terminated.
   *
   * @param dataFolder a <code>File</code> containing NADCON grid files
   *
   * @exception Exception Thrown if the NADCON grid files cannot be read from the data folder.
   *
   * @see #terminate
   * @see #isInitialized
   */
  public static synchronized void init(File dataFolder)
      throws Exception
  {
    // Only the first call builds regions; a later call with another folder has no effect until
    // terminate.
    if (regions == null)
    {
      Region [] rgns = new Region[regionNames.length];

      for (int r = 0; r < regionNames.length; r++)
      {
        try
        {
          rgns[r] = new Region(dataFolder, regionNames[r]);
        }
        catch (Exception e)
        {
          // The regions built so far are closed before the failure is passed on.
          for (int built = 0; built < r; built++)
          {
            rgns[built].close();
          }
          throw e;
        }
      }
      // If any Region constructor throws, this is never reached and NADCON stays uninitialized.
      regions = rgns;
    }
  }

  /**
   * Terminates the static NADCON objects by closing the underlying data
   * files. Once terminated, NADCON cannot be used for geographic
   * transformations unless it has been initialized again.
   *
   * @exception IOException Thrown if the NADCON grid files cannot be closed.
   *
   * @see #init
   * @see #isInitialized
   */
  public static synchronized void terminate() throws IOException
  {
    if (regions != null)
    {
      for (int r = 0; r < regions.length; r++)
      {
        regions[r].files[0].close();
        regions[r].files[1].close();
      }
      regions = null;
    }
  }

  /**
   * Returns whether NADCON is initialized.
   *
   * @return <code>true</code> if NADCON is initialized
   *
   * @see #init
   * @see #terminate
   */
  public static boolean isInitialized()
  {
    return regions != null;
  }

  /**
   * Returns whether NADCON is suitable for the given coordinate systems.
   *
   * @param sourceGcs  the <code>GeographicCoordinateSystem</code> to transform from
   * @param targetGcs  the <code>GeographicCoordinateSystem</code> to transform to
   *
   * @return <code>true</code> if NADCON is suitable
   */
  public static boolean isSuitable(
      GeographicCoordinateSystem sourceGcs,
      GeographicCoordinateSystem targetGcs)
  {
    // check for angular units and prime meridians
    if (!sourceGcs.getAngularUnit().equivalent(AngularUnit.degree) ||
        !targetGcs.getAngularUnit().equivalent(AngularUnit.degree) ||
        !sourceGcs.getPrimeMeridian().equivalent(PrimeMeridian.greenwich) ||
        !targetGcs.getPrimeMeridian().equivalent(PrimeMeridian.greenwich))
    {
      return false;
    }

    HorizontalDatum sourceDatum = sourceGcs.getHorizontalDatum();
    HorizontalDatum targetDatum = targetGcs.getHorizontalDatum();

    // check for NAD83<=>NAD27 transforms
    return (sourceDatum.isNAD27() && targetDatum.isNAD83()) ||
        (sourceDatum.isNAD83() && targetDatum.isNAD27());
  }

  /**
   * Locates the grid region that contains the given location.
   * If a region can be found, this method sets <code>currentRegion</code>
   * and <code>gridPoint</code> and returns <code>true</code>.
   *
   * @param lon  the longitude (in degrees)
   * @param lat  the latitude (in degrees)
   *
   * @return <code>true</code> if the location can be found in a region
   */
  private boolean locateRegion(double lon, double lat)
  {
    // NADCON regions use longitudes in [-360,0]
    if (lon > 0)
    {
      // Example: a longitude of 170 becomes -190.
      lon -= 360;
    }

    for (int r = 0; r < regions.length; r++)
    {
      if (regions[r].extent.contains(lon, lat, false))
      {
        currentRegion = regions[r];
        // Grid coordinates are 1-based. Example: xmin -131, cellWidth 0.25, lon -130.6 gives 1 +
        // 0.4 / 0.25 = 2.6, so the column is 2 and the fraction is 0.6.
        gridPoint.x = 1 + (lon - currentRegion.extent.xmin) / currentRegion.cellWidth;
        gridPoint.y = 1 + (lat - currentRegion.extent.ymin) / currentRegion.cellHeight;

        return true;
      }
    }

    return false;
  }

  /**
   * Applies a NADCON grid transformation to the given source points.
   *
   * @param src     the array containing the source lon-lat data (in degrees)
   * @param irc     the starting index to read in <code>src</code> (a multiple of 2)
   * @param dst     the array to write the converted lon-lat data (in degrees)
   * @param iwc     the starting index to write in <code>dst</code> (a multiple of 2)
   *
   * @return <code>true</code> if the location can be found in a region
   *
   * @exception IOException Thrown if grid data cannot be read
   */
  private boolean applyGridShift(double [] src, int irc, double [] dst, int iwc)
      throws IOException
  {
    boolean success = false;

    double lon = src[irc];
    double lat = src[irc + 1];

    if (locateRegion(lon, lat))
    {
      success = true;

      int row = (int)gridPoint.y;
      int col = (int)gridPoint.x;

      // Reads only when the cell changes. lastRegion is cleared before reading, so an IOException
      // partway through forces a fresh read next time.
      if ((currentRegion != lastRegion) ||
          (row != lastRow) ||
          (col != lastCol))
      {
        // read and compute the deltas
        lastRegion = null;
        for (int t = 0; t < 2; t++)
        {
          float z0, z1, z2, z3;
          // Each grid row is columns + 1 four-byte floats, and record row 0 comes before the first
          // data row. Example: columns 273, row 2, col 3 gives 4 * (2 * 274 + 3) = 2204. z0 and z1
          // are the nodes at col and col + 1.
          int offset = Integer.SIZE / Byte.SIZE * ((row * (currentRegion.columns + 1)) + col);
          RandomAccessFile file = currentRegion.files[t];
          DataInput input = currentRegion.inputs[t];

          // Files are static and shared by all instances, so the seek and its reads must run under
          // one lock.
          synchronized(file)
          {
            file.seek(offset);
            z0 = input.readFloat();
            z1 = input.readFloat();

            // Moves one grid row north: z2 lies above z0 and z3 above z1.
            offset += Integer.SIZE / Byte.SIZE * (currentRegion.columns + 1);
            file.seek(offset);
            z2 = input.readFloat();
            z3 = input.readFloat();
          }

          gridOrigin[t] = z0;
          gridDx[t] = z1 - z0;
          gridDy[t] = z2 - z0;
          // Cross term of the bilinear surface. It is zero when the four corners lie on a plane.
          gridDxy[t] = z3 - z1 - z2 + z0;
        }
        lastRegion = currentRegion;
        lastRow = row;
        lastCol = col;
      }

      // Leaves the fraction within the cell, used as the interpolation weights.
      gridPoint.x -= col;
      gridPoint.y -= row;

      // apply the deltas to the source data
      dst[iwc] = lon - (gridOrigin[0] +
          gridDx[0] * gridPoint.x +
          gridDy[0] * gridPoint.y +
          gridDxy[0] * gridPoint.x * gridPoint.y) / 3600;
      // Longitude shift is subtracted and latitude shift added. Grid values are divided by 3600 to
      // give degrees.
      dst[iwc + 1] = lat + (gridOrigin[1] +
          gridDx[1] * gridPoint.x +
          gridDy[1] * gridPoint.y +
          gridDxy[1] * gridPoint.x * gridPoint.y) / 3600;
    }

    return success;
  }

  /**
   * Applies an inverse NADCON grid transformation to the given source points.
   * The inverse transformation is computed iteratively based on the formula
   * for {@link #applyGridShift}.
   *
   * @param src     the array containing the source lon-lat data (in degrees)
   * @param irc     the starting index to read in <code>src</code> (a multiple of 2)
   * @param dst     the array to write the converted lon-lat data (in degrees)
   * @param iwc     the starting index to write in <code>dst</code> (a multiple of 2)
   *
   * @return <code>true</code> if the location can be found in a region
   *
   * @exception IOException Thrown if grid data cannot be read
   */
  private boolean applyInverseGridShift(double [] src, int irc, double [] dst, int iwc)
      throws IOException
  {
    boolean converged = false;
    double lon = src[irc];  // target longitude
    double lat = src[irc + 1];  // target latitude

    // First guess is the target point itself.
    dst[iwc] = lon;
    dst[iwc + 1] = lat;

    // Fixed-point iteration. Each round applies the forward shift to the guess and moves the guess
    // by the residual until both residuals are at most 1e-9 degrees. After 10 rounds without
    // convergence it returns false and the caller falls back.
    for (int i = 0; !converged && i < 10; i++)
    {
      converged = true;
      if (applyGridShift(dst, iwc, correction, 0))
      {
        double dlon = lon - correction[0];  // longitude correction
        double dlat = lat - correction[1];  // latitude correction

        // close enough?
        if (Math.abs(dlon) > 1e-9)
        {
          dst[iwc] += dlon;
          converged = false;
        }
        if (Math.abs(dlat) > 1e-9)
        {
          dst[iwc + 1] += dlat;
          converged = false;
        }
      }
      else  // unable to locate region
      {
        // A guess that drifts outside every region ends the iteration.
        return false;
      }
    }

    return converged;
  }

  /**
   * Applies the NADCON transformation to the given source points.
   *
   * @param src     the array containing the source lon-lat data (in degrees)
   * @param irc     the starting index to read in <code>src</code> (a multiple of 2)
   * @param dst     the array to write the converted lon-lat data (in degrees)
   * @param iwc     the starting index to write in <code>dst</code> (a multiple of 2)
   * @param count   the number of lon-lat pairs to transform
   */
  public void forward(double [] src, int irc, double [] dst, int iwc, int count)
  {
    transform(src, irc, dst, iwc, count, true);
  }

  /**
   * Applies the inverse NADCON transformation to the given source points.
   *
   * @param src     the array containing the source lon-lat data (in degrees)
   * @param irc     the starting index to read in <code>src</code> (a multiple of 2)
   * @param dst     the array to write the converted lon-lat data (in degrees)
   * @param iwc     the starting index to write in <code>dst</code> (a multiple of 2)
   * @param count   the number of lon-lat pairs to transform
   */
  public void inverse(double [] src, int irc, double [] dst, int iwc, int count)
  {
    transform(src, irc, dst, iwc, count, false);
  }

  /**
   * Transforms the specified source points.
   *
   * @param src     the source coordinate array
   * @param irc     the starting index to read in the source array
   * @param dst     the destination coordinate array
   * @param iwc     the starting index to write in the destination array
   * @param count   the number of points to transform
   * @param forward <code>true</code> if the forward transform is to be applied
   */
  public void transform(
      double [] src, int irc,
      double [] dst, int iwc,
      int count, boolean forward)
  {
    while (count-- > 0)
    {
      boolean success = false;

      try
      {
        // True for forward from NAD27 or inverse from NAD83, the direction the grid encodes. The
        // other direction is solved by iteration.
        if (forward ^ nad83Source)  // converting from NAD27 to NAD83
        {
          success = applyGridShift(src, irc, dst, iwc);
        }
        else
        {
          success = applyInverseGridShift(src, irc, dst, iwc);
        }
      }
      catch (IOException ex)
      {
      }

      // use Bursa-Wolfe if outside NADCON regions
      if (!success)
      {
        // Overwrites whatever the grid path wrote to dst for this pair.
        fallbackTransform.transform(src, irc, dst, iwc, 1, forward);
      }

      irc += 2;
      iwc += 2;
    }
  }


  private static class Region
  {
    RandomAccessFile [] files = new RandomAccessFile[2];
    DataInput [] inputs = new DataInput[2];
    int columns, rows;
    DoubleRect extent = new DoubleRect();
    double cellWidth, cellHeight;

    Region(File dataFolder, String regionName)
        throws Exception
    {
      DataInput dataInput;
      byte [][] headers = new byte[2][32];

      try
      {
        for (int f = 0; f < 2; f++)
        {
          File file = new File(dataFolder, regionName + getFileSuffixes()[f]);
          files[f] = new RandomAccessFile(file, "r");
          inputs[f] = new LittleEndianDataInput(files[f]);
          // Both files hold a 32-byte header at byte 64.
          files[f].seek(64);
          files[f].readFully(headers[f]);
        }
        // Both files must describe the same grid geometry, since one offset is used for both.
        for (int i = 0; i < 32; i++)
        {
          if (headers[0][i] != headers[1][i])
          {
            throw new Exception("Inconsistent NADCON headers for " + regionName);
          }
        }
      }
      catch (Exception e)
      {
        // The file opened so far is closed before the failure is passed on.
        close();
        throw e;
      }
      dataInput = new LittleEndianDataInputStream(new ByteArrayInputStream(headers[0]));
      columns = dataInput.readInt();
      rows = dataInput.readInt();
      dataInput.skipBytes(4);
      extent.xmin = dataInput.readFloat();
      cellWidth = dataInput.readFloat();
      extent.ymin = dataInput.readFloat();
      cellHeight = dataInput.readFloat();
      // The extent spans columns - 1 cells. Example: 5 columns of 0.25 cover 1 degree.
      extent.xmax = extent.xmin + (columns - 1) * cellWidth;
      extent.ymax = extent.ymin + (rows - 1) * cellHeight;
      cellWidth = Math.abs(cellWidth);
      cellHeight = Math.abs(cellHeight);
    }

    void close() throws IOException
    {
      for (int f = 0; f < 2; f++)
      {
        if (files[f] != null)
        {
          files[f].close();
        }
      }
    }
  }

  static String [] getFileSuffixes()
  {
    return fileSuffixes;
  }
}
