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
 * Albers equal-area conic projection on the ellipsoid, with two standard parallels.
 */
public class AlbersEqualAreaConic extends MIProProjection {
    private DoublePoint origin;
    private double standardParallel1;
    private double standardParallel2;
    private double falseEasting;
    private double falseNorthing;

    private Angle originLongitude;
    private Angle originLatitude;
    private Angle standardParallel1Angle;
    private Angle standardParallel2Angle;
    private Distance falseEastingDistance;
    private Distance falseNorthingDistance;

    // derived in computeConstants(), in radians and ellipsoid units

    private boolean sphere;
    private double  centralMeridian;
    private double  coneConstant;       // n
    private double  coneC;              // C = m1² + n·q1
    private double  originRadius;       // rho0, the radius of the origin latitude
    private double  qPolar;             // q at the north pole

    // authalic-to-geodetic series, used as the first guess of the inverse
    private double  seriesA;
    private double  seriesB;
    private double  seriesC;

    public AlbersEqualAreaConic() {
        super("Albers Equal Area Conic");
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
     */
    public AlbersEqualAreaConic(AngularUnit angularUnit,
                                LinearUnit linearUnit,
                                Ellipsoid ellipsoid,
                                DoublePoint origin,
                                double standardParallel1,
                                double standardParallel2,
                                double falseEasting,
                                double falseNorthing) {
        this();
        init(angularUnit, linearUnit, ellipsoid);
        this.origin = new DoublePoint(origin);
        this.standardParallel1 = standardParallel1;
        this.standardParallel2 = standardParallel2;
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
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
     * parallels, the false easting and the false northing.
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
        if (projection instanceof AlbersEqualAreaConic) {
            AlbersEqualAreaConic p = (AlbersEqualAreaConic) projection;
            return super.equals(p) && origin.equals(p.origin)
                && standardParallel1 == p.standardParallel1
                && standardParallel2 == p.standardParallel2
                && falseEasting == p.falseEasting
                && falseNorthing == p.falseNorthing;
        }
        return false;
    }

    public boolean equivalent(Projection projection) {
        if (projection instanceof AlbersEqualAreaConic) {
            AlbersEqualAreaConic p = (AlbersEqualAreaConic) projection;
            return super.equivalent(p)
                && originLongitude.equivalent(p.originLongitude)
                && originLatitude.equivalent(p.originLatitude)
                && standardParallel1Angle.equivalent(p.standardParallel1Angle)
                && standardParallel2Angle.equivalent(p.standardParallel2Angle)
                && falseEastingDistance.equivalent(p.falseEastingDistance)
                && falseNorthingDistance.equivalent(p.falseNorthingDistance);
        }
        return false;
    }

    public int getType() {
        return 9;
    }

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
        centralMeridian = AngularUnit.radian.convertClipX(origin.x, m_AngularUnit);
        double phi0 = AngularUnit.radian.convertClipY(origin.y, m_AngularUnit);
        double phi1 = AngularUnit.radian.convertClipY(standardParallel1, m_AngularUnit);
        double phi2 = AngularUnit.radian.convertClipY(standardParallel2, m_AngularUnit);

        sphere = 0.0 == m_Ellipsoid.e2();
        qPolar = computeQ(Math.PI / 2);

        // n = (m1² - m2²)/(q2 - q1), or sin φ1 when the two parallels are the same.
        double m1 = parallelRadius(phi1);
        double q1 = computeQ(phi1);
        if (Math.abs(phi1 - phi2) < 1e-10) {
            coneConstant = Math.sin(phi1);
        }
        else {
            double m2 = parallelRadius(phi2);
            coneConstant = (m1 * m1 - m2 * m2) / (computeQ(phi2) - q1);
        }
        // Parallels symmetric about the equator give a cylinder, which this projection cannot map.
        if (!(Math.abs(coneConstant) > 1e-10)) {
            throw new IllegalArgumentException("Albers Equal Area Conic: invalid standard parallels");
        }
        coneC = m1 * m1 + coneConstant * q1;
        originRadius = radius(computeQ(phi0));

        // β + ca·sin2β + cb·sin4β + cc·sin6β, folded as in LambertAzimuthalEqualArea
        double e2 = m_Ellipsoid.e2();
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        double ca = e2 / 3.0 + 31.0 * e4 / 180.0 + 517.0 * e6 / 5040.0;
        double cb = 23.0 * e4 / 360.0 + 251.0 * e6 / 3780.0;
        double cc = 761.0 * e6 / 45360.0;
        seriesA = ca - cc;
        seriesB = 2.0 * cb;
        seriesC = 4.0 * cc;
    }

    /**
     * m = cos φ / sqrt(1 - e² sin² φ), the radius of the parallel divided by a.
     */
    private double parallelRadius(double phi) {
        double sinPhi = Math.sin(phi);
        return Math.cos(phi) / Math.sqrt(1 - m_Ellipsoid.e2() * sinPhi * sinPhi);
    }

    /**
     * q = (1 - e²)·(sin φ/(1 - e² sin² φ) - ln((1 - e sin φ)/(1 + e sin φ))/(2e)); 2 sin φ on a
     * sphere.
     */
    private double computeQ(double phi) {
        double sinPhi = Math.sin(phi);
        if (sphere) {
            return 2.0 * sinPhi;
        }
        double e = m_Ellipsoid.e();
        double eSin = e * sinPhi;
        return (1 - m_Ellipsoid.e2()) * (sinPhi / (1 - eSin * eSin) - Math.log((1 - eSin) / (1 + eSin)) / (2 * e));
    }

    /**
     * rho = a·sqrt(C - n·q)/n, in ellipsoid units; points beyond the apex are put at the apex.
     */
    private double radius(double q) {
        double c = coneC - coneConstant * q;
        if (c < 0.0) {
            c = 0.0;
        }
        return m_Ellipsoid.a() * Math.sqrt(c) / coneConstant;
    }

    /**
     * Returns the scale along the parallel, k = n·rho/(a·m); the scale along the meridian is 1/k.
     */
    public double getScaleFactor(double lng, double lat) {
        double phi = AngularUnit.radian.convertClipY(lat, m_AngularUnit);
        double m = parallelRadius(phi);
        if (0.0 == m) {
            return 1000000000.0;
        }
        return coneConstant * radius(computeQ(phi)) / (m_Ellipsoid.a() * m);
    }

    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        while (count-- > 0) {
            double lambda = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit);
            double phi = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);

            // longitude from the central meridian, brought into -pi..pi
            double dLambda = lambda - centralMeridian;
            dLambda = adjustLongitude(dLambda);

            // x = rho sin θ, y = rho0 - rho cos θ with θ = n·Δλ
            double rho = radius(computeQ(phi));
            double theta = coneConstant * dLambda;
            double x = rho * Math.sin(theta);
            double y = originRadius - rho * Math.cos(theta);

            dst[dstOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit) + falseEasting;
            dst[dstOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit) + falseNorthing;
        }
    }

    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        while (count-- > 0) {
            double x = m_EllipsoidUnit.convert(src[srcOffset++] - falseEasting, m_LinearUnit);
            double y = originRadius - m_EllipsoidUnit.convert(src[srcOffset++] - falseNorthing, m_LinearUnit);

            // rho and θ take the sign of n, so that a cone opening to the south works too
            double rho = Math.sqrt(x * x + y * y);
            if (coneConstant < 0) {
                rho = -rho;
                x = -x;
                y = -y;
            }
            double theta = Math.atan2(x, y);
            double lambda = centralMeridian + theta / coneConstant;
            // brought back into -pi..pi
            lambda = adjustLongitude(lambda);

            // q = (C - rho²n²/a²)/n, then the authalic latitude β = asin(q/qPolar)
            double rn = rho * coneConstant / m_Ellipsoid.a();
            double q = (coneC - rn * rn) / coneConstant;
            double beta = Math.asin(MathUtil.clip(q / qPolar, -1.0, 1.0));
            double phi;
            if (sphere) {
                phi = beta;
            }
            else {
                // first guess from the series, then Newton steps on q(φ) (Snyder 3-16)
                double c2b = Math.cos(2.0 * beta);
                phi = beta + Math.sin(2.0 * beta) * (seriesA + c2b * (seriesB + c2b * seriesC));
                for (int i = 0; i < 10; i++) {
                    double cosPhi = Math.cos(phi);
                    if (cosPhi < 1e-12) {
                        break;
                    }
                    double sinPhi = Math.sin(phi);
                    double w = 1 - m_Ellipsoid.e2() * sinPhi * sinPhi;
                    double dPhi = w * w / (2 * cosPhi) * (q - computeQ(phi)) / (1 - m_Ellipsoid.e2());
                    phi += dPhi;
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
