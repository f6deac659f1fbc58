package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.MathUtil;

/**
 * The ellipsoidal Stereographic projection (Snyder's formulas with the conformal latitude χ), in
 * its oblique (and equatorial) aspect, or its polar aspect when the origin latitude is a pole. The
 * scale factor applies at the origin, which is the pole in the polar aspect.
 */
public class Stereographic extends MIProProjection {
    private DoublePoint origin;
    private double scaleFactor;
    private double falseEasting;
    private double falseNorthing;
    private Angle originLongitude;
    private Angle originLatitude;
    private Distance falseEastingDistance;
    private Distance falseNorthingDistance;

    // set by computeConstants()
    private double originLongitudeRad;
    private boolean polar;
    private boolean southPole;
    /** Oblique: 2·k0·m1 (m1 = cos φ1 / √(1 − e²sin²φ1)); polar: 2·k0 / √((1+e)^(1+e)·(1−e)^(1−e)). */
    private double akm1;
    private double sinChi1;
    private double cosChi1;
    /** The limit of cos χ / m at a pole, √((1+e)^(1+e)·(1−e)^(1−e)). */
    private double poleRatio;

    private static final double POLE_TOLERANCE = 1.0e-10;
    private static final int MAX_ITERATIONS = 15;
    private static final double TOLERANCE = 1.0e-12;

    public Stereographic() {
        super("Stereographic");
    }

    /**
     * @param angularUnit the angular unit
     * @param linearUnit the linear unit
     * @param ellipsoid the ellipsoid
     * @param origin the longitude (x) and latitude (y) of the origin
     * @param scaleFactor the scale factor at the origin
     * @param falseEasting the false easting in the linear unit
     * @param falseNorthing the false northing in the linear unit
     */
    public Stereographic(AngularUnit angularUnit,
                         LinearUnit linearUnit,
                         Ellipsoid ellipsoid,
                         DoublePoint origin,
                         double scaleFactor,
                         double falseEasting,
                         double falseNorthing) {
        this();
        init(angularUnit, linearUnit, ellipsoid);
        this.origin = new DoublePoint(origin);
        this.scaleFactor = scaleFactor;
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        this.originLongitude = new Angle(origin.x, angularUnit);
        this.originLatitude = new Angle(origin.y, angularUnit);
        this.falseEastingDistance = new Distance(falseEasting, linearUnit);
        this.falseNorthingDistance = new Distance(falseNorthing, linearUnit);
        computeConstants();
    }

    /**
     * params: longitude of origin, latitude of origin, scale factor, false easting, false northing.
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity[] params) {
        init(angularUnit, linearUnit, ellipsoid);
        origin = new DoublePoint(params[0].getScalarValue(angularUnit), params[1].getScalarValue(angularUnit));
        scaleFactor = params[2].getScalarValue();
        falseEasting = params[3].getScalarValue(linearUnit);
        falseNorthing = params[4].getScalarValue(linearUnit);
        originLongitude = new Angle(origin.x, angularUnit);
        originLatitude = new Angle(origin.y, angularUnit);
        falseEastingDistance = new Distance(falseEasting, linearUnit);
        falseNorthingDistance = new Distance(falseNorthing, linearUnit);
        computeConstants();
    }

    public String getWellKnownText() {
        return new StringBuffer().append("PROJECTION[\"").append(getName()).append("\"],")
            .append("PARAMETER[\"Longitude_of_Center\",").append(origin.x).append("],")
            .append("PARAMETER[\"Latitude_of_Center\",").append(origin.y).append("],")
            .append("PARAMETER[\"Scale_Factor\",").append(scaleFactor).append("],")
            .append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],")
            .append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("]").toString();
    }

    public boolean equals(Projection proj) {
        if (proj instanceof Stereographic) {
            Stereographic stereo = (Stereographic) proj;
            return super.equals(stereo)
                && origin.equals(stereo.origin)
                && scaleFactor == stereo.scaleFactor
                && falseEasting == stereo.falseEasting
                && falseNorthing == stereo.falseNorthing;
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof Stereographic) {
            Stereographic stereo = (Stereographic) proj;
            return super.equivalent(stereo)
                && originLongitude.equivalent(stereo.originLongitude)
                && originLatitude.equivalent(stereo.originLatitude)
                && scaleFactor == stereo.scaleFactor
                && falseEastingDistance.equivalent(stereo.falseEastingDistance)
                && falseNorthingDistance.equivalent(stereo.falseNorthingDistance);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 20;
    }

    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
        return new double[] {
            angularUnit.convert(origin.x, m_AngularUnit),
            angularUnit.convert(origin.y, m_AngularUnit),
            scaleFactor,
            linearUnit.convert(falseEasting, m_LinearUnit),
            linearUnit.convert(falseNorthing, m_LinearUnit)
        };
    }

    private void computeConstants() {
        originLongitudeRad = AngularUnit.radian.convertClipX(origin.x, m_AngularUnit);
        double originLatitudeRad = AngularUnit.radian.convertClipY(origin.y, m_AngularUnit);
        double e = m_Ellipsoid.e();

        poleRatio = Math.sqrt(Math.pow(1.0 + e, 1.0 + e) * Math.pow(1.0 - e, 1.0 - e));
        polar = Math.abs(Math.abs(originLatitudeRad) - Math.PI / 2) < POLE_TOLERANCE;
        southPole = polar && originLatitudeRad < 0.0;
        if (polar) {
            akm1 = 2.0 * scaleFactor / poleRatio;
            sinChi1 = southPole ? -1.0 : 1.0;
            cosChi1 = 0.0;
        }
        else {
            double sinLat = Math.sin(originLatitudeRad);
            double chi1 = conformalLatitude(originLatitudeRad);
            akm1 = 2.0 * scaleFactor * Math.cos(originLatitudeRad) / Math.sqrt(1.0 - e * e * sinLat * sinLat);
            sinChi1 = Math.sin(chi1);
            cosChi1 = Math.cos(chi1);
        }
    }

    /**
     * χ = 2·atan(tan(π/4 + φ/2)·((1 − e·sin φ)/(1 + e·sin φ))^(e/2)) − π/2.
     */
    private double conformalLatitude(double latitude) {
        double esinLat = m_Ellipsoid.e() * Math.sin(latitude);
        return 2.0 * Math.atan(Math.tan(Math.PI / 4 + latitude / 2)
            * Math.pow((1.0 - esinLat) / (1.0 + esinLat), m_Ellipsoid.e() / 2)) - Math.PI / 2;
    }

    /**
     * t = tan(π/4 − φ/2) / ((1 − e·sin φ)/(1 + e·sin φ))^(e/2), which is 0 at the north pole.
     */
    private double tsfn(double latitude) {
        double esinLat = m_Ellipsoid.e() * Math.sin(latitude);
        return Math.tan(Math.PI / 4 - latitude / 2)
            / Math.pow((1.0 - esinLat) / (1.0 + esinLat), m_Ellipsoid.e() / 2);
    }

    /**
     * Oblique aspect: k = akm1·cos χ / (m·cos χ1·(1 + sin χ1·sin χ + cos χ1·cos χ·cos Δλ)); polar aspect:
     * k = ρ / (a·m) = akm1·t / m; m = cos φ / √(1 − e²sin²φ).
     */
    public double getScaleFactor(double longitude, double latitude) {
        double lon = AngularUnit.radian.convertClipX(longitude, m_AngularUnit);
        double lat = AngularUnit.radian.convertClipY(latitude, m_AngularUnit);
        double sinLat = Math.sin(lat);
        double m = Math.cos(lat) / Math.sqrt(1.0 - m_Ellipsoid.e2() * sinLat * sinLat);

        if (polar) {
            double signedLat = southPole ? -lat : lat;
            if (Math.abs(signedLat - Math.PI / 2) < POLE_TOLERANCE) {
                return scaleFactor;
            }
            if (m < POLE_TOLERANCE) {
                return 1000000000.0;
            }
            return akm1 * tsfn(signedLat) / m;
        }
        double chi = conformalLatitude(lat);
        double denominator = cosChi1 * (1.0 + sinChi1 * Math.sin(chi) + cosChi1 * Math.cos(chi) * Math.cos(lon - originLongitudeRad));
        if (denominator < POLE_TOLERANCE) {
            // the point opposite the origin
            return 1000000000.0;
        }
        double ratio = m < POLE_TOLERANCE ? poleRatio : Math.cos(chi) / m;
        return akm1 * ratio / denominator;
    }

    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        while (count-- > 0) {
            double lon = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit);
            double lat = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);
            double dLon = lon - originLongitudeRad;
            double sinDLon = Math.sin(dLon);
            double cosDLon = Math.cos(dLon);
            double x;
            double y;

            if (polar) {
                // ρ = a·akm1·t; the south pole aspect is the north one with φ and cos Δλ negated
                if (southPole) {
                    lat = -lat;
                    cosDLon = -cosDLon;
                }
                double rho = Math.abs(lat - Math.PI / 2) < 1.0e-15 ? 0.0 : akm1 * tsfn(lat);
                x = rho * sinDLon;
                y = -rho * cosDLon;
            }
            else {
                // A = akm1 / (cos χ1·(1 + sin χ1·sin χ + cos χ1·cos χ·cos Δλ)), in units of a
                double chi = conformalLatitude(lat);
                double sinChi = Math.sin(chi);
                double cosChi = Math.cos(chi);
                double denominator = cosChi1 * (1.0 + sinChi1 * sinChi + cosChi1 * cosChi * cosDLon);
                // the point opposite the origin goes to infinity, capped as in the other projections
                double scale = denominator == 0.0 ? 1000000000.0 : akm1 / denominator;
                x = scale * cosChi * sinDLon;
                y = scale * (cosChi1 * sinChi - sinChi1 * cosChi * cosDLon);
            }

            x *= m_Ellipsoid.a();
            y *= m_Ellipsoid.a();
            dst[dstOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit) + falseEasting;
            dst[dstOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit) + falseNorthing;
        }
    }

    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        double e = m_Ellipsoid.e();

        while (count-- > 0) {
            double x = m_EllipsoidUnit.convert(src[srcOffset++] - falseEasting, m_LinearUnit) / m_Ellipsoid.a();
            double y = m_EllipsoidUnit.convert(src[srcOffset++] - falseNorthing, m_LinearUnit) / m_Ellipsoid.a();
            double rho = Math.sqrt(x * x + y * y);
            double t;           // tan(π/4 + χ/2); in the polar aspect −ρ/akm1
            double halfPi;
            double halfE;
            double chi;

            if (polar) {
                if (!southPole) {
                    y = -y;
                }
                t = -rho / akm1;
                chi = Math.PI / 2 + 2.0 * Math.atan(t);
                halfPi = -Math.PI / 2;
                halfE = -e / 2;
            }
            else {
                // angular distance c = 2·atan(ρ·cos χ1 / akm1) from the origin on the conformal sphere
                double c = 2.0 * Math.atan2(rho * cosChi1, akm1);
                double cosC = Math.cos(c);
                double sinC = Math.sin(c);
                double sinChi = rho == 0.0 ? cosC * sinChi1 : cosC * sinChi1 + y * sinC * cosChi1 / rho;
                chi = Math.asin(MathUtil.clip(sinChi, -1.0, 1.0));
                t = Math.tan(Math.PI / 4 + chi / 2);
                x *= sinC;
                y = rho * cosChi1 * cosC - y * sinChi1 * sinC;
                halfPi = Math.PI / 2;
                halfE = e / 2;
            }

            // φ = 2·atan(t·((1 + e·sin φ)/(1 − e·sin φ))^(e/2)) − π/2, iterated from φ = χ (the
            // polar aspect gives φ = π/2 − 2·atan(ρ/akm1·((1 − e·sin φ)/(1 + e·sin φ))^(e/2)))
            double lat = chi;
            for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
                double esinLat = e * Math.sin(lat);
                double next = 2.0 * Math.atan(t * Math.pow((1.0 + esinLat) / (1.0 - esinLat), halfE)) - halfPi;
                boolean converged = Math.abs(next - lat) < TOLERANCE;
                lat = next;
                if (converged) {
                    break;
                }
            }
            if (southPole) {
                lat = -lat;
            }
            double lon = (x == 0.0 && y == 0.0) ? 0.0 : Math.atan2(x, y);
            lon += originLongitudeRad;

            dst[dstOffset++] = m_AngularUnit.convert(lon, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convert(lat, AngularUnit.radian);
        }
    }
}
