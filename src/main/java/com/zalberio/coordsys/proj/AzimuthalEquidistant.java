package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.MathUtil;

/**
* @see MIProProjection
*/
public class AzimuthalEquidistant extends MIProProjection {
    /**
     * azimuth is held in m_AngularUnit. initParameters turns it into maxRadius, and maxRadius
     * bounds every forward result.
     */
    double azimuth, maxRadius;
    double semiMajorAxis, centerLongitudeRad, minLatitude, maxLatitude;

    // pre-computed values used by forward() and inverse()
    double centerLatitudeRad, sinCenterLat, cosCenterLat;
    DoublePoint center;
    /**
     * Holds 1 when the center latitude is exactly 90 degrees, -1 when it is exactly -90, and 0
     * otherwise. It picks the formula branch in forward, inverse and getType.
     */
    int polarFlag;
    private Angle azimuthAngle;
    private Angle centerLongitudeAngle;
    private Angle centerLatitudeAngle;

    /**
     * Constructor.
     */
    public AzimuthalEquidistant() {
        super("Azimuthal Equidistant");
    }

    /**
     * Construct the AzimuthalEquidistant projection.
     * @param angularUnit the type of angular unit arcminutes, arcseconds, degrees, radians
     * @param linearUnit the type of linear unit to be produced
     * @param ellipsoid the ellipsoid to be used
     * @param centerOfProjection is a DoublePoint consisting of the center longitude and latitude for the projection
     * @param azimuth is the azimuth in angularUnit units.
     */
    public AzimuthalEquidistant(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, DoublePoint centerOfProjection, double azimuth) {
        this();
        init(angularUnit, linearUnit, ellipsoid);
        center = new DoublePoint(centerOfProjection);
        this.azimuth = azimuth;
        azimuthAngle = new Angle(this.azimuth, angularUnit);
        centerLongitudeAngle = new Angle(centerOfProjection.x, angularUnit);
        centerLatitudeAngle = new Angle(centerOfProjection.y, angularUnit);
        initParameters();
    }

    /**
     * m must hold at least three values in the order center longitude, center latitude, azimuth.
     * This is the same order getParamArray returns.
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity m[]) {
        init(angularUnit, linearUnit, ellipsoid);
        center = new DoublePoint(m[0].getScalarValue(angularUnit), m[1].getScalarValue(angularUnit));
        azimuth = m[2].getScalarValue(angularUnit);
        azimuthAngle = new Angle(azimuth, angularUnit);
        centerLongitudeAngle = new Angle(center.x, angularUnit);
        centerLatitudeAngle = new Angle(center.y, angularUnit);
        initParameters();
    }

    public String getWellKnownText() {
        StringBuffer wkt = new StringBuffer();
        wkt.append("PROJECTION[\"").append(getName()).append("\"],")
           .append("PARAMETER[\"Longitude_of_Center\",").append(center.x).append("],")
           .append("PARAMETER[\"Latitude_of_Center\",").append(center.y).append("]");
        return wkt.toString();
    }

    /**
     * Compares the projection parameters.
     */

    public boolean equals(Projection p) {
        if (p instanceof AzimuthalEquidistant) {
            AzimuthalEquidistant azEquid = ((AzimuthalEquidistant) p);

            return super.equals(azEquid)
                    && center.equals(azEquid.center)
                    && azimuth == azEquid.azimuth;
        } else {
            return false;
        }
    }

    /**
     * Overrides method in Projection.
     */
    public boolean equivalent(Projection p) {
        if (p instanceof AzimuthalEquidistant) {
            AzimuthalEquidistant azEquid = ((AzimuthalEquidistant) p);

            return super.equivalent(p)
                    && centerLongitudeAngle.equivalent(azEquid.centerLongitudeAngle)
                    && centerLatitudeAngle.equivalent(azEquid.centerLatitudeAngle)
                    && azimuthAngle.equivalent(azEquid.azimuthAngle);
        } else {
            return false;
        }
    }

    /**
     * The type code depends only on whether the center lies exactly on a pole.
     */
    public int getType() {
        return polarFlag == 1 || polarFlag == -1
                     ? 5
                     : 28;
    }

    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
       double a[] = new double[3];
       a[0] = angularUnit.convert(center.x, m_AngularUnit);
       a[1] = angularUnit.convert(center.y, m_AngularUnit);
       a[2] = angularUnit.convert(azimuth, m_AngularUnit);
       return a;
    }

    private void initParameters() {
        centerLongitudeRad = AngularUnit.radian.convertClipX(center.x, m_AngularUnit);
        centerLatitudeRad = AngularUnit.degree.convertClipY(center.y, m_AngularUnit);

        // This test must run while centerLatitudeRad still holds degrees, before the conversion
        // below. Only an exact 90 or -90 counts as polar.
        polarFlag = centerLatitudeRad == 90 ? 1 : centerLatitudeRad == -90 ? -1 : 0;

        centerLatitudeRad = AngularUnit.radian.convert(centerLatitudeRad, AngularUnit.degree);
        sinCenterLat = Math.sin(centerLatitudeRad);
        cosCenterLat = Math.cos(centerLatitudeRad);
        // maxRadius below is the arc length a·azRad. For example, an azimuth of 90 degrees gives
        // a·π/2.
        semiMajorAxis = m_Ellipsoid.a();

        // extract the azimuth in radians.
        double azRad = AngularUnit.radian.convertClip(azimuth, m_AngularUnit, 1, 180);

        // calculate the maximum radius and the min and max latitudes
        maxRadius = semiMajorAxis * azRad;

        // This is the latitude band reachable within azRad of the center, limited at the poles,
        // and inverse clips to it. A center at 40 degrees north with an azimuth of 90 degrees
        // gives -50 to 90 degrees.
        minLatitude = MathUtil.clip(centerLatitudeRad - azRad, -Math.PI / 2, Math.PI / 2);
        maxLatitude = MathUtil.clip(centerLatitudeRad + azRad, -Math.PI / 2, Math.PI / 2);
    }

    /**
     * Must be implemented by class extending MIProjection to calculate the scale
     * @param x is the longitude in AngularUnit.radian units
     * @param y is the latitude in AngularUnit.radian units
     */
    public double getScaleFactor(double x, double y) {
        return 1.0;
    }

    /**
     * Map from Longitude/Latitude to Easting/Northing
     * @param src is the src coordinate array of longitude/latitude pairs
     * @param srcOffset is the offset into the coordinate array to start at
     * @param dst is the destination coordinate array of easting/northing pairs
     * @param dstOffset is the offset into the dest array to start at
     * @param length is the length of the data to copy
     */
    public void forward(double src[], int srcOffset, double dst[], int dstOffset, int length) {
        while (length-- > 0) {
            double x = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit);
            double y = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);

            double inX = x - centerLongitudeRad;
            double inY = y;

            // r is the arc length from the north pole, a·(π/2 - lat), so the equator lands at
            // radius a·π/2. Negating y puts the central meridian below the pole.
            if (1 == polarFlag) { // center at the north pole
                double r = semiMajorAxis * (Math.PI / 2 - inY);

                x = r * Math.sin(inX);
                y = -r * Math.cos(inX);
            } else if (-1 == polarFlag) { // center at the south pole
                double r = semiMajorAxis * (Math.PI / 2 + inY);

                x = r * Math.sin(inX);
                y = r * Math.cos(inX);
            } else {
                double cosInY = Math.cos(inY);
                double sinInY = Math.sin(inY);
                double cosInX = Math.cos(inX);
                // theRadius here is the angular distance c from the center, in radians.
                double theRadius = Math.acos(sinCenterLat * sinInY + cosCenterLat * cosInY * cosInX);

                // the ratio tends to 1 at the center of the projection
                theRadius = theRadius == 0 ? 1.0 : theRadius / Math.sin(theRadius);

                // r = a·c/sin c, and the terms below carry a factor sin c, so the plotted distance
                // is the arc a·c. At c = 0 the ratio would be 0/0, so it is set to 1 above.
                double r = semiMajorAxis * theRadius;

                x = r * cosInY * Math.sin(inX);
                y = r * (cosCenterLat * sinInY - sinCenterLat * cosInY * cosInX);
            }

            // scale points beyond the maximum radius back onto it
            double r = Math.sqrt(x * x + y * y);

            // Points are pulled onto the circle of radius maxRadius along the same direction.
            if (r > maxRadius) {
                double m = maxRadius / r;

                x *= m;
                y *= m;
            }

            // All math runs in ellipsoid units, and the conversion to the linear unit happens only
            // here.
            dst[dstOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit);
            dst[dstOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit);
        }
    } // EOF forward()

    /**
     * Map Easting/Northing coordinates back to Latitude/Longitude
     * @param src is the source array of easting/northing
     * @param srcOffset is the offset to start in the source array
     * @param dst is the destination array of latitude/longitude
     * @param dstOffset is the offset to start in the destination array
     * @param length is the length of the data to be handled
     */
    public void inverse(double src[], int srcOffset, double dst[], int dstOffset, int length) {
        while (length-- > 0) {
            // from the linear unit to the ellipsoid unit, in which the projection works
            double x = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);
            double y = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);

            // clip our values so that we don't have to worry about >MAX_VALUE

            x = MathUtil.clip(x, -1.0e9, 1.0e9);
            // The bound keeps x*x + y*y finite.
            y = MathUtil.clip(y, -1.0e9, 1.0e9);

            double r = Math.sqrt(x * x + y * y);

            double outX, outY;

            // r = 0 is the center itself and is handled apart, because the non-polar latitude
            // divides by r.
            if (r != 0) {
                double theRadius = r / semiMajorAxis;
                double cosTheRadius = Math.cos(theRadius);

                if (0 != polarFlag) {
                    // This undoes the polar forward: north stores y = -r cos, so -polarFlag*y
                    // recovers r cos at either pole. Latitude becomes ±(π/2 - c), so north-polar r
                    // = a·π/2 gives latitude 0.
                    outX = centerLongitudeRad + Math.atan2(x, -polarFlag * y);
                    outY = Math.asin(MathUtil.clip(cosTheRadius * sinCenterLat, -1, 1));
                } else // non-polar requires lat/lon az
                {
                    double sinTheRadius = Math.sin(theRadius);

                    outX = centerLongitudeRad + Math.atan2(x * sinTheRadius,
                            r * cosCenterLat * cosTheRadius
                            - y * sinCenterLat * sinTheRadius);
                    // Clipping the asin argument to [-1, 1] stops rounding just past 1 from
                    // producing NaN.
                    outY = Math.asin(MathUtil.clip(cosTheRadius * sinCenterLat
                            + (y * sinTheRadius * cosCenterLat) / r,
                            -1, 1));
                }

                // This keeps the result inside the band set in initParameters.
                outY = MathUtil.clip(outY, minLatitude, maxLatitude);
            } else {
                outX = centerLongitudeRad;
                outY = centerLatitudeRad;
            }

            // One 2π correction is enough while outX stays within ±3π.
            if (outX > Math.PI)
                outX -= (2 * Math.PI);
            else if (outX < -Math.PI)
                outX += (2 * Math.PI);
            
            dst[dstOffset++] = m_AngularUnit.convert(outX, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convert(outY, AngularUnit.radian);
        }
    }
}
