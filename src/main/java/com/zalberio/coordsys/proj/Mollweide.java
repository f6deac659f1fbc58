package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;

/**
 * Mollweide projection. It is a spherical method: the sphere's radius is the semi-major axis of
 * the ellipsoid.
 */
public class Mollweide extends MIProProjection {

    private static final double X_FACTOR = 2.0 * Math.sqrt(2.0) / Math.PI;   // x = X_FACTOR*a*dlon*cos(theta)
    private static final double Y_FACTOR = Math.sqrt(2.0);                   // y = Y_FACTOR*a*sin(theta)

    // values saved from constructor, in the projection's angular unit

    private double centralMeridian;
    private Angle  centralMeridianAngle;

    private double centralLon;          // radians

    // constructors

    public Mollweide() {
        super("Mollweide");
    }

    public Mollweide(final AngularUnit angularUnit,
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
        if (proj instanceof Mollweide) {
            return super.equals(proj) && (centralMeridian == ((Mollweide) proj).centralMeridian);
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof Mollweide) {
            return super.equivalent(proj) &&
                    centralMeridianAngle.equivalent(((Mollweide) proj).centralMeridianAngle);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 13;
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
     * Returns the auxiliary angle theta of latitude lat (radians), the root of
     * 2*theta + sin(2*theta) = pi*sin(lat). The equation is solved by Newton iteration for
     * u = pi - 2*|theta|, in the form u - sin(u) = pi*(1 - sin|lat|) = 2*pi*sin²(pi/4 - |lat|/2),
     * which keeps its precision near the poles, where u is small and the first form cancels.
     */
    private static double auxiliaryAngle(double lat) {
        double s = Math.sin(Math.PI / 4.0 - Math.abs(lat) / 2.0);
        double target = 2.0 * Math.PI * s * s;
        if (0.0 >= target) {
            // At the poles theta equals lat, and the derivative below would be 0.
            return lat;
        }
        // u³/6 = target gives a first value at or below the root; since u - sin(u) is convex, the
        // first step lands above it and the rest descend to it. The derivative is
        // 1 - cos(u) = 2*sin²(u/2).
        double u = Math.cbrt(6.0 * target);
        for (int i = 0; i < 50; i++) {
            double half = Math.sin(u / 2.0);
            double step = (uMinusSinU(u) - target) / (2.0 * half * half);
            u -= step;
            if (Math.abs(step) <= 1e-15 * u) {
                break;
            }
        }
        double theta = (Math.PI - u) / 2.0;
        return (lat < 0.0) ? -theta : theta;
    }

    /**
     * Returns u - sin(u) for u in [0, pi], from its series u³/6 - u⁵/120 + u⁷/5040 while u is
     * small enough for the subtraction to cancel.
     */
    private static double uMinusSinU(double u) {
        if (u < 0.01) {
            double u2 = u * u;
            return u * u2 / 6.0 * (1.0 - u2 / 20.0 * (1.0 - u2 / 42.0));
        }
        return u - Math.sin(u);
    }

    /**
     * Returns the scale along the parallel, X_FACTOR*cos(theta)/cos(lat).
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
        return X_FACTOR * Math.cos(auxiliaryAngle(lat)) / coslat;
    }

    // Transformation Section

    @Override
    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int pointCount) {
        double dlon;
        double theta;
        double x;
        double y;

        while (0 < pointCount--) {
            dlon = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit) - centralLon;
            theta = auxiliaryAngle(AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit));

            // bring the longitude difference into [-pi, pi]
            dlon = adjustLongitude(dlon);

            x = m_Ellipsoid.a() * X_FACTOR * dlon * Math.cos(theta);
            y = m_Ellipsoid.a() * Y_FACTOR * Math.sin(theta);

            dst[dstOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit);
            dst[dstOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit);
        }
    }

    @Override
    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int pointCount) {
        double x;
        double y;
        double r;
        double yAbs;
        double costheta;
        double u;
        double lon;
        double lat;

        while (0 < pointCount--) {
            x = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);
            y = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);

            // sin(theta) and cos(theta), taken from the distance to the map's top or bottom so that
            // cos(theta) keeps its precision near the poles. Points beyond the edge go to the pole.
            r = m_Ellipsoid.a() * Y_FACTOR;
            yAbs = Math.min(Math.abs(y), r);
            costheta = Math.sqrt((r - yAbs) * (r + yAbs)) / r;

            // With u = pi - 2*|theta|, 1 - sin|lat| = (u - sin(u))/pi = 2*sin²(pi/4 - |lat|/2).
            u = 2.0 * Math.atan2(costheta, yAbs / r);
            lat = Math.PI / 2.0 - 2.0 * Math.asin(Math.sqrt(uMinusSinU(u) / (2.0 * Math.PI)));
            if (y < 0.0) {
                lat = -lat;
            }

            // Every meridian meets at the poles, which take the central meridian.
            if (0.0 == costheta) {
                lon = centralLon;
            }
            else {
                lon = centralLon + x / (m_Ellipsoid.a() * X_FACTOR * costheta);
            }

            // bring lon back into [-pi, pi]
            lon = adjustLongitude(lon);

            dst[dstOffset++] = m_AngularUnit.convert(lon, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convert(lat, AngularUnit.radian);
        }
    }
}
