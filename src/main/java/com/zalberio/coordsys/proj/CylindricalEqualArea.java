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
 * Lambert cylindrical equal-area projection on the ellipsoid, true to scale along the standard
 * parallel and its opposite.
 */
public class CylindricalEqualArea extends MIProProjection {

    // values saved from constructor, in the projection's angular unit

    private double centralMeridian;
    private double standardParallel;
    private Angle  centralMeridianAngle;
    private Angle  standardParallelAngle;

    // values derived by computeConstants

    private double  centralLon;         // radians
    private double  scaleAtParallel;    // k0, the scale along the standard parallel
    private double  qPolar;             // q at the pole
    private boolean sphere;
    private double  seriesA;            // authalic-to-geodetic latitude series
    private double  seriesB;
    private double  seriesC;

    // constructors

    public CylindricalEqualArea() {
        super("Cylindrical Equal Area");
    }

    public CylindricalEqualArea(final AngularUnit angularUnit,
                                final LinearUnit linearUnit,
                                final Ellipsoid ellipsoid,
                                final double centralMeridian,
                                final double standardParallel) {
        this();
        init(angularUnit, linearUnit, ellipsoid);

        this.centralMeridian = centralMeridian;
        this.standardParallel = standardParallel;
        this.centralMeridianAngle = new Angle(centralMeridian, angularUnit);
        this.standardParallelAngle = new Angle(standardParallel, angularUnit);

        computeConstants();
    }

    // methods

    /**
     * parmList holds the central meridian and the standard parallel, in angularUnit.
     */
    public void init(final AngularUnit angularUnit,
                     final LinearUnit linearUnit,
                     final Ellipsoid ellipsoid,
                     final MeasuredQuantity[] parmList) {
        init(angularUnit, linearUnit, ellipsoid);

        this.centralMeridian = parmList[0].getScalarValue(angularUnit);
        this.standardParallel = parmList[1].getScalarValue(angularUnit);
        this.centralMeridianAngle = new Angle(this.centralMeridian, angularUnit);
        this.standardParallelAngle = new Angle(this.standardParallel, angularUnit);

        computeConstants();
    }

    public String getWellKnownText() {
        return new StringBuffer("PROJECTION[")
            .append('\"').append(getName()).append('\"').append(']')
            .append(',').append("PARAMETER[")
            .append('\"').append("Central_Meridian").append('\"').append(',')
            .append(centralMeridian).append(']')
            .append(',').append("PARAMETER[")
            .append('\"').append("Standard_Parallel_1").append('\"').append(',')
            .append(standardParallel).append(']').toString();
    }

    public boolean equals(Projection proj) {
        if (proj instanceof CylindricalEqualArea) {
            CylindricalEqualArea cea = (CylindricalEqualArea) proj;
            return super.equals(proj) &&
                    (centralMeridian == cea.centralMeridian) &&
                    (standardParallel == cea.standardParallel);
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof CylindricalEqualArea) {
            CylindricalEqualArea cea = (CylindricalEqualArea) proj;
            return super.equivalent(proj) &&
                    centralMeridianAngle.equivalent(cea.centralMeridianAngle) &&
                    standardParallelAngle.equivalent(cea.standardParallelAngle);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 2;
    }

    public double[] getParamArray(AngularUnit au, LinearUnit lu) {
        // Both values are angles, so lu is not used.
        return new double[]{au.convert(centralMeridian, m_AngularUnit),
                            au.convert(standardParallel, m_AngularUnit)};
    }

    // internal methods

    private void computeConstants() {
        centralLon = AngularUnit.radian.convertClipX(centralMeridian, m_AngularUnit);
        double parallel = AngularUnit.radian.convertClipY(standardParallel, m_AngularUnit);

        // k0 = cos(lat1)/sqrt(1 - e²sin²(lat1)); on a sphere this is cos(lat1).
        double sinParallel = Math.sin(parallel);
        scaleAtParallel = Math.cos(parallel) / Math.sqrt(1.0 - m_Ellipsoid.e2() * sinParallel * sinParallel);

        // An e2() of exactly 0 selects the spherical q = 2 sin(lat), which avoids dividing by e.
        sphere = 0.0 == m_Ellipsoid.e2();
        qPolar = computeQ(Math.PI / 2.0);

        // The authalic-to-geodetic series beta + ca*sin2b + cb*sin4b + cc*sin6b, rewritten with
        // sin4b = 2*sin2b*cos2b and sin6b = sin2b*(4cos²2b - 1) as
        // sin2b*(seriesA + cos2b*(seriesB + cos2b*seriesC)).
        double e2 = m_Ellipsoid.e2();
        double e4 = e2 * e2;
        double e6 = e2 * e4;
        double ca = e2 / 3.0 + 31.0 * e4 / 180.0 + 517.0 * e6 / 5040.0;
        double cb = 23.0 * e4 / 360.0 + 251.0 * e6 / 3780.0;
        double cc = 761.0 * e6 / 45360.0;
        seriesA = ca - cc;
        seriesB = 2.0 * cb;
        seriesC = 4.0 * cc;
    }

    /**
     * q(lat) = (1 - e²)(sin/(1 - e²sin²) - ln((1 - e sin)/(1 + e sin))/(2e)), which is 2 sin(lat)
     * on a sphere.
     */
    private double computeQ(double lat) {
        double sin = Math.sin(lat);
        if (sphere) {
            return 2.0 * sin;
        }
        double e = m_Ellipsoid.e();
        return (1.0 - m_Ellipsoid.e2()) *
                (sin / (1.0 - m_Ellipsoid.e2() * sin * sin) -
                 Math.log((1.0 - e * sin) / (1.0 + e * sin)) / (2.0 * e));
    }

    /**
     * Returns the scale along the parallel, k0*sqrt(1 - e²sin²lat)/cos(lat); the scale along the
     * meridian is its reciprocal.
     *
     * @param lng A longitude coordinate (not used).
     * @param lat A latitude coordinate.
     */
    public double getScaleFactor(double lng, double lat) {
        lat = AngularUnit.radian.convertClipY(lat, m_AngularUnit);
        double coslat = Math.cos(lat);
        if (0.0 == coslat) {
            // A large finite value takes the place of the infinite scale at a pole.
            return 1000000000.0;
        }
        double sinlat = Math.sin(lat);
        return scaleAtParallel * Math.sqrt(1.0 - m_Ellipsoid.e2() * sinlat * sinlat) / coslat;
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

            // x = a*k0*dlon and y = a*q/(2*k0); the areas stretched along x shrink along y.
            x = m_Ellipsoid.a() * scaleAtParallel * dlon;
            y = m_Ellipsoid.a() * computeQ(lat) / (2.0 * scaleAtParallel);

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
        double q;
        double beta;
        double cos2b;
        double coslat;
        double sinlat;
        double w;

        while (0 < pointCount--) {
            x = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);
            y = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);

            lon = centralLon + x / (m_Ellipsoid.a() * scaleAtParallel);

            // The authalic latitude from q = 2*k0*y/a, then the series back to the geodetic
            // latitude. The clip keeps q, and so asin, defined beyond the poles.
            q = MathUtil.clip(2.0 * scaleAtParallel * y / m_Ellipsoid.a(), -qPolar, qPolar);
            beta = Math.asin(q / qPolar);
            cos2b = Math.cos(2.0 * beta);
            lat = beta + Math.sin(2.0 * beta) * (seriesA + cos2b * (seriesB + cos2b * seriesC));

            // The series leaves errors near 1e-10 radian; one Newton step on q(lat), whose
            // derivative is 2(1 - e²)cos(lat)/(1 - e²sin²lat)², removes them. Within about 0.06
            // degree of a pole the series error is already negligible and the step would only
            // amplify rounding, so it is skipped there.
            coslat = Math.cos(lat);
            if (!sphere && coslat > 1.0e-3) {
                sinlat = Math.sin(lat);
                w = 1.0 - m_Ellipsoid.e2() * sinlat * sinlat;
                lat += (q - computeQ(lat)) * w * w / (2.0 * (1.0 - m_Ellipsoid.e2()) * coslat);
            }

            // bring lon back into [-pi, pi]
            lon = adjustLongitude(lon);

            dst[dstOffset++] = m_AngularUnit.convert(lon, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convert(lat, AngularUnit.radian);
        }
    }
}
