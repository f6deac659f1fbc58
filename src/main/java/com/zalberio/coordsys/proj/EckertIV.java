package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;
import com.zalberio.util.MathUtil;

/**
 * Eckert IV equal-area pseudocylindrical projection, on the sphere whose radius is the ellipsoid's
 * semi-major axis. Parallels are straight lines, meridians are semi-ellipses, and the poles are
 * lines half as long as the equator.
 */
public class EckertIV extends MIProProjection {

    // x = X_FACTOR·a·λ·(1 + cosθ) and y = Y_FACTOR·a·sinθ, where θ + sinθ·cosθ + 2·sinθ =
    // P_FACTOR·sinφ.
    private static final double X_FACTOR = 2.0 / Math.sqrt(Math.PI * (4.0 + Math.PI));
    private static final double Y_FACTOR = 2.0 * Math.sqrt(Math.PI / (4.0 + Math.PI));
    private static final double P_FACTOR = 2.0 + Math.PI / 2.0;

    private static final double TOLERANCE = 1e-12;  // radians, for the Newton iteration
    private static final int    MAX_ITERATIONS = 60;

    double centralLon;              // radians

    // values saved from constructor

    double        centralMeridian;
    private Angle centralMeridianAngle;

    // constructors

    public EckertIV() {
        super("Eckert IV");
    }

    public EckertIV(final AngularUnit angularUnit,
                    final LinearUnit linearUnit,
                    final Ellipsoid ellipsoid,
                    final double centralMeridian) {
        this();
        init(angularUnit, linearUnit, ellipsoid);

        this.centralMeridian = centralMeridian;
        this.centralMeridianAngle = new Angle(this.centralMeridian, angularUnit);

        computeConstants();
    }

    // methods

    public void init(final AngularUnit angularUnit,
                     final LinearUnit linearUnit,
                     final Ellipsoid ellipsoid,
                     final MeasuredQuantity[] parmList) {

        init(angularUnit, linearUnit, ellipsoid);

        // parmList[0] is the central meridian, read in angularUnit.
        this.centralMeridian = parmList[0].getScalarValue(angularUnit);
        this.centralMeridianAngle = new Angle(this.centralMeridian, angularUnit);

        computeConstants();
    }

    public String getWellKnownText() {
        return new StringBuffer("PROJECTION[")
            .append('\"').append(getName()).append('\"').append(']')
            .append(',').append("PARAMETER[")
            .append('\"').append("Central_Meridian").append('\"').append(',')
            .append(centralMeridian).append(']').toString();
    }

    public boolean equals(Projection proj) {
        if (proj instanceof EckertIV) {
            return super.equals(proj) && (centralMeridian == ((EckertIV) proj).centralMeridian);
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof EckertIV) {
            return super.equivalent(proj) &&
                   centralMeridianAngle.equivalent(((EckertIV) proj).centralMeridianAngle);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 14;
    }

    public double[] getParamArray(AngularUnit au, LinearUnit lu) {
        // lu is not used, since the only parameter is an angle.
        return new double[]{au.convert(centralMeridian, m_AngularUnit)};
    }

    // internal methods

    void computeConstants() {
        this.centralLon = AngularUnit.radian.convertClipX(this.centralMeridian, this.m_AngularUnit);
    }


    /**
     * Solves θ + sinθ·cosθ + 2·sinθ = P_FACTOR·sinφ for θ by Newton iteration, starting from φ/2.
     * The derivative of the left side is 2·cosθ·(1 + cosθ).
     */
    private static double auxiliaryAngle(double latitude) {
        // At a pole the derivative vanishes at the root, so the root is returned directly.
        if (Math.abs(latitude) >= Math.PI / 2.0) {
            return (latitude > 0.0) ? Math.PI / 2.0 : -Math.PI / 2.0;
        }
        double p = P_FACTOR * Math.sin(latitude);
        double theta = latitude / 2.0;
        for (int i = 0; i < MAX_ITERATIONS; ++i) {
            double sinTheta = Math.sin(theta);
            double cosTheta = Math.cos(theta);
            double derivative = 2.0 * cosTheta * (1.0 + cosTheta);
            if (0.0 == derivative) {
                break;
            }
            double delta = (theta + sinTheta * (cosTheta + 2.0) - p) / derivative;
            theta -= delta;
            if (Math.abs(delta) < TOLERANCE) {
                break;
            }
        }
        return MathUtil.clip(theta, -Math.PI / 2.0, Math.PI / 2.0);
    }

    /**
     * Return the scale along the parallel, X_FACTOR·(1 + cosθ)/cosφ, at the given location.
     *
     * @param lng A longitude coordinate.
     * @param lat A latitude coordinate.
     *
     * @return the scale factor (ratio)
     */
    public double getScaleFactor(double lng, double lat) {
        lat = AngularUnit.radian.convertClipY(lat, m_AngularUnit);
        double coslat = Math.cos(lat);
        if (0.0 == coslat) {
            // A large finite value takes the place of the infinite scale at a pole.
            return 1000000000.0;
        }
        return X_FACTOR * (1.0 + Math.cos(auxiliaryAngle(lat))) / coslat;
    }

    // Transformation Section

    @Override
    public void forward(double[] src, int srcDataOffset, double[] dst, int dstDataOffset, int pointCount) {
        double longitude;
        double latitude;
        double theta;
        double x;
        double y;

        while (0 < pointCount--) {

            // convert input data to an internal form

            longitude = AngularUnit.radian.convertClipX(src[srcDataOffset++], m_AngularUnit);
            latitude = AngularUnit.radian.convertClipY(src[srcDataOffset++], m_AngularUnit);

            theta = auxiliaryAngle(latitude);

            x = X_FACTOR * m_Ellipsoid.a() * adjustLongitude(longitude - centralLon) * (1.0 + Math.cos(theta));
            y = Y_FACTOR * m_Ellipsoid.a() * Math.sin(theta);

            dst[dstDataOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit);
            dst[dstDataOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit);
        }
    }

    @Override
    public void inverse(double[] src, int srcDataOffset, double[] dst, int dstDataOffset, int pointCount) {
        double x;
        double y;
        double theta;
        double sinTheta;
        double cosTheta;
        double longitude;
        double latitude;

        while (0 < pointCount--) {

            x = m_EllipsoidUnit.convert(src[srcDataOffset++], m_LinearUnit);
            y = m_EllipsoidUnit.convert(src[srcDataOffset++], m_LinearUnit);

            // The clips keep asin defined for points just beyond the outline.
            sinTheta = MathUtil.clip(y / (Y_FACTOR * m_Ellipsoid.a()), -1.0, 1.0);
            theta = Math.asin(sinTheta);
            cosTheta = Math.cos(theta);

            latitude = Math.asin(MathUtil.clip((theta + sinTheta * (cosTheta + 2.0)) / P_FACTOR, -1.0, 1.0));
            // 1 + cosθ is at least 1, so the division is always defined.
            longitude = centralLon + x / (X_FACTOR * m_Ellipsoid.a() * (1.0 + cosTheta));

            dst[dstDataOffset++] = m_AngularUnit.convertClipX(adjustLongitude(longitude), AngularUnit.radian);
            dst[dstDataOffset++] = m_AngularUnit.convertClipY(latitude, AngularUnit.radian);
        }
    }
}
