package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;

/**
 * Gall stereographic cylindrical projection, on the sphere whose radius is the ellipsoid's
 * semi-major axis. The cylinder cuts the sphere at latitudes 45° north and south, and latitudes are
 * projected stereographically from the point on the equator opposite each meridian.
 */
public class Gall extends MIProProjection {

    // x = a·λ·cos45° and y = a·(1 + cos45°)·tan(φ/2).
    private static final double X_FACTOR = Math.sqrt(0.5);
    private static final double Y_FACTOR = 1.0 + Math.sqrt(0.5);

    double centralLon;              // radians

    // values saved from constructor

    double        centralMeridian;
    private Angle centralMeridianAngle;

    // constructors

    public Gall() {
        super("Gall");
    }

    public Gall(final AngularUnit angularUnit,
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
        if (proj instanceof Gall) {
            return super.equals(proj) && (centralMeridian == ((Gall) proj).centralMeridian);
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof Gall) {
            return super.equivalent(proj) &&
                   centralMeridianAngle.equivalent(((Gall) proj).centralMeridianAngle);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 17;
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
     * Return the scale along the parallel, cos45°/cosφ, at the given location. It is 1 on the
     * parallels 45° north and south.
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
        return X_FACTOR / coslat;
    }

    // Transformation Section

    @Override
    public void forward(double[] src, int srcDataOffset, double[] dst, int dstDataOffset, int pointCount) {
        double longitude;
        double latitude;
        double x;
        double y;

        while (0 < pointCount--) {

            // convert input data to an internal form

            longitude = AngularUnit.radian.convertClipX(src[srcDataOffset++], m_AngularUnit);
            latitude = AngularUnit.radian.convertClipY(src[srcDataOffset++], m_AngularUnit);

            // The poles are finite: tan(±45°) gives y = ±Y_FACTOR·a.
            x = X_FACTOR * m_Ellipsoid.a() * adjustLongitude(longitude - centralLon);
            y = Y_FACTOR * m_Ellipsoid.a() * Math.tan(latitude / 2.0);

            dst[dstDataOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit);
            dst[dstDataOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit);
        }
    }

    @Override
    public void inverse(double[] src, int srcDataOffset, double[] dst, int dstDataOffset, int pointCount) {
        double x;
        double y;
        double longitude;
        double latitude;

        while (0 < pointCount--) {

            x = m_EllipsoidUnit.convert(src[srcDataOffset++], m_LinearUnit);
            y = m_EllipsoidUnit.convert(src[srcDataOffset++], m_LinearUnit);

            longitude = centralLon + x / (X_FACTOR * m_Ellipsoid.a());
            latitude = 2.0 * Math.atan(y / (Y_FACTOR * m_Ellipsoid.a()));

            dst[dstDataOffset++] = m_AngularUnit.convertClipX(adjustLongitude(longitude), AngularUnit.radian);
            dst[dstDataOffset++] = m_AngularUnit.convertClipY(latitude, AngularUnit.radian);
        }
    }
}
