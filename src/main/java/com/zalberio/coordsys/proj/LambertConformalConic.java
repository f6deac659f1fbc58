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

/**
 * Lambert conformal conic projection on the ellipsoid, with two standard parallels (type 3). Type
 * 19 is the Belgian 1972 variant, which turns the cone by 29.2985 arc-seconds.
 */
public class LambertConformalConic extends MIProProjection {
    private DoublePoint origin;
    private double standardParallel1;
    private double standardParallel2;
    private double falseEasting;
    private double falseNorthing;
    private int projectionType;

    private Angle originLongitude;
    private Angle originLatitude;
    private Angle standardParallel1Angle;
    private Angle standardParallel2Angle;
    private Distance falseEastingDistance;
    private Distance falseNorthingDistance;

    // derived in computeConstants(), in radians and ellipsoid units

    private double centralMeridian;
    private double coneConstant;        // n
    private double coneScale;           // a·F, so that r = a·F·t^n
    private double originRadius;        // rF, the radius of the origin latitude
    private double rotation;            // the Belgian angle a, 0 for type 3

    /** The Belgian rotation, 29.2985 arc-seconds in radians. */
    private static final double BELGIAN_ROTATION = 29.2985 / 3600.0 * Math.PI / 180.0;

    public LambertConformalConic() {
        super("Lambert Conformal Conic");
    }

    /**
     * @param angularUnit the angular unit of the parameters and of longitudes and latitudes
     * @param linearUnit the linear unit of the false easting and northing and of projected x and y
     * @param ellipsoid the ellipsoid
     * @param origin the origin longitude (x) and latitude (y)
     * @param standardParallel1 the first standard parallel
     * @param standardParallel2 the second standard parallel
     * @param falseEasting the false easting
     * @param falseNorthing the false northing
     * @param projectionType 3, or 19 for the Belgian variant
     */
    public LambertConformalConic(AngularUnit angularUnit,
                                 LinearUnit linearUnit,
                                 Ellipsoid ellipsoid,
                                 DoublePoint origin,
                                 double standardParallel1,
                                 double standardParallel2,
                                 double falseEasting,
                                 double falseNorthing,
                                 int projectionType) {
        this();
        init(angularUnit, linearUnit, ellipsoid);
        this.origin = new DoublePoint(origin);
        this.standardParallel1 = standardParallel1;
        this.standardParallel2 = standardParallel2;
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        this.projectionType = projectionType;
        this.originLongitude = new Angle(origin.x, angularUnit);
        this.originLatitude = new Angle(origin.y, angularUnit);
        this.standardParallel1Angle = new Angle(standardParallel1, angularUnit);
        this.standardParallel2Angle = new Angle(standardParallel2, angularUnit);
        this.falseEastingDistance = new Distance(falseEasting, linearUnit);
        this.falseNorthingDistance = new Distance(falseNorthing, linearUnit);
        computeConstants();
    }

    /**
     * params holds, in MapBasic order, the origin longitude, the origin latitude, the two standard
     * parallels, the false easting and the false northing, and optionally the type (3 if absent).
     */
    public void init(AngularUnit angularUnit,
                     LinearUnit linearUnit,
                     Ellipsoid ellipsoid,
                     MeasuredQuantity[] params) {
        init(angularUnit, linearUnit, ellipsoid);
        this.origin = new DoublePoint(params[0].getScalarValue(angularUnit), params[1].getScalarValue(angularUnit));
        this.standardParallel1 = params[2].getScalarValue(angularUnit);
        this.standardParallel2 = params[3].getScalarValue(angularUnit);
        this.falseEasting = params[4].getScalarValue(linearUnit);
        this.falseNorthing = params[5].getScalarValue(linearUnit);
        this.originLongitude = new Angle(origin.x, angularUnit);
        this.originLatitude = new Angle(origin.y, angularUnit);
        this.standardParallel1Angle = new Angle(standardParallel1, angularUnit);
        this.standardParallel2Angle = new Angle(standardParallel2, angularUnit);
        this.falseEastingDistance = new Distance(falseEasting, linearUnit);
        this.falseNorthingDistance = new Distance(falseNorthing, linearUnit);
        if (params.length == 7)
            this.projectionType = (int) params[6].getScalarValue();
        else
            this.projectionType = 3;
        computeConstants();
    }

    public String getWellKnownText() {
        return new StringBuffer().append("PROJECTION[\"").append(getName()).append("\"],")
            .append("PARAMETER[\"Central_Meridian\",").append(origin.x).append("],")
            .append("PARAMETER[\"Latitude_of_Origin\",").append(origin.y).append("],")
            .append("PARAMETER[\"Standard_Parallel_1\",").append(standardParallel1).append("],")
            .append("PARAMETER[\"Standard_Parallel_2\",").append(standardParallel2).append("],")
            .append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],")
            .append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("]").toString();
    }

    public boolean equals(Projection projection) {
        if (projection instanceof LambertConformalConic) {
            LambertConformalConic p = (LambertConformalConic) projection;
            return super.equals(p) && origin.equals(p.origin)
                && standardParallel1 == p.standardParallel1
                && standardParallel2 == p.standardParallel2
                && falseEasting == p.falseEasting
                && falseNorthing == p.falseNorthing
                && projectionType == p.projectionType;
        }
        return false;
    }

    public boolean equivalent(Projection projection) {
        if (projection instanceof LambertConformalConic) {
            LambertConformalConic p = (LambertConformalConic) projection;
            return super.equivalent(p)
                && originLongitude.equivalent(p.originLongitude)
                && originLatitude.equivalent(p.originLatitude)
                && standardParallel1Angle.equivalent(p.standardParallel1Angle)
                && standardParallel2Angle.equivalent(p.standardParallel2Angle)
                && falseEastingDistance.equivalent(p.falseEastingDistance)
                && falseNorthingDistance.equivalent(p.falseNorthingDistance)
                && projectionType == p.projectionType;
        }
        return false;
    }

    /**
     * Returns 3, or 19 for the Belgian variant.
     */
    public int getType() {
        return projectionType;
    }

    /**
     * The type is not included; getType gives it.
     */
    public double[] getParamArray(AngularUnit au, LinearUnit lu) {
        return new double[] {
            au.convert(origin.x, m_AngularUnit),
            au.convert(origin.y, m_AngularUnit),
            au.convert(standardParallel1, m_AngularUnit),
            au.convert(standardParallel2, m_AngularUnit),
            lu.convert(falseEasting, m_LinearUnit),
            lu.convert(falseNorthing, m_LinearUnit)
        };
    }

    private void computeConstants() {
        // Any type other than 19 is the plain two-parallel form.
        if (projectionType != 19) {
            projectionType = 3;
        }
        if (projectionType == 19) {
            name = "Lambert Conformal Conic (Belgium)";
            rotation = BELGIAN_ROTATION;
        }
        else {
            name = "Lambert Conformal Conic";
            rotation = 0.0;
        }

        centralMeridian = AngularUnit.radian.convertClipX(origin.x, m_AngularUnit);
        double phi0 = AngularUnit.radian.convertClipY(origin.y, m_AngularUnit);
        double phi1 = AngularUnit.radian.convertClipY(standardParallel1, m_AngularUnit);
        double phi2 = AngularUnit.radian.convertClipY(standardParallel2, m_AngularUnit);

        // n = (ln m1 - ln m2)/(ln t1 - ln t2), or sin φ1 when the two parallels are the same.
        double m1 = parallelRadius(phi1);
        double t1 = computeT(phi1);
        if (Math.abs(phi1 - phi2) < 1e-10) {
            coneConstant = Math.sin(phi1);
        }
        else {
            coneConstant = (Math.log(m1) - Math.log(parallelRadius(phi2))) / (Math.log(t1) - Math.log(computeT(phi2)));
        }
        // Parallels symmetric about the equator, or at a pole, leave no usable cone.
        if (!(Math.abs(coneConstant) > 1e-10) || Double.isInfinite(coneConstant)) {
            throw new IllegalArgumentException("Lambert Conformal Conic: invalid standard parallels");
        }
        // F = m1/(n·t1^n)
        coneScale = m_Ellipsoid.a() * m1 / (coneConstant * Math.pow(t1, coneConstant));
        originRadius = radius(phi0);
    }

    /**
     * m = cos φ / sqrt(1 - e² sin² φ), the radius of the parallel divided by a.
     */
    private double parallelRadius(double phi) {
        double sinPhi = Math.sin(phi);
        return Math.cos(phi) / Math.sqrt(1 - m_Ellipsoid.e2() * sinPhi * sinPhi);
    }

    /**
     * t = tan(π/4 - φ/2) / ((1 - e sin φ)/(1 + e sin φ))^(e/2)
     */
    private double computeT(double phi) {
        double eSin = m_Ellipsoid.e() * Math.sin(phi);
        return Math.tan(Math.PI / 4 - phi / 2) / Math.pow((1 - eSin) / (1 + eSin), m_Ellipsoid.e() / 2);
    }

    /**
     * r = a·F·t^n, in ellipsoid units.
     */
    private double radius(double phi) {
        double r = coneScale * Math.pow(computeT(phi), coneConstant);
        // The pole on the far side of the apex is at infinity; a large finite value stands for it.
        if (Double.isInfinite(r)) {
            r = (r > 0) ? 1.0e18 : -1.0e18;
        }
        return r;
    }

    /**
     * Returns the scale, k = n·r/(a·m), the same in all directions.
     */
    public double getScaleFactor(double lng, double lat) {
        double phi = AngularUnit.radian.convertClipY(lat, m_AngularUnit);
        double m = parallelRadius(phi);
        if (0.0 == m) {
            return 1000000000.0;
        }
        return coneConstant * radius(phi) / (m_Ellipsoid.a() * m);
    }

    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        while (count-- > 0) {
            double lambda = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit);
            double phi = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);

            // longitude from the central meridian, brought into -pi..pi
            double dLambda = lambda - centralMeridian;
            dLambda = adjustLongitude(dLambda);

            // E = r sin(θ - a), N = rF - r cos(θ - a) with θ = n·Δλ; a is 0 but for Belgium
            double r = radius(phi);
            double theta = coneConstant * dLambda - rotation;
            double x = r * Math.sin(theta);
            double y = originRadius - r * Math.cos(theta);

            dst[dstOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit) + falseEasting;
            dst[dstOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit) + falseNorthing;
        }
    }

    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        while (count-- > 0) {
            double x = m_EllipsoidUnit.convert(src[srcOffset++] - falseEasting, m_LinearUnit);
            double y = originRadius - m_EllipsoidUnit.convert(src[srcOffset++] - falseNorthing, m_LinearUnit);

            // r and θ take the sign of n, so that a cone opening to the south works too
            double r = Math.sqrt(x * x + y * y);
            if (coneConstant < 0) {
                r = -r;
                x = -x;
                y = -y;
            }
            double theta = Math.atan2(x, y);
            double lambda = centralMeridian + (theta + rotation) / coneConstant;
            // brought back into -pi..pi
            lambda = adjustLongitude(lambda);

            double phi;
            if (0.0 == r) {
                // the apex of the cone
                phi = (coneConstant > 0) ? Math.PI / 2 : -Math.PI / 2;
            }
            else {
                // t = (r/(a·F))^(1/n), then φ = π/2 - 2 atan(t·((1 - e sin φ)/(1 + e sin φ))^(e/2))
                // by iteration from the spherical value
                double t = Math.pow(r / coneScale, 1 / coneConstant);
                phi = Math.PI / 2 - 2 * Math.atan(t);
                for (int i = 0; i < 15; i++) {
                    double eSin = m_Ellipsoid.e() * Math.sin(phi);
                    double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - eSin) / (1 + eSin), m_Ellipsoid.e() / 2));
                    double dPhi = next - phi;
                    phi = next;
                    if (Math.abs(dPhi) < 1e-14) {
                        break;
                    }
                }
            }

            dst[dstOffset++] = m_AngularUnit.convertClipX(lambda, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convertClipY(phi, AngularUnit.radian);
        }
    }
}
