package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.UnitUtil;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * Converts coordinates between two coordinate systems. When they share a reference system this is
 * a single affine transform; otherwise it goes through their geographic systems with an optional
 * datum shift.
 */
public class CoordTransform {
	
	private CoordSys sourceCoordSys;
	private CoordSys destCoordSys;
	private double[] coordinateBuffer;
	private boolean affineFlag;
	private boolean linearFlag;
	private boolean identityFlag;
	private AffineTransform affineTransform;
	private GeographicTransform geographicTransform;

	/**
	 * Constructs the CoordTransform for srcChild to destChild
	 * @param srcChild CoordSys from which to transform
	 * @param destChild Coordsys to which to transform
	 */
	public CoordTransform(CoordSys srcChild, CoordSys destChild) {
		this(srcChild, destChild, true);
	}
	
	/**
	 * Constructs the CoordTransform for srcChild to destChild
	 * @param srcChild CoordSys from which to transform
	 * @param destChild Coordsys to which to transform
	 * @param useNADCON if true use NADCON if possible
	 */
	public CoordTransform(CoordSys srcChild, CoordSys destChild, boolean useNADCON) {
		this.sourceCoordSys = srcChild;
		this.destCoordSys = destChild;
		coordinateBuffer = new double[8];
		
		AffineTransform unitTransform = null;		
		boolean compatibleEllipsoids = false;
		
		// Non-earth systems are always treated as compatible, so only a unit factor is needed.
		if (!(sourceCoordSys.isNonEarth() || destCoordSys.isNonEarth())) {
			compatibleEllipsoids = sourceCoordSys.getReferenceSystem().equivalent(destCoordSys.getReferenceSystem());
		} else {
			double unit = 0.;
			compatibleEllipsoids = true;
			if (sourceCoordSys.isNonEarth() || sourceCoordSys.isProjected()) {
				if (destCoordSys.isNonEarth() || destCoordSys.isProjected()) {
					// Gives one source unit in destination units; for example, degrees to radians
					// gives about 0.0174533. Mixed linear and angular pairs go through UnitUtil.
					unit = destCoordSys.getLinearUnit().convert(1, sourceCoordSys.getLinearUnit());
				} else {
					unit = UnitUtil.convert(1.0, sourceCoordSys.getLinearUnit(), destCoordSys.getAngularUnit());
				}
			} else {
				if (destCoordSys.isNonEarth() || destCoordSys.isProjected()) {
					unit = UnitUtil.convert(1, sourceCoordSys.getAngularUnit(), destCoordSys.getLinearUnit());
				} else {
					unit = destCoordSys.getAngularUnit().convert(1, sourceCoordSys.getAngularUnit());
				}
			}
			unitTransform = new AffineTransform(unit, 0.0, unit, 0.0);
		}
		
		if (compatibleEllipsoids) {
			affineFlag = true;
			AffineTransform srcTransform=sourceCoordSys.getAffineTransform();
			AffineTransform destTransform=destCoordSys.getAffineTransform();
			if (unitTransform != null) {
				destTransform = new AffineTransform(unitTransform,destTransform);
			}
			// Equivalent transforms map every point to itself, so the identity is used and
			// rectangles need only two points.
			if (srcTransform.equivalent(destTransform)) {
				affineTransform=AffineTransform.identity;
				identityFlag = true;
				linearFlag = true;
			} else {
				// If inversion throws, affineTransform stays null and transform() takes the
				// non-affine path with no geographic shift.
				try {
					affineTransform=new AffineTransform(srcTransform.createInverse(),destTransform);
					linearFlag = affineTransform.isLinear();
					identityFlag = affineTransform.isIdentity();
				} catch(Exception cex) {
				}
			}	
		} else {
			identityFlag = false;
			linearFlag = false;
			affineFlag = false;

			GeographicCoordinateSystem srcGcs;
			GeographicCoordinateSystem destGcs;
			srcGcs = sourceCoordSys.getGeographicCoordinateSystem();
			destGcs = destCoordSys.getGeographicCoordinateSystem();
			// Equal geographic systems need no datum shift, so geographicTransform stays null.
			if (!srcGcs.equivalent(destGcs)) {
				// The order of preference is NADCON, then RGF93, then Bursa-Wolfe. If the chosen
				// NADCON or RGF93 constructor throws, no shift is used and Bursa-Wolfe is not
				// tried.
				if (useNADCON && Nadcon.isInitialized()  && Nadcon.isSuitable(srcGcs, destGcs)) {
					try	{
						geographicTransform = new Nadcon(srcGcs, destGcs);
					} catch(Exception ex) {
					}
				} else if (Rgf93.isSuitable(srcGcs, destGcs))	{
					try	{
						geographicTransform = new Rgf93(srcGcs, destGcs);
					} catch(Exception ex) {
					}
				}
				else {
					geographicTransform = new BursaWolfe(srcGcs, destGcs);
				}
			}
		}
	}
	
	public boolean isAffine() { return affineFlag; }
	
	public boolean isLinear() { return linearFlag; }
	
	public boolean isIdentity() { return identityFlag; }
	
	/**
	 * Forward transform a point
	 * @param src	DoublePoint to transform
	 */
	public void forward(DoublePoint src) {
		transformPoint(src, src, true);
	}
	
	/**
	 * Forward transform a point
	 * @param src DoublePoint to transform
	 * @param dst resulting DoublePoint
	 */
	public void forward(DoublePoint src, DoublePoint dst) {
		transformPoint(src, dst, true);
	}
	
	/**
	 * Inverse transform a DoublePoint
	 * @param src DoublePoint to transform
	 */
	public void inverse(DoublePoint src) {
		transformPoint(src, src, false);
	}
	
	/**
	 * Inverse transform a DoublePoint
	 * @param src DoublePoint to transform
	 * @param dst resulting DoublePoint
	 */
	public void inverse(DoublePoint src, DoublePoint dst) {
		transformPoint(src, dst, false);
	}
	
	/**
	 * Synchronized because the shared coordinateBuffer is reused across calls.
	 */
	private synchronized void transformPoint(DoublePoint src, DoublePoint dst, boolean forward) {
		src.get(coordinateBuffer);
		transform(coordinateBuffer, 0, coordinateBuffer, 0, 1, forward);
		dst.set(coordinateBuffer);
	}
	
	/**
	 * Forward transform a rectangle
	 * @param src DoubleRect to transform
	 */
	public void forward(DoubleRect src) {
		transformRect(src, src, true);
	}
	
	/**
	 * Forward transform a rectangle
	 * @param src DoubleRect to transform
	 * @param dst resulting DoubleRect
	 */
	public void forward(DoubleRect src, DoubleRect dst) {
		transformRect(src, dst, true);
	}
	
	/**
	 * Inverse transform a rectangle
	 * @param src DoubleRect to transform
	 */
	public void inverse(DoubleRect src) {
		transformRect(src, src, false);
	}
	
	/**
	 * Inverse transform a rectangle
	 * @param src DoubleRect to transform
	 * @param dst resulting DoubleRect
	 */
	public void inverse(DoubleRect src, DoubleRect dst) {
		transformRect(src, dst, false);
	}
		
	private synchronized void transformRect(DoubleRect src, DoubleRect dst, boolean forward) {
		int numPoints;
		// A linear map needs two points from the rectangle and an affine one needs four. Any other
		// transform samples 400 points.
		if (linearFlag) {
			numPoints = 2;
			src.get(coordinateBuffer, numPoints);
		} else {
			if (affineFlag) {
				numPoints = 4;
				src.get(coordinateBuffer, numPoints);
			} else {
				numPoints = 400;
				// Makes room for 400 samples plus two poles, (400 + 2) * 2 = 804 doubles. The
				// larger buffer is kept for later calls.
				if (coordinateBuffer.length < (numPoints + 2) * 2)
					coordinateBuffer = new double[(numPoints + 2) * 2];
				src.get(coordinateBuffer, numPoints);
				CoordSys cs = forward ?
					sourceCoordSys : destCoordSys;

				// add each pole that falls inside the rectangle
				for (int i = 0; i < 2; i++) {
					// Uses the current count, so an added pole is kept and the next one is written
					// after it. A rejected pole's slot is overwritten.
					int loc = numPoints * 2;
					coordinateBuffer[loc] = 0.0;
					coordinateBuffer[loc + 1] = i == 0 ?
						90 : -90;
					AngularUnit deg = AngularUnit.degree;
					// The pole is given in degrees, converted to the geographic unit, and then
					// passed through cs.a in place before the containment test.
					cs.getGeographicCoordinateSystem().getAngularUnit().convert(coordinateBuffer, loc, 1, deg);
					cs.a(coordinateBuffer, loc, coordinateBuffer, loc, 1);
					if (src.contains(coordinateBuffer[loc], coordinateBuffer[loc + 1]))
						numPoints += 1;
				}
			}
		}

		transform(coordinateBuffer, 0, coordinateBuffer, 0, numPoints, forward);
		dst.set(coordinateBuffer, numPoints);
	}
	
	/**
	 * Forward transform points
	 * @param src array of points to transform
	 * @param numPoints the number of points to transform
	 */
	public void forward(double[] src, int numPoints) {
		transform(src, 0, src, 0, numPoints, true);
	}
	
	/**
	 * Forward transform points
	 * @param src array of points to transform
	 * @param numPoints the number of points to transform
	 */
	public void forward(double[] src, int srcStart, int numPoints) {
		transform(src, srcStart, src, srcStart, numPoints, true);
	}
	
	/**
	 * Forward transform points
	 * @param src array of points to transform
	 * @param dst resulting array of transformed points
	 * @param numPoints the number of points to transform
	 */
	public void forward(double[] src, double[] dst, int numPoints) {
		transform(src, 0, dst, 0, numPoints, true);
	}
	
	/**
	 * Forward transform points
	 * @param src array of points to transform
	 * @param dst resulting array of transformed points
	 * @param numPoints the number of points to transform
	 */
	public void forward(double[] src, int srcStart, double[] dst, int dstStart, int numPoints) {
		transform(src, srcStart, dst, dstStart, numPoints, true);
	}
	
	/**
	 * Inverse transform points
	 * @param src array of points to transform
	 * @param numPoints the number of points to transform
	 */
	public void inverse(double[] src, int numPoints) {
		transform(src, 0, src, 0, numPoints, false);
	}
	
	/**
	 * Inverse transform points
	 * @param src array of points to transform
	 * @param numPoints the number of points to transform
	 */
	public void inverse(double[] src, int srcStart, int numPoints) {
		transform(src, srcStart, src, srcStart, numPoints, false);
	}
	
	/**
	 * Inverse transform points
	 * @param src array of points to transform
	 * @param dst resulting array of transformed points
	 * @param numPoints the number of points to transform
	 */
	public void inverse(double[] src, double[] dst, int numPoints) {
		transform(src, 0, dst, 0, numPoints, false);
	}
	
	/**
	 * Inverse transform points
	 * @param src array of points to transform
	 * @param dst resulting array of transformed points
	 * @param numPoints the number of points to transform
	 */
	public void inverse(double[] src, int srcStart, double[] dst, int dstStart, int numPoints) {
		transform(src, srcStart, dst, dstStart, numPoints, false);
	}
	
	/**
	 * Transforms src[srcStart] to dst[dstStart].
	 * @param src array of points to transform
	 * @param dst resulting array of transformed points
	 * @param numPoints the number of points to transform
	 * @param forward if true forward transform, inverse otherwise
	 */
	public void transform(double[] src, int srcStart, double[] dst, int dstStart, int numPoints, boolean forward) {
		// Exceptions from the affine transform are discarded, and the caller gets no error.
		if (affineTransform != null) {
			try	{
				affineTransform.transform(src, srcStart, dst, dstStart, numPoints, forward);
			} catch(Exception ex)	{
			}
		} else {
			// For the inverse, the two systems swap roles.
			CoordSys sysA = forward ?
				sourceCoordSys : destCoordSys;
				
			CoordSys sysB = forward ?
				destCoordSys : sourceCoordSys;
				
			// src is only read by this step; the following steps work in place on dst, so src and
			// dst may be the same array.
			sysA.b(src, srcStart, dst, dstStart, numPoints);
			if (geographicTransform != null)
				geographicTransform.transform(dst, dstStart, dst, dstStart, numPoints, forward);
				
			sysB.a(dst, dstStart, dst, dstStart, numPoints);
		}
	}
	
	
	/**
	 * Returns the destination coordsys
	 */
	public CoordSys getDestCoordSys() {
		return destCoordSys;
	}
	
	/**
	 * Returns the source coordsys
	 */
	public CoordSys getSrcCoordSys() {
		return sourceCoordSys;
	}

	
}
