/*
 * Converts longitude/latitude pairs to planar x/y using a Lambert azimuthal equal-area projection
 * centred on a chosen point, and converts x/y back. The parameterised constructor and the
 * params-based init both set the centre and radius and then call computeConstants. That method
 * caches the trig values, authalic q values, disk bounds and series coefficients that forward and
 * inverse read, so it must run after the units, ellipsoid, centre and radius are set. The forward
 * method chooses a north-polar, south-polar or oblique formula from polarSign, then pulls points
 * back onto a disk of maxRadius. The inverse method uses a closed-form spherical path or an
 * ellipsoidal path ending in a latitude series.
 */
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

public class LambertAzimuthalEqualArea extends MIProProjection {
    // private instance variables

    private DoublePoint center;
    /**
     * Angular extent of the projected disk in the projection's angular unit; computeConstants
     * limits it to 1–180 degrees.
     */
    private double      radius;

    // private cached instance variables (stored in internal units)

    private Angle   centerLonAngle;
    private Angle   centerLatAngle;
    private Angle   radiusAngle;
    private double  diameter;
    private double  centerLon;
    private double  centerLat;
    private double  sinCenterLat;
    private double  cosCenterLat;
    private boolean sphere;
    /**
     * Value of computeQ at 90 degrees; on a sphere it is exactly 2.
     */
    private double  qPolar;
    /**
     * Authalic latitude of the centre in radians.
     */
    private double  beta0;
    /**
     * Radius of the equal-area sphere, a*sqrt(qPolar/2); on a sphere qPolar is 2, so this is just
     * a.
     */
    private double  rq;
    /**
     * Stretches x and shrinks y in the oblique ellipsoidal case; it is exactly 1 on a sphere.
     */
    private double  dRatio;
    private double  seriesA;
    private double  seriesB;
    private double  seriesC;
    /**
     * Chord length 2a*sin(rad/2); a 90 degree radius gives about 1.414a, and 180 degrees gives 2a.
     */
    private double  maxRadius;
    private double  minLat;
    private double  maxLat;
    /**
     * 1 for a centre at the north pole, -1 for the south pole, 0 otherwise; the test needs the
     * latitude to be exactly ±90 degrees.
     */
    private int     polarSign;

    // constructors

    public LambertAzimuthalEqualArea() {
        super("Lambert Azimuthal Equal Area");
    }

    public LambertAzimuthalEqualArea(final AngularUnit angularUnit,
                                     final LinearUnit linearUnit,
                                     final Ellipsoid ellipsoid,
                                     final DoublePoint center,
                                     final double radius) {
        this();

        // Units and ellipsoid must be set first because computeConstants reads m_AngularUnit and
        // m_Ellipsoid.
        init(angularUnit, linearUnit, ellipsoid);

        this.center = new DoublePoint(center);
        this.radius = radius;

        this.centerLonAngle = new Angle(center.x, angularUnit);
        this.centerLatAngle = new Angle(center.y, angularUnit);
        this.radiusAngle = new Angle(this.radius, angularUnit);

        computeConstants();
    }

    // public methods

    public void init(final AngularUnit angularUnit,
                     final LinearUnit linearUnit,
                     final Ellipsoid ellipsoid,
                     final MeasuredQuantity[] params) {
        init(angularUnit, linearUnit, ellipsoid);

        // Params are read in order: centre longitude, centre latitude, radius, each in the given
        // angular unit; fewer than three elements throws ArrayIndexOutOfBoundsException.
        final DoublePoint center = new DoublePoint(params[0].getScalarValue(angularUnit),
                                                   params[1].getScalarValue(angularUnit));
        this.center = center;
        this.radius = params[2].getScalarValue(angularUnit);

        this.centerLonAngle = new Angle(center.x, angularUnit);
        this.centerLatAngle = new Angle(center.y, angularUnit);
        this.radiusAngle = new Angle(this.radius, angularUnit);

        computeConstants();
    }

    /**
     * The centre is written in the projection's own angular unit; the radius is not included.
     */
    public String getWellKnownText() {
        return new StringBuffer("PROJECTION[").append('\"').append(getName())
                .append('\"').append(']').append(',').append("PARAMETER[")
                .append('\"').append("Longitude_of_Center").append('\"').append(',')
                .append(center.x).append(']').append(',').append("PARAMETER[")
                .append('\"').append("Latitude_of_Center").append('\"').append(',')
                .append(center.y).append(']').toString();
    }

    public boolean equals(Projection proj) {
        if (proj instanceof LambertAzimuthalEqualArea) {
            LambertAzimuthalEqualArea projCast = (LambertAzimuthalEqualArea) proj;
            // Exact comparison of the raw numbers, so the same centre expressed in different units
            // does not match.
            return super.equals(projCast) && (center.equals(projCast.center)) &&
                    (radius == projCast.radius);
        }
        return false;
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof LambertAzimuthalEqualArea) {
            LambertAzimuthalEqualArea projCast = (LambertAzimuthalEqualArea) proj;
            // Compares Angle objects, which carry their units, instead of raw numbers.
            return super.equivalent(projCast) &&
                    (centerLonAngle.equivalent(projCast.centerLonAngle)) &&
                    (centerLatAngle.equivalent(projCast.centerLatAngle)) &&
                    (radiusAngle.equivalent(projCast.radiusAngle));
        }
        return false;
    }

    public int getType() {
        return 4;
    }

    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
        // Converts from the projection's angular unit into the requested one; linearUnit is not
        // used.
        return new double[]{
            angularUnit.convert(center.x, m_AngularUnit),
            angularUnit.convert(center.y, m_AngularUnit),
            angularUnit.convert(radius, m_AngularUnit)
        };
    }

    // private instance methods

    private void computeConstants() {
        // pre-convert the lon and lat of center into internal units because we use it in the conversions

        centerLon = AngularUnit.radian.convertClipX(center.x, m_AngularUnit);
        // Latitude is taken in degrees first so the pole test can compare exactly with ±90, then
        // converted to radians; a centre latitude of 90 degrees gives polarSign 1.
        centerLat = AngularUnit.degree.convertClipY(center.y, m_AngularUnit);
        polarSign = (90.0 == centerLat) ? 1 : ((-90.0 == centerLat) ? -1 : 0);
        centerLat = AngularUnit.radian.convert(centerLat, AngularUnit.degree);
        sinCenterLat = Math.sin(centerLat);
        cosCenterLat = Math.cos(centerLat);

        diameter = m_Ellipsoid.a() * 2.0;
        // An exactly zero e² selects the closed-form spherical inverse and the q = 2 sin(lat)
        // shortcut.
        sphere = 0.0 == m_Ellipsoid.e2();

        double m1 = parallelRadius(centerLat, m_Ellipsoid);
        double q = computeQ(centerLat, m_Ellipsoid);
        qPolar = computeQ(Math.PI / 2.0, m_Ellipsoid);
        // The clip keeps rounding from pushing q/qPolar just past ±1, where asin would return NaN.
        beta0 = Math.asin(MathUtil.clip(q / qPolar, -1.0, 1.0));
        rq = m_Ellipsoid.getSemiMajorAxis() * Math.sqrt(qPolar / 2.0);

        if (sphere) {
            dRatio = 1.0;
        }
        else {
            dRatio = m_Ellipsoid.getSemiMajorAxis() * m1 / (rq * Math.cos(beta0));
        }
        // radius converted to radians and clipped to [1, 180] degrees

        double rad = AngularUnit.radian.convertClip(radiusAngle.getScalarValue(), radiusAngle.getAngularUnit(),
                                                    1.0, 180.0);
        // Example: a 90 degree radius gives rad = π/2 and maxRadius = 2a*sin(π/4).
        maxRadius = diameter * Math.sin(rad / 2.0);

        // Example: a 45 degree centre with a 90 degree radius gives a minLat of -45 degrees and a
        // maxLat clipped to 90 degrees.
        minLat = MathUtil.clip(centerLat - rad, -Math.PI / 2.0, Math.PI / 2.0);
        maxLat = MathUtil.clip(centerLat + rad, -Math.PI / 2.0, Math.PI / 2.0);

        double e4 = m_Ellipsoid.e2() * m_Ellipsoid.e2();
        double e6 = m_Ellipsoid.e2() * e4;

        double ca = m_Ellipsoid.e2() / 3.0 + 31.0 * e4 / 180.0 + 517.0 * e6 / 5040.0;
        double cb = 23.0 * e4 / 360.0 + 251.0 * e6 / 3780.0;
        double cc = 761.0 * e6 / 45360.0;

        // The series φ = β + ca·sin2β + cb·sin4β + cc·sin6β is rewritten with sin4β = 2sin2β·cos2β
        // and sin6β = sin2β(4cos²2β − 1), so inverse needs only one sin and one cos.
        seriesA = ca - cc;
        seriesB = 2.0 * cb;
        seriesC = 4.0 * cc;
    }

    public double getScaleFactor(double x, double y) {
        // constant for this projection; x and y are not used

        return 4.0 * Math.sin(Math.PI / 4.0) / Math.PI;

    }

    @Override
    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int pointCount) {
        double x, y, q, sb, cb, dlon, coslon, d, rho;
        double lon, lat, beta, yc;
        while (0 < pointCount--) {
            // convert to internal radians
            lon = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit);
            lat = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);

            // The longitude difference is not wrapped; only its sin and cos are used, so a 2π
            // offset has no effect.
            dlon = lon - centerLon;

            q = computeQ(lat, m_Ellipsoid);

            if (1 == polarSign) {
                // Distance from the north pole in q units; at the pole q equals qPolar, so rho is
                // 0. On a sphere, a point on the equator gives rho = a√2.
                yc = qPolar - q;
                // Rounding near the pole can make yc slightly negative, and sqrt would then return
                // NaN.
                if (yc < 0.0) {
                    yc = 0.0;
                }
                rho = m_Ellipsoid.getSemiMajorAxis() * Math.sqrt(yc);
                x = rho * Math.sin(dlon);
                // The negative sign makes the central meridian point along −y from the pole.
                y = -rho * Math.cos(dlon);
            }
            else if (-1 == polarSign) {
                yc = qPolar + q;
                if (yc < 0.0) {
                    yc = 0.0;
                }
                rho = m_Ellipsoid.getSemiMajorAxis() * Math.sqrt(yc);
                x = rho * Math.sin(dlon);
                y = rho * Math.cos(dlon);
            }
            else {
                // Authalic latitude of the point, clipped like beta0.
                beta = Math.asin(MathUtil.clip(q / qPolar, -1.0, 1.0));
                sb = Math.sin(beta);
                cb = Math.cos(beta);
                coslon = Math.cos(dlon);

                // The denominator is 1 plus the cosine of the angular distance on the authalic
                // sphere; at the centre it is 2, so d equals rq.
                d = rq * Math.sqrt(2.0 /
                        (1.0 + Math.sin(beta0) * sb + Math.cos(beta0) * cb * coslon));
                x = d * dRatio * cb * Math.sin(dlon);
                y = (d / dRatio) * (Math.cos(beta0) * sb - Math.sin(beta0) * cb * coslon);
            }

            // ensure we are confined to the circle of radius maxRadius

            rho = Math.sqrt(x * x + y * y);

            // Points beyond the disk are pulled back radially onto its edge, keeping their
            // direction; rho = 2*maxRadius scales x and y by 0.5.
            if (rho > maxRadius) {
                double scale = maxRadius / rho;
                x *= scale;
                y *= scale;
            }

            // Converts from ellipsoid units to the output linear unit.
            dst[dstOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit);
            dst[dstOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit);
        }
    }

    @Override
    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int pointCount) {
        double x, y, c, cc, sc, yc, dlon, lat, lon;
        while (0 < pointCount--) {
            // take internal units and convert to ellipsoid units
            x = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);
            y = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);

            if (sphere) {
                // Planar distance from the projection origin.
                yc = Math.sqrt(x * x + y * y);
                if (0.0 == yc) {
                    // center point
                    lon = centerLon;
                    lat = centerLat;
                }
                else {
                    // Inverts rho = 2a*sin(c/2); for example, yc = a√2 gives yc/diameter = √2/2
                    // and c = π/2.
                    c = 2.0 * Math.asin(MathUtil.clip(yc / diameter, -1.0, 1.0));
                    cc = Math.cos(c);
                    if (0 != polarSign) {
                        // At a pole the latitude depends only on c, and the sign on y undoes
                        // forward's orientation for each pole.
                        dlon = Math.atan2(x, -polarSign * y);
                        lat = Math.asin(MathUtil.clip(cc * sinCenterLat, -1.0, 1.0));
                    }
                    else {
                        sc = Math.sin(c);
                        dlon = Math.atan2(x * sc,
                                yc * cosCenterLat * cc - y * sinCenterLat * sc);
                        lat = Math.asin(MathUtil.clip(cc * sinCenterLat +
                                y * sc * cosCenterLat / yc, -1.0, 1.0));
                    }
                    lon = centerLon + dlon;
                    lat = MathUtil.clip(lat, minLat, maxLat);
                }
            }
            else {
                // Removes the dRatio scaling that forward applied before measuring the distance on
                // the equal-area sphere.
                double rho = Math.sqrt(x / dRatio * (x / dRatio) + dRatio * y * (dRatio * y));
                // Angular distance from the centre on the authalic sphere, the ellipsoidal
                // counterpart of c.
                double ce = 2.0 * Math.asin(MathUtil.clip(rho / (2.0 * rq), -1.0, 1.0));
                double beta;
                if (0.0 != rho) {
                    if (1 == polarSign) {
                        rho = Math.sqrt(x * x + y * y);
                        // The closed form of computeQ at 90 degrees, recomputed for each point.
                        double q = 1.0 - (1.0 - m_Ellipsoid.e2()) /
                                (2.0 * m_Ellipsoid.getEccentricity())
                                * Math.log((1.0 - m_Ellipsoid.getEccentricity()) /
                                    (1.0 + m_Ellipsoid.getEccentricity()));
                        // Inverts rho² = a²(qPolar − q) with sinβ = q/qPolar.
                        beta = Math.asin(MathUtil.clip(1.0 -
                                rho * rho / (m_Ellipsoid.getSemiMajorAxis() * m_Ellipsoid.getSemiMajorAxis() * q),
                                                       -1.0, 1.0));
                        // The (x, -y) order matches forward's y = -rho*cos(dlon) for the north
                        // pole.
                        lon = centerLon + Math.atan2(x, -y);
                    }
                    else if (-1 == polarSign) {
                        rho = Math.sqrt(x * x + y * y);
                        double q = 1.0 - (1.0 - m_Ellipsoid.e2()) /
                                (2.0 * m_Ellipsoid.getEccentricity())
                                * Math.log((1.0 - m_Ellipsoid.getEccentricity()) /
                                    (1.0 + m_Ellipsoid.getEccentricity()));
                        beta = -Math.asin(MathUtil.clip(1.0 -
                                rho * rho / (m_Ellipsoid.getSemiMajorAxis() * m_Ellipsoid.getSemiMajorAxis() * q),
                                                       -1.0, 1.0));
                        lon = centerLon + Math.atan2(x, y);
                    }
                    else {
                        beta = Math.asin(MathUtil.clip(Math.cos(ce) * Math.sin(beta0) +
                                dRatio * y * Math.sin(ce) * Math.cos(beta0) / rho, -1.0, 1.0));
                        c = dRatio * rho * Math.cos(beta0) * Math.cos(ce) -
                                dRatio * dRatio * y * Math.sin(beta0) * Math.sin(ce);
                        lon = centerLon + Math.atan2(x * Math.sin(ce), c);
                    }
                }
                else {
                    // A point at the origin maps back to the centre.
                    beta = beta0;
                    lon = centerLon;
                }

                // Evaluates the series from computeConstants to turn authalic latitude into
                // geodetic latitude.
                double b = 2.0 * beta;
                cc = Math.cos(b);
                c = cc * (seriesB + cc * seriesC);
                lat = beta + Math.sin(b) * (seriesA + c);
                lat = MathUtil.clip(lat, minLat, maxLat);
            }

            // A single 2π shift: a centre of 170 degrees plus dlon of 30 degrees gives 200
            // degrees, which becomes -160 degrees.
            if (lon > Math.PI) {
                lon -= 2 * Math.PI;
            }
            if (lon < -Math.PI) {
                lon += 2 * Math.PI;
            }

            // conversion from radians to output angular units
            dst[dstOffset++] = m_AngularUnit.convert(lon, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convert(lat, AngularUnit.radian);
        }
    }

    // private static methods

    private static double computeQ(double lat, Ellipsoid ellipsoid) {
        // Authalic q(φ) = (1−e²)[sinφ/(1−e²sin²φ) − ln((1−e sinφ)/(1+e sinφ))/(2e)]; a spherical
        // latitude of 30 degrees gives q = 1.
        double sin = Math.sin(lat);
        double sin2 = sin * sin;
        double e = ellipsoid.getEccentricity();

        // The spherical branch avoids dividing by 2e when e is zero.
        if (0 == ellipsoid.e2()) {
            return 2 * sin;
        }
        else {
            return (1.0 - ellipsoid.e2()) *
                    (sin / (1.0 - ellipsoid.e2() * sin2) -
                    (1.0 / (2.0 * e)) *
                    Math.log((1.0 - e * sin) / (1.0 + e * sin)));
        }
    }

    private static double parallelRadius(double lat, Ellipsoid ellipsoid) {
        double sin = Math.sin(lat);
        double sin2 = sin * sin;
        // Radius of the parallel divided by a; on a sphere, 60 degrees gives 0.5.
        return Math.cos(lat) / Math.sqrt(1.0 - ellipsoid.e2() * sin2);
    }
}
