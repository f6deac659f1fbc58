package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.MathUtil;

/**
 * The Krovak oblique conformal conic projection: the ellipsoid goes conformally onto a Gaussian
 * sphere, which a Lambert conic whose axis lies at the co-latitude azimuth from the sphere's pole
 * projects with the pseudo standard parallel fixed at 78°30'. The output is east/north
 * (easting = −westing, northing = −southing), so coordinates in the Czech Republic are negative.
 * Longitudes, including the longitude of origin, are measured from the prime meridian kept here
 * (Ferro for the Czech and Slovak datum).
 */
public class Krovak extends MIProProjection {
    private DoublePoint origin;
    private double azimuth;
    private double scaleFactor;
    private double falseEasting;
    private double falseNorthing;
    private PrimeMeridian primeMeridian;
    private Angle originLongitude;
    private Angle originLatitude;
    private Angle azimuthAngle;
    private Distance falseEastingDistance;
    private Distance falseNorthingDistance;

    // set by computeConstants(); lengths in the ellipsoid's unit
    private double originLongitudeRad;
    private double sinAzimuth;
    private double cosAzimuth;
    private double gaussRadius;         // A
    private double exponentB;           // B
    private double constantT0;          // t0
    private double coneConstant;        // n = sin(pseudo standard parallel)
    private double radiusTerm;          // r0·tan^n(π/4 + φp/2)
    private double tanHalfParallel;     // tan(π/4 + φp/2)
    private double radiusR0;            // r0

    /** The latitude of the pseudo standard parallel, 78°30', in degrees. */
    private static final double PSEUDO_STANDARD_PARALLEL = 78.5;
    private static final int MAX_ITERATIONS = 15;
    private static final double TOLERANCE = 1.0e-12;

    public Krovak() {
        super("Krovak");
    }

    /**
     * @param angularUnit the angular unit
     * @param linearUnit the linear unit
     * @param ellipsoid the ellipsoid
     * @param origin the longitude of origin (x) and the latitude of the projection centre (y)
     * @param azimuth the co-latitude of the cone axis
     * @param scaleFactor the scale factor on the pseudo standard parallel
     * @param falseEasting the false easting in the linear unit
     * @param falseNorthing the false northing in the linear unit
     * @param primeMeridian the meridian the longitudes are measured from
     */
    public Krovak(AngularUnit angularUnit,
                  LinearUnit linearUnit,
                  Ellipsoid ellipsoid,
                  DoublePoint origin,
                  double azimuth,
                  double scaleFactor,
                  double falseEasting,
                  double falseNorthing,
                  PrimeMeridian primeMeridian) {
        this();
        init(angularUnit, linearUnit, ellipsoid);
        this.origin = new DoublePoint(origin);
        this.azimuth = azimuth;
        this.scaleFactor = scaleFactor;
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        this.primeMeridian = primeMeridian == null ? PrimeMeridian.greenwich : primeMeridian;
        this.originLongitude = new Angle(origin.x, angularUnit);
        this.originLatitude = new Angle(origin.y, angularUnit);
        this.azimuthAngle = new Angle(azimuth, angularUnit);
        this.falseEastingDistance = new Distance(falseEasting, linearUnit);
        this.falseNorthingDistance = new Distance(falseNorthing, linearUnit);
        computeConstants();
    }

    /**
     * params: longitude of origin, latitude of the projection centre, azimuth, scale factor,
     * false easting, false northing. The prime meridian is Greenwich.
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity[] params) {
        init(angularUnit, linearUnit, ellipsoid);
        origin = new DoublePoint(params[0].getScalarValue(angularUnit), params[1].getScalarValue(angularUnit));
        azimuth = params[2].getScalarValue(angularUnit);
        scaleFactor = params[3].getScalarValue();
        falseEasting = params[4].getScalarValue(linearUnit);
        falseNorthing = params[5].getScalarValue(linearUnit);
        primeMeridian = PrimeMeridian.greenwich;
        originLongitude = new Angle(origin.x, angularUnit);
        originLatitude = new Angle(origin.y, angularUnit);
        azimuthAngle = new Angle(azimuth, angularUnit);
        falseEastingDistance = new Distance(falseEasting, linearUnit);
        falseNorthingDistance = new Distance(falseNorthing, linearUnit);
        computeConstants();
    }

    public String getWellKnownText() {
        return new StringBuffer().append("PROJECTION[\"").append(getName()).append("\"],")
            .append("PARAMETER[\"Longitude_Of_Center\",").append(origin.x).append("],")
            .append("PARAMETER[\"Latitude_Of_Center\",").append(origin.y).append("],")
            .append("PARAMETER[\"Azimuth\",").append(azimuth).append("],")
            .append("PARAMETER[\"Pseudo_Standard_Parallel_1\",")
            .append(m_AngularUnit.convert(PSEUDO_STANDARD_PARALLEL, AngularUnit.degree)).append("],")
            .append("PARAMETER[\"Scale_Factor\",").append(scaleFactor).append("],")
            .append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],")
            .append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("],")
            .append(primeMeridian.getWellKnownText()).toString();
    }

    public boolean equals(Projection proj) {
        if (proj instanceof Krovak) {
            Krovak krovak = (Krovak) proj;
            return super.equals(krovak)
                && origin.equals(krovak.origin)
                && azimuth == krovak.azimuth
                && scaleFactor == krovak.scaleFactor
                && falseEasting == krovak.falseEasting
                && falseNorthing == krovak.falseNorthing
                && primeMeridian.getLongitude() == krovak.primeMeridian.getLongitude()
                && primeMeridian.getAngularUnit().equals(krovak.primeMeridian.getAngularUnit());
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof Krovak) {
            Krovak krovak = (Krovak) proj;
            return super.equivalent(krovak)
                && originLongitude.equivalent(krovak.originLongitude)
                && originLatitude.equivalent(krovak.originLatitude)
                && azimuthAngle.equivalent(krovak.azimuthAngle)
                && scaleFactor == krovak.scaleFactor
                && falseEastingDistance.equivalent(krovak.falseEastingDistance)
                && falseNorthingDistance.equivalent(krovak.falseNorthingDistance)
                && primeMeridian.equivalent(krovak.primeMeridian);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 32;
    }

    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
        return new double[] {
            angularUnit.convert(origin.x, m_AngularUnit),
            angularUnit.convert(origin.y, m_AngularUnit),
            angularUnit.convert(azimuth, m_AngularUnit),
            scaleFactor,
            linearUnit.convert(falseEasting, m_LinearUnit),
            linearUnit.convert(falseNorthing, m_LinearUnit)
        };
    }

    private void computeConstants() {
        originLongitudeRad = AngularUnit.radian.convertClipX(origin.x, m_AngularUnit);
        double centreLatitude = AngularUnit.radian.convertClipY(origin.y, m_AngularUnit);
        double azimuthRad = AngularUnit.radian.convert(azimuth, m_AngularUnit);
        double parallel = AngularUnit.radian.convert(PSEUDO_STANDARD_PARALLEL, AngularUnit.degree);
        double e = m_Ellipsoid.e();
        double e2 = m_Ellipsoid.e2();
        double sinLat = Math.sin(centreLatitude);
        double cosLat = Math.cos(centreLatitude);

        sinAzimuth = Math.sin(azimuthRad);
        cosAzimuth = Math.cos(azimuthRad);

        // A = a·√(1 − e²) / (1 − e²sin²φC), B = √(1 + e²cos⁴φC / (1 − e²)), γ0 = asin(sin φC / B)
        gaussRadius = m_Ellipsoid.a() * Math.sqrt(1.0 - e2) / (1.0 - e2 * sinLat * sinLat);
        exponentB = Math.sqrt(1.0 + e2 * Math.pow(cosLat, 4) / (1.0 - e2));
        double gamma0 = Math.asin(MathUtil.clip(sinLat / exponentB, -1.0, 1.0));

        // t0 = tan(π/4 + γ0/2)·((1 + e·sin φC)/(1 − e·sin φC))^(e·B/2) / tan^B(π/4 + φC/2)
        constantT0 = Math.tan(Math.PI / 4 + gamma0 / 2)
            * Math.pow((1.0 + e * sinLat) / (1.0 - e * sinLat), e * exponentB / 2)
            / Math.pow(Math.tan(Math.PI / 4 + centreLatitude / 2), exponentB);

        // n = sin φp, r0 = kp·A / tan φp
        coneConstant = Math.sin(parallel);
        radiusR0 = scaleFactor * gaussRadius / Math.tan(parallel);
        tanHalfParallel = Math.tan(Math.PI / 4 + parallel / 2);
        radiusTerm = radiusR0 * Math.pow(tanHalfParallel, coneConstant);
    }

    /**
     * U, the latitude on the Gaussian sphere:
     * 2·(atan(t0·tan^B(φ/2 + π/4) / ((1 + e·sin φ)/(1 − e·sin φ))^(e·B/2)) − π/4).
     */
    private double sphereLatitude(double latitude) {
        double esinLat = m_Ellipsoid.e() * Math.sin(latitude);
        return 2.0 * (Math.atan(constantT0 * Math.pow(Math.tan(latitude / 2 + Math.PI / 4), exponentB)
            / Math.pow((1.0 + esinLat) / (1.0 - esinLat), m_Ellipsoid.e() * exponentB / 2)) - Math.PI / 4);
    }

    /**
     * k = n·r·B·cos U / (ν·cos φ·cos T): the scale of the cone on the sphere, n·r / (A·cos T),
     * times that of the sphere on the ellipsoid, A·B·cos U / (ν·cos φ).
     */
    public double getScaleFactor(double longitude, double latitude) {
        double lon = AngularUnit.radian.convertClipX(longitude, m_AngularUnit);
        double lat = AngularUnit.radian.convertClipY(latitude, m_AngularUnit);
        double u = sphereLatitude(lat);
        double v = exponentB * (originLongitudeRad - lon);
        double t = Math.asin(MathUtil.clip(cosAzimuth * Math.sin(u) + sinAzimuth * Math.cos(u) * Math.cos(v), -1.0, 1.0));
        double sinLat = Math.sin(lat);
        double denominator = Math.cos(lat) * Math.cos(t) * m_Ellipsoid.a() / Math.sqrt(1.0 - m_Ellipsoid.e2() * sinLat * sinLat);
        if (denominator == 0.0) {
            return 1000000000.0;
        }
        double r = radiusTerm / Math.pow(Math.tan(t / 2 + Math.PI / 4), coneConstant);
        return coneConstant * r * exponentB * Math.cos(u) / denominator;
    }

    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        while (count-- > 0) {
            double lon = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit);
            double lat = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);

            // U, V on the sphere; T, D on the sphere turned so that the cone axis is its pole
            double u = sphereLatitude(lat);
            double v = exponentB * (originLongitudeRad - lon);
            double t = Math.asin(MathUtil.clip(cosAzimuth * Math.sin(u) + sinAzimuth * Math.cos(u) * Math.cos(v), -1.0, 1.0));
            double cosT = Math.cos(t);
            double d = cosT == 0.0 ? 0.0 : Math.asin(MathUtil.clip(Math.cos(u) * Math.sin(v) / cosT, -1.0, 1.0));

            // θ = n·D, r = r0·tan^n(π/4 + φp/2) / tan^n(T/2 + π/4)
            double theta = coneConstant * d;
            double r = radiusTerm / Math.pow(Math.tan(t / 2 + Math.PI / 4), coneConstant);
            double southing = r * Math.cos(theta);
            double westing = r * Math.sin(theta);

            dst[dstOffset++] = m_LinearUnit.convert(-westing, m_EllipsoidUnit) + falseEasting;
            dst[dstOffset++] = m_LinearUnit.convert(-southing, m_EllipsoidUnit) + falseNorthing;
        }
    }

    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        double e = m_Ellipsoid.e();

        while (count-- > 0) {
            double westing = -m_EllipsoidUnit.convert(src[srcOffset++] - falseEasting, m_LinearUnit);
            double southing = -m_EllipsoidUnit.convert(src[srcOffset++] - falseNorthing, m_LinearUnit);

            // r' and θ' give D' and T' on the turned sphere
            double r = Math.sqrt(southing * southing + westing * westing);
            double theta = Math.atan2(westing, southing);
            double d = theta / coneConstant;
            double t = r == 0.0 ? Math.PI / 2
                : 2.0 * (Math.atan(Math.pow(radiusR0 / r, 1.0 / coneConstant) * tanHalfParallel) - Math.PI / 4);

            // back to U', V' on the Gaussian sphere
            double u = Math.asin(MathUtil.clip(cosAzimuth * Math.sin(t) - sinAzimuth * Math.cos(t) * Math.cos(d), -1.0, 1.0));
            double cosU = Math.cos(u);
            double v = cosU == 0.0 ? 0.0 : Math.asin(MathUtil.clip(Math.cos(t) * Math.sin(d) / cosU, -1.0, 1.0));
            double lon = originLongitudeRad - v / exponentB;

            // φ = 2·(atan(t0^(−1/B)·tan^(1/B)(U'/2 + π/4)·((1 + e·sin φ)/(1 − e·sin φ))^(e/2)) − π/4),
            // iterated from φ = U'
            double base = Math.pow(Math.tan(u / 2 + Math.PI / 4) / constantT0, 1.0 / exponentB);
            double lat = u;
            for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
                double esinLat = e * Math.sin(lat);
                double next = 2.0 * (Math.atan(base * Math.pow((1.0 + esinLat) / (1.0 - esinLat), e / 2)) - Math.PI / 4);
                boolean converged = Math.abs(next - lat) < TOLERANCE;
                lat = next;
                if (converged) {
                    break;
                }
            }

            dst[dstOffset++] = m_AngularUnit.convert(lon, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convert(lat, AngularUnit.radian);
        }
    }
}
