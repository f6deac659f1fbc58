package com.zalberio.coordsys;

import com.zalberio.coordsys.rgf93.DatumRecord;
import com.zalberio.coordsys.rgf93.Rgf93File;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntRect;

import java.io.InputStream;

/**
 * <code>Rgf93</code> performs geographic transformations between NTF and
 * RGF93 coordinate systems using a transformation grid.
 * If the grid is not present, or the position is not inside the grid's bounds, 
 * this class will use a fallback datum-based transformation (defined by the 
 * superclass) instead. 
 *
 */
public class Rgf93 extends BursaWolfe
{
	/**
	 * Method to test for the presence of a transformation grid.
	 *
	 * @return <code>true</code> if a grid is loaded.
	 */
	public static final boolean isInitialized()
	{
		// Null when the static load failed.
		return shiftGrid != null;
	}

	/**
	 * Method to test for the suitability of the transformation.
	 * Supports only transformations between the following geographic coordinate systems:
	 * <ul>
	 * <li> NTF
	 * <li> RGF93
	 * </ul>
	 *
	 * @param sourceGcs GeographicCoordinateSystem of the source coordinates.
	 * @param targetGcs GeographicCoordinateSystem of the target coordinates.
	 * @return <code>true</code> if the requested transformation is suitable.
	 */
	public static final boolean isSuitable(GeographicCoordinateSystem sourceGcs, GeographicCoordinateSystem targetGcs)
	{
		return ((HorizontalDatum.isNtf(sourceGcs) && HorizontalDatum.isRgf93(targetGcs)) ||
			(HorizontalDatum.isRgf93(sourceGcs) && HorizontalDatum.isNtf(targetGcs)));
	}

	/**
	 * <pre>
	 * Creates the Rgf93 object.
	 *
	 * Rgf93.isSuitable(sourceGcs, targetGcs) should be called
	 * first to see if the transform should be applied.
	 *
	 * Rgf93.isInitialized() should be called first as well.
	 * </pre>
	 *
	 * @param sourceGcs the "from" GeographicCoordinateSystem
	 * @param targetGcs the "to" GeographicCoordinateSystem
	 *
	 * @see #isInitialized()
	 * @see #isSuitable(GeographicCoordinateSystem, GeographicCoordinateSystem)
	 */
	public Rgf93(GeographicCoordinateSystem sourceGcs, GeographicCoordinateSystem targetGcs)
	{
		super(sourceGcs, targetGcs);

		// The constructor does not check suitability. If neither branch matches, ntfGcs and rgfGcs
		// stay null.
		if (HorizontalDatum.isNtf(sourceGcs) && HorizontalDatum.isRgf93(targetGcs))  // are NTF => RGF93?
		{
			ntfGcs = sourceGcs;
			rgfGcs = targetGcs;
		}
		else if (HorizontalDatum.isNtf(targetGcs) && HorizontalDatum.isRgf93(sourceGcs))  // are RGF93 => NTF?
		{
			ntfGcs = targetGcs;
			rgfGcs = sourceGcs;
		}
	}

	/**
	 * Transforms the points in the src array to the points in the dst array 
	 * using the specified transformation direction.  If the source GCS is NTF and the direction
	 * is forwards, or if the target GCS is NTF and the direction is reverse,
	 * inverse transformations are performed with a Bursa-Wolfe fallback transform 
	 * (using the method <code>transformIterative</code>).
	 * If the source GCS is RGF and the direction is forwards, or if the target GCS is
	 * RGF and the direction is reverse, a Grid or Bursa-Wolfe fallback transform will
	 * be used. 
	 *
	 * @param src a double array containing the source points
	 *        where every even numbered value and the next odd value are
	 *        considered an X,Y pair
	 * @param irc the starting read index within the src array
	 * @param dst the destination double array
	 * @param iwc the starting write index within the dst array
	 * @param count the number of points to transform
	 * @param srcToTarget the direction to use for the transformation
	 */
	public void transform(double [] src, int irc, double [] dst, int iwc, int count, boolean srcToTarget)
	{
		// The grid is indexed by RGF93 coordinates, so NTF to RGF93 has to be solved by inverting
		// shiftWithGrid.
		if ((HorizontalDatum.isNtf(getSourceGCS()) && srcToTarget) || (HorizontalDatum.isNtf(getTargetGCS()) && !srcToTarget))
		{
			// src is NTF or target is NTF and we want the inverse
			for (int i = 0, pairs = count * 2; i < pairs; i += 2, irc += 2, iwc += 2)
			{
				// Falls back to Bursa-Wolfe one pair at a time.
				if(!inverseWithGrid(src, irc, dst, iwc))
					super.transform(src, irc, dst, iwc, 1, srcToTarget);
			}
		}
		else
		{
			// src is RGF or target is RGF and we want the inverse

			for (int i = 0, pairs = count * 2; i < pairs; i += 2, irc += 2, iwc += 2)
			{
				if(!shiftWithGrid(src, irc, dst, iwc))
					super.transform(src, irc, dst, iwc, 1, srcToTarget);
			}
		}
	}

	/**
	 * Writes to <code>dst</code> the grid transformation coordinates for
	 * the pair of values found at <code>src[irc]</code> and <code>src[irc+1]</code>
	 * if they are within the bounds of the internal grid transformation.
	 *
	 * @param src a double coordinate array.
	 * @param irc the starting read index witin the <code>src</code> array.
	 * @param dst the destination double array.
	 * @param iwc the starting write index within the <code>dst</code> array.
	 *
	 * @return <code>true</code> if the values </code>src[irc]</code> and
	 * <code>src[irc+1]</code> are within the bounds of the internal grid
	 * transformation file, or <code>false</code> if they are not.
	 */
	private boolean shiftWithGrid(double [] src, int irc, double [] dst, int iwc)
	{
		boolean success = false;

		IntRect irect = new IntRect();

		DoublePoint point = new DoublePoint(src[irc],  src[irc + 1]);

		boolean inside = computeGridCell(point,  irect);

		if(inside == true)
		{
			DatumRecord southWest = getRecord(irect.xmin, irect.ymin);
			DatumRecord northWest = getRecord(irect.xmin, irect.ymax);
			DatumRecord southEast = getRecord(irect.xmax, irect.ymin);
			DatumRecord northEast = getRecord(irect.xmax, irect.ymax);

			// A missing corner record sends the point to the fallback.
			inside = (southWest != null && northWest != null && southEast != null && northEast != null);

				if(inside == true)
				{
					DoubleRect rect = shiftGrid.getBounds();

					double stepLongitude = shiftGrid.getHeader().getStepLongitude();
					double stepLatitude  = shiftGrid.getHeader().getStepLatitude();

					// Offset of the point from the south-west node of its cell.
					double offsetX = point.x - (rect.xmin + irect.xmin * stepLongitude);
					double offsetY = point.y - (rect.ymin + irect.ymin * stepLatitude);

					// t and u lie in [0,1]. Example: step 0.1, offsetX 0.03 gives t = 0.3, so the
					// west nodes weigh 0.7 and the east nodes 0.3.
					double t = offsetX / stepLongitude;
					double u = offsetY / stepLatitude;

					// do interpolation
					double tx = ((1 - t) * (1 - u)) * southWest.getTx() +
							((1 - t) * u) * northWest.getTx() +
							(t * (1 - u)) * southEast.getTx() +
							(t * u) * northEast.getTx();

					double ty = ((1 - t) * (1 - u)) * southWest.getTy() +
							((1 - t) * u) * northWest.getTy() +
							(t * (1 - u)) * southEast.getTy() +
							(t * u) * northEast.getTy();

					double tz = ((1 - t) * (1 - u)) * southWest.getTz() +
							((1 - t) * u) * northWest.getTz() +
							(t * (1 - u)) * southEast.getTz() +
							(t * u) * northEast.getTz();

					// Builds a datum from the interpolated translations; the four remaining
					// parameters are zero.
					HorizontalDatum datum19 = new HorizontalDatum(new Ellipsoid(30), tx, ty, tz,
						0.0, 0.0, 0.0, 0.0);

					GeographicCoordinateSystem pseudoGcs = new GeographicCoordinateSystem(datum19, getNtfGCS().getAngularUnit(), getNtfGCS().getPrimeMeridian());
					BursaWolfe bwTransform = new BursaWolfe(getRgfGCS(), pseudoGcs);

					// Converts the RGF93 point into the interpolated NTF datum.
					bwTransform.transformIterative(src, irc, dst, iwc, 1, true);
					success = true;
				}
		}
		return success;
	}
	
	/**
	 * Inverse transform the src into the dst using the grid transformation first.  If the
	 * transformation point falls within the grid, the inverse will be acceptably exact.  If
	 * the point falls outside of the grid, the transformIterative will be used to compute the
	 * approximate inverse transformation.
	 * @param src the double array containing the (R)GF93 points to transform
	 * @param irc the read index within the src array
	 * @param dst the double array in which to write the NTF coordinates
	 * @param iwc the write index within the dst array
	 * @return <b>true</b> if successful.
	 */
	private boolean inverseWithGrid(double [] src, int irc, double [] dst, int iwc)
	{
		boolean converged = false;
		
		double srcX = src[irc];
		double srcY = src[irc + 1];
		
		// Entry values of dst, restored if the grid cannot be used.
		double entryX = dst[iwc];
		double entryY = dst[iwc + 1];
		
		double [] shifted = new double[2];
		
		// Seeds the iteration with the Bursa-Wolfe result. The direction flag is true when the
		// source is NTF.
		super.transformIterative(src, irc, dst, iwc, 1, HorizontalDatum.isNtf(getSourceGCS()));
		
		// Same scheme as the NADCON inverse: at most 10 rounds with a 1e-9 degree tolerance.
		// Non-convergence returns false and the caller redoes the pair with the fallback.
		for (int i = 0; !converged && i < 10; i++)
		{
			converged = true;
			if (shiftWithGrid(dst, iwc, shifted, 0))
			{
				double dx = srcX - shifted[0];
				double dy = srcY - shifted[1];

				if (Math.abs(dx) > 1E-09)
				{
					dst[iwc] += dx;
					converged = false;
				}
				if (Math.abs(dy) > 1E-09)
				{
					dst[iwc + 1] += dy;
					converged = false;
				}
			}
			else  // unable to locate region
			{
				dst[iwc] = entryX;
				dst[iwc + 1] = entryY;
				return false;
			}
		}
		return converged;
	}

	/**
	 * Private method determines if location is in range of the <code>Rgf93</code>
	 * grid transformation.
	 *
	 * @param point a <code>DoublePoint</code> containing a coordinate expressed
	 *        as a Longitude/Latitude pair of values in decimal degrees.
	 * @return <code>true</code> if the specified point is inside the shiftGrid
	 *         range, or <code>false</code> if it is not.
	 */
	private boolean isInsideGrid(DoublePoint point)
	{
		return shiftGrid.getBounds().contains(point);
	}

	/**
	 * Private method computes the rectangle in the grid transformation file which
	 * contains the specified point.
	 *
	 * @param point a DoublePoint containing the Longitude, Latitude pair if interest.
	 * @param rect an IntRect which will contain minimum and maximum indices within
	 *        the grid transformation which wrap the specified location.
	 * @return <code>true</code> if the specified location was inside the file boundaries.
	 */
	private boolean computeGridCell(DoublePoint point, IntRect rect)
	{
		boolean result = false;

		if(isInsideGrid(point) == true)
		{
			DoubleRect rs = shiftGrid.getBounds();  // Point is inside the grid's bounds
			double stepLongi = shiftGrid.getHeader().getStepLongitude();
			double stepLati  = shiftGrid.getHeader().getStepLatitude();

			// Truncation gives the cell's lower node. Example: xmin -5.5, step 0.1, x -5.27 gives
			// 2.
			rect.xmin = (int)((point.x - rs.xmin) / stepLongi);
			rect.ymin = (int)((point.y - rs.ymin) / stepLati);

			// On the grid's edge the cell collapses to a single column or row.
			if(point.x == rs.xmin || point.x == rs.xmax)
				rect.xmax = rect.xmin;
			else
				rect.xmax = rect.xmin + 1;

			if (point.y == rs.ymin || point.y == rs.ymax)
				rect.ymax = rect.ymin;
			else
				rect.ymax = rect.ymin + 1;

			result = true;
		}
		return result;
	}

	/**
	 * Private method computes the index of the grid record at the given
	 * grid column and row.
	 *
	 * @param x an int containing the longitudinal index within the grid.
	 * @param y an int containing the latitudinal index within the grid.
	 * @return the record index, or -1 if the indices are outside the grid.
	 */
	private int recordIndex(int x, int y)
	{
		DoubleRect rs = shiftGrid.getBounds();

		double stepLongi = shiftGrid.getHeader().getStepLongitude();
		double stepLati  = shiftGrid.getHeader().getStepLatitude();

		// Number of cells across; there are windowsPerRow + 1 nodes.
		int windowsPerRow = (int)((rs.xmax - rs.xmin) / stepLongi);
		int windowsPerCol = (int)((rs.ymax - rs.ymin) / stepLati);
		int index = -1;

		// Is the requested record within scope of the file?
		if(x >= 0 && x <= windowsPerRow && y >= 0 && y <= windowsPerCol)
		{
			// Records run column by column, with latitude varying fastest. Example: windowsPerCol
			// 3, x 2, y 1 gives 4 * 2 + 1 = 9.
			index = (windowsPerCol + 1) * (x) + (y);
		}
		return index;
	}

	/**
	 * Private method returns a reference to the grid tuple at the given coordinates.
	 *
	 * @param x an int containing the longitudinal index relative to the lower left
	 *        corner of the grid transformation file.
	 * @param y an int containing the latitudinal index relative to the lower left
	 *        corner of the grid transformation file.
	 * @return a <code>DatumRecord</code> containing the <code>Tx, Ty, Tz</code>
	 *         displacement found at the specified location in the grid. If the point
	 *         is out of range or otherwise not contained in the grid
	 *         transformation, this method will return null.
	 */
	private DatumRecord getRecord(int x, int y)
	{
		DatumRecord record = null;
		int index = recordIndex(x, y);
		if(index >= 0)
		{
			record = shiftGrid.getRecord(index);
		}
		return record;
	}

	public GeographicCoordinateSystem getNtfGCS()
	{
		return ntfGcs;
	}
	
	public GeographicCoordinateSystem getRgfGCS()
	{
		return rgfGcs;
	}

	// Transformation grid shared by all instances; null if it could not be loaded.
	private static Rgf93File shiftGrid = null;
	private GeographicCoordinateSystem ntfGcs = null;
	private GeographicCoordinateSystem rgfGcs = null;

    static 
	{
	    // Looked up from the classpath root.
	    InputStream in = Rgf93.class.getResourceAsStream("/gr3df97a.bin");
		try
		{
			shiftGrid = Rgf93File.load(in);
		}
		catch (Exception e)
		{
			// a failed load leaves the grid null; a failure to close is reported with the load failure
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e2)
			{
				throw new RuntimeException(e);
			}
		}
		finally 
		{
		    try 
		    {
			in.close(); // don't need it anymore so close it.
		    }
		    catch (Exception e2) {} // ignore it.
		}
	}


}
