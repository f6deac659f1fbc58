/*
 * Shifts geographic coordinates between two geographic coordinate systems whose datums differ by a
 * translation, rotation and scale. It reads interleaved longitude/latitude pairs from one array
 * and writes pairs to another. The constructor precomputes one Constants set for each direction,
 * with source and target swapped, so forward and inverse only pick a direction and call transform.
 * transform applies closed-form latitude and longitude corrections in radians, while
 * transformIterative uses radii of curvature or a round trip through geocentric X, Y, Z. Prime
 * meridian offsets are added on input and removed on output.
 */
package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.MathUtil;

public class BursaWolfe extends GeographicTransform {

	/**
	 * Built once in the constructor and only read afterwards; inverseConstants runs the same
	 * computation with the systems swapped, so the inverse direction needs no sign handling of its
	 * own.
	 */
	private Constants forwardConstants, inverseConstants;

	public BursaWolfe(GeographicCoordinateSystem srcChild, GeographicCoordinateSystem destChild) {
		super("Bursa-Wolfe", srcChild, destChild);
		forwardConstants = new Constants(srcChild, destChild);
		inverseConstants = new Constants(destChild, srcChild);
	}

	public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int numPoints) {
		transform(src, srcOffset, dst, dstOffset, numPoints, true);
	}

	public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int numPoints) {
		transform(src, srcOffset, dst, dstOffset, numPoints, false);
	}

	/**
	 * Reads numPoints pairs from srcOffset, each longitude then latitude in the source angular
	 * unit, and writes as many pairs from dstOffset in the target unit. Each array must hold 2 *
	 * numPoints values past its offset. The offsets are local copies, so the caller's indices are
	 * unchanged.
	 */
	public void transform(double[] src, int srcOffset, double[] dst, int dstOffset, int numPoints, boolean forward) {
		AngularUnit r = AngularUnit.radian;
		Constants constants = forward ? forwardConstants : inverseConstants;
		AngularUnit srcAU = constants.sourceAngularUnit;
		AngularUnit dest = constants.targetAngularUnit;
		double slongdiff = constants.sourceLongitudeOffset;
		double dlongdiff = constants.targetLongitudeOffset;
		double a1 = constants.sourceSemiMajorAxis;
		double esq1 = constants.sourceEccentricitySquared * constants.scaleDifference;
		double dx = constants.shiftX;
		double dy = constants.shiftY;
		double dz = constants.shiftZ;
		double da = constants.rotationY;
		double db = constants.rotationX;
		double dc = constants.rotationZ;
		double f2 = constants.flatteningCorrection;
		// True only when all rotations and the scale difference are exactly zero, which selects
		// the cheaper first-order formulas.
		boolean simple = constants.isTranslationOnly;

		for (int i = 0; i < numPoints; ++i) {

			// Longitude moves onto the Greenwich reference by adding the source prime meridian
			// offset in radians; latitude passes through convertClip with bounds -89.9 and 89.9
			// before use.
			double lng0 = r.convert(src[srcOffset++], srcAU) + slongdiff;
			double phi0 = r.convertClip(src[srcOffset++], srcAU, -89.9, 89.9);
			double sphi0 = Math.sin(phi0);
			double cphi0 = Math.cos(phi0);
			double slng0 = Math.sin(lng0);
			double clng0 = Math.cos(lng0);
			double deltaLat, deltaLng;
			if (simple) { //first-order
				// Shift in metres projected onto the local north direction, then divided by the
				// semi-major axis to give radians. Example: dz = 100 at the equator (sphi0 = 0,
				// cphi0 = 1) with a1 = 6378137 gives deltaLat = 100 / 6378137, about 1.568e-5 rad.
				deltaLat = ((-dx * sphi0 * clng0) - (dy * sphi0 * slng0) + (dz * cphi0)) / a1;
				// Dividing by a1 * cphi0 turns an east distance into a longitude change, so the
				// same shift moves longitude more as latitude rises.
				deltaLng = ((-dx * slng0) + (dy * clng0)) / (a1 * cphi0);
			} else { //all-order
				// Rotation and scale terms are multiplied by a1 so they are in metres like the
				// shifts before the shared division by a1.
				deltaLat = ((-dx * sphi0 * clng0) - (dy * sphi0 * slng0) + (dz * cphi0) + ((da * clng0 - db * slng0 - esq1 * sphi0 * cphi0) * a1)) / a1;
				deltaLng = ((-dx * slng0) + (dy * clng0) + ((-dc * cphi0 + da * sphi0 * slng0 + db * sphi0 * clng0) * a1)) / (a1 * cphi0);
			}
			dst[dstOffset++] = dest.convertClipX(lng0 + deltaLng - dlongdiff, r);
			// f2 is built from the ellipsoid size and flattening differences, so this extra term
			// is zero when both ellipsoids match.
			dst[dstOffset++] = dest.convertClipY(phi0 + deltaLat + sphi0 * cphi0 * f2, r);
		}
	}
	
	/**
	 * Iterative variant of the transform. Longitudes at or beyond +/-179 degrees
	 * keep their side of the antimeridian in the result.
	 */
	void transformIterative(double[] src, int srcOffset, double[] dst, int dstOffset, int numPoints, boolean forward) {
		AngularUnit r = AngularUnit.radian;
		Constants constants = forward ? forwardConstants : inverseConstants;
		AngularUnit srcAU = constants.sourceAngularUnit;
		AngularUnit dest = constants.targetAngularUnit;
		double slongdiff = constants.sourceLongitudeOffset;
		double dlongdiff = constants.targetLongitudeOffset;
		double a1 = constants.sourceSemiMajorAxis;
		double esq1 = constants.sourceEccentricitySquared * constants.scaleDifference;
		double dx = constants.shiftX;
		double dy = constants.shiftY;
		double dz = constants.shiftZ;
		double da = constants.rotationY;
		double db = constants.rotationX;
		double dc = constants.rotationZ;
		double f2 = constants.flatteningCorrection;
		boolean simple = constants.isTranslationOnly;
		
		//iterative only.
		double a2 = constants.targetSemiMajorAxis;
		double esq2 = constants.targetEccentricitySquared;
		double dx2Inv = constants.geocentricShiftX;
		double dy2Inv = constants.geocentricShiftY;
		double dz2Inv = constants.geocentricShiftZ;
		double da2Inv = constants.geocentricRotationX;
		double db2Inv = constants.geocentricRotationY;
		double dc2Inv = constants.geocentricRotationZ;		
		double daProj = constants.semiMajorAxisDifference;
		double dfProj = constants.flatteningDifference;
		double b1 = a1 * (1.0 - constants.sourceFlattening);
		double esq0 = constants.sourceEccentricitySquared;
		double dsProj = constants.scaleDifference;
		
		AngularUnit d = AngularUnit.degree;

		for (int i = 0; i < numPoints; ++i) {
			// Flags come from the raw source longitude converted to degrees, before any prime
			// meridian offset is added.
			boolean is180 = false;
			boolean isM180 = false;
			if (d.convert(src[srcOffset], srcAU) >= 179.0)
				is180 = true;
			else if (d.convert(src[srcOffset], srcAU) <= -179.0)
				isM180 = true;
			
			double lng0 = r.convert(src[srcOffset++], srcAU) + slongdiff;
			double phi0 = r.convertClip(src[srcOffset++], srcAU, -89.9, 89.9);
			double sphi0 = Math.sin(phi0);
			double cphi0 = Math.cos(phi0);
			double slng0 = Math.sin(lng0);
			double clng0 = Math.cos(lng0);				

			double deltaLat, deltaLng;
			double lngDeg, latDeg;

			if (simple) { //first-order
				// vterm is sqrt(1 - e^2 sin^2 phi). nu2 is the prime vertical radius and rhoP the
				// meridian radius, and they replace a1 as divisors so the shift follows the
				// ellipsoid's local curvature.
				double vterm = Math.sqrt(1.0 - esq0 * sphi0 * sphi0);
				double nu2 = a1 / vterm;
				double rhoP = a1 * (1.0 - esq0) / (vterm * vterm * vterm);
				deltaLat = ((-dx * sphi0 * clng0) - (dy * sphi0 * slng0) + (dz * cphi0) + 
						(daProj * (nu2 * esq0 * sphi0 * cphi0) / a1) + (dfProj * ((rhoP * a1 / b1) + (nu2 * b1 / a1)) * sphi0 * cphi0)) / rhoP;
				deltaLng = ((-dx * slng0) + (dy * clng0)) / (nu2 * cphi0);
				dst[dstOffset++] = dest.convertClipX(lng0 + deltaLng - dlongdiff, r);
				dst[dstOffset++] = dest.convertClipY(phi0 + deltaLat, r);
			} else { //all-order
				// Geocentric X, Y, Z on the source ellipsoid at zero height; z uses rho1 * (1 -
				// e^2) because the polar axis is shorter.
				double rho1 = a1 / Math.sqrt(1.0 - esq0 * sphi0 * sphi0);
				double x0 = (rho1 + 0.0) * cphi0 * clng0;
				double y0 = (rho1 + 0.0) * cphi0 * slng0;
				double z0 = (rho1 * (1.0 - esq0) + 0.0) * sphi0;
			
				// Small-angle rotation plus shift and scale in geocentric space; the rotations are
				// radians and dsProj is a plain factor, both prepared in Constants.
				double x1 = x0 + dx2Inv + dsProj * x0 + dc2Inv * y0 - db2Inv * z0;
				double y1 = y0 + dy2Inv + dsProj * y0 - dc2Inv * x0 + da2Inv * z0;
				double z1 = z0 + dz2Inv + dsProj * z0 + db2Inv * x0 - da2Inv * y0;
				double phi1 = phi0;
				// Fixed-point iteration for target latitude, starting from the source latitude.
				// Each pass recomputes the target radius at the current estimate and re-solves
				// atan2. It stops when the change is below 1e-9 rad or after 10 passes, keeping
				// the last estimate.
				for (int iter_cnt = 0; iter_cnt < 10; ++iter_cnt) {
					double sphiN = Math.sin(phi1);
					double rhoN = a2 / Math.sqrt(1.0 - esq2 * sphiN * sphiN);
					double zAdjusted = z1 + esq2 * rhoN * sphiN;
					double phiN = Math.atan2(zAdjusted, Math.sqrt(x1 * x1 + y1 * y1));
					if (Math.abs(phi1 - phiN) < (1.0e-9)) {
						phi1 = phiN;
						break;
					}
					phi1 = phiN;
				}
				// Longitude needs no iteration: atan2 gives -pi to pi, and subtracting the target
				// prime meridian can move it past that range.
				double lng1 = Math.atan2(y1, x1) - dlongdiff;
			
				lngDeg = d.convert(lng1, r);
				latDeg = d.convert(phi1, r);
				
				// Keeps each input on its side, so a result of -179.9999 for eastern input becomes
				// 180.0001, and 179.9999 for western input becomes -180.0001.
				if (lngDeg < 0.0 && is180)
					lngDeg += 360.0;
				if (lngDeg > 0.0 && isM180)
					lngDeg -= 360.0;
				
				// Converted from degrees rather than radians because the antimeridian adjustment
				// works in degrees.
				dst[dstOffset++] = dest.convertClipX(lngDeg, d);
				dst[dstOffset++] = dest.convertClipY(latDeg, d);			
			}
		}
	}
	
	/**
	 * Per-direction parameters: source-minus-target datum shifts, rotations and scale, plus
	 * ellipsoid sizes in metres and their differences.
	 */
	private static class Constants {
		AngularUnit sourceAngularUnit, targetAngularUnit;
		double sourceLongitudeOffset, targetLongitudeOffset;
		double sourceSemiMajorAxis, sourceEccentricitySquared, semiMajorAxisDifference, flatteningDifference; //ellipsoids
		double shiftX, shiftY, shiftZ, rotationX, rotationY, rotationZ, scaleDifference; //datums.
		double flatteningCorrection;
		boolean isTranslationOnly;
		
		double targetSemiMajorAxis, targetEccentricitySquared; //ellipsoids
		double sourceFlattening; //for iterative only
		double geocentricShiftX, geocentricShiftY, geocentricShiftZ;
		double geocentricRotationX, geocentricRotationY, geocentricRotationZ;

		Constants(GeographicCoordinateSystem srcChild, GeographicCoordinateSystem destChild) {
			sourceAngularUnit = srcChild.getAngularUnit();
			targetAngularUnit = destChild.getAngularUnit();
			sourceLongitudeOffset = AngularUnit.radian.convert(srcChild.getPrimeMeridian().getLongitude(), srcChild.getPrimeMeridian().getAngularUnit());
			targetLongitudeOffset = AngularUnit.radian.convert(destChild.getPrimeMeridian().getLongitude(), destChild.getPrimeMeridian().getAngularUnit());
			HorizontalDatum dh = srcChild.getHorizontalDatum();
			HorizontalDatum dh2 = destChild.getHorizontalDatum();
			Ellipsoid eh = dh.getEllipsoid();
			Ellipsoid eh2 = dh2.getEllipsoid();
			sourceSemiMajorAxis = LinearUnit.meter.convert(eh.a(), eh.getAxisUnit());
			sourceEccentricitySquared = eh.e2();
			semiMajorAxisDifference = LinearUnit.meter.convert(eh2.a(), eh2.getAxisUnit()) - sourceSemiMajorAxis;
			flatteningDifference = eh2.f() - eh.f();
			// Signs are source minus target, so the set built with swapped arguments has every
			// shift, rotation, scale and ellipsoid difference negated.
			shiftX = dh.getShiftX() - dh2.getShiftX();
			shiftY = dh.getShiftY() - dh2.getShiftY();
			shiftZ = dh.getShiftZ() - dh2.getShiftZ();
			// Dividing by 3600 treats rotations as arc-seconds; 1 arc-second becomes about
			// 4.848e-6 rad.
			rotationX = MathUtil.degreesToRadians((dh.getRotateX() - dh2.getRotateX()) / 3600.0);
			rotationY = MathUtil.degreesToRadians((dh.getRotateY() - dh2.getRotateY()) / 3600.0);
			rotationZ = MathUtil.degreesToRadians((dh.getRotateZ() - dh2.getRotateZ()) / 3600.0);
			// Scale is taken in parts per million: a difference of 2.5 gives 2.5e-6.
			scaleDifference = (dh.getScaleAdjust() - dh2.getScaleAdjust()) * 1.0e-6;
			// Exact zero comparison: any nonzero rotation or scale, however tiny, selects the
			// all-order formulas.
			isTranslationOnly = (rotationX == 0.0 && rotationY == 0.0 && rotationZ == 0.0 && scaleDifference == 0.0);
			// Example: equal semi-major axes and equal flattening make this 0, so transform adds
			// no latitude term from it.
			flatteningCorrection = sourceEccentricitySquared * semiMajorAxisDifference / sourceSemiMajorAxis + 2.0 * flatteningDifference;
			
			targetSemiMajorAxis = LinearUnit.meter.convert(eh2.a(), eh2.getAxisUnit());
			targetEccentricitySquared = eh2.e2();
			sourceFlattening = eh.f();
			// Same values as shiftX through rotationZ; the all-order branch of transformIterative
			// reads these copies.
			geocentricShiftX = dh.getShiftX() - dh2.getShiftX();
			geocentricShiftY = dh.getShiftY() - dh2.getShiftY();
			geocentricShiftZ = dh.getShiftZ() - dh2.getShiftZ();
			geocentricRotationX = MathUtil.degreesToRadians((dh.getRotateX() - dh2.getRotateX()) / 3600.0);
			geocentricRotationY = MathUtil.degreesToRadians((dh.getRotateY() - dh2.getRotateY()) / 3600.0);
			geocentricRotationZ = MathUtil.degreesToRadians((dh.getRotateZ() - dh2.getRotateZ()) / 3600.0);
		}
	}

}
