package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;

/**
 * Miller cylindrical projection. It is a spherical method: the sphere's radius is the semi-major
 * axis of the ellipsoid.
 */
public class Miller extends MIProProjection {

    // values saved from constructor, in the projection's angular unit

    private double centralMeridian;
    private Angle  centralMeridianAngle;

    private double centralLon;          // radians

    // constructors

    public Miller() {
        super("Miller Cylindrical");
    }

    public Miller(final AngularUnit angularUnit,
                  final LinearUnit linearUnit,
                  final Ellipsoid ellipsoid,
                  final double centralMeridian) {
        this();
        init(angularUnit, linearUnit, ellipsoid);

        this.centralMeridian = centralMeridian;
        this.centralMeridianAngle = new Angle(centralMeridian, angularUnit);

        computeConstants();
    }

    // methods

    /**
     * parmList[0] is the central meridian, read in angularUnit.
     */
    public void init(final AngularUnit angularUnit,
                     final LinearUnit linearUnit,
                     final Ellipsoid ellipsoid,
                     final MeasuredQuantity[] parmList) {
        init(angularUnit, linearUnit, ellipsoid);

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
        if (proj instanceof Miller) {
            return super.equals(proj) && (centralMeridian == ((Miller) proj).centralMeridian);
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof Miller) {
            return super.equivalent(proj) &&
                    centralMeridianAngle.equivalent(((Miller) proj).centralMeridianAngle);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 11;
    }

    public double[] getParamArray(AngularUnit au, LinearUnit lu) {
        // lu is not used.
        return new double[]{au.convert(centralMeridian, m_AngularUnit)};
    }

    // internal methods

    private void computeConstants() {
        centralLon = AngularUnit.radian.convertClipX(centralMeridian, m_AngularUnit);
    }

    /**
     * Returns the scale along the parallel, 1/cos(lat). The scale along the meridian is
     * 1/cos(0.8*lat).
     *
     * @param lng A longitude coordinate (not used).
     * @param lat A latitude coordinate.
     */
    public double getScaleFactor(double lng, double lat) {
        double coslat = Math.cos(AngularUnit.radian.convertClipY(lat, m_AngularUnit));
        if (0.0 == coslat) {
            // A large finite value takes the place of the infinite scale at a pole.
            return 1000000000.0;
        }
        return 1.0 / coslat;
    }

    // Transformation Section

    @Override
    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int pointCount) {
        double dlon;
        double lat;
        double x;
        double y;

        while (0 < pointCount--) {
            dlon = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit) - centralLon;
            lat = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);

            // bring the longitude difference into [-pi, pi]
            dlon = adjustLongitude(dlon);

            // Mercator's y for 0.8*lat, scaled by 1.25; unlike Mercator it stays finite at the
            // poles, where tan(pi/4 + 0.4*lat) is tan(0.45*pi).
            x = m_Ellipsoid.a() * dlon;
            y = m_Ellipsoid.a() * 1.25 * Math.log(Math.tan(Math.PI / 4.0 + 0.4 * lat));

            dst[dstOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit);
            dst[dstOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit);
        }
    }

    @Override
    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int pointCount) {
        double x;
        double y;
        double lon;
        double lat;

        while (0 < pointCount--) {
            x = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);
            y = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);

            lon = centralLon + x / m_Ellipsoid.a();
            // Undoes the y formula of forward: lat = 2.5*atan(exp(0.8*y/a)) - 0.625*pi.
            lat = 2.5 * Math.atan(Math.exp(0.8 * y / m_Ellipsoid.a())) - 0.625 * Math.PI;

            // bring lon back into [-pi, pi]
            lon = adjustLongitude(lon);

            // Points beyond the map's top and bottom edges are clipped to the poles.
            dst[dstOffset++] = m_AngularUnit.convert(lon, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convertClipY(lat, AngularUnit.radian);
        }
    }
}
