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
 * Equidistant conic projection on the ellipsoid, with two standard parallels. Distances along the
 * meridians and along both standard parallels are true.
 */
public class EquidistantConic extends MIProProjection {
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

    private double centralMeridian;
    private double coneConstant;        // n
    private double coneArc;             // a*G, the arc from the apex of the cone to the equator
    private double originRadius;        // rho0, the radius of the origin latitude

    /**
     * The meridian arc is M(φ) = rectifyingRadius·(φ + arcCoef1·sin2φ + arcCoef2·sin4φ +
     * arcCoef3·sin6φ + arcCoef4·sin8φ), a series in the third flattening.
     */
    private double rectifyingRadius;
    private double arcCoef1;
    private double arcCoef2;
    private double arcCoef3;
    private double arcCoef4;

    // the footpoint series φ = μ + footCoef1·sin2μ + ... + footCoef4·sin8μ, with μ = M/rectifyingRadius
    private double footCoef1;
    private double footCoef2;
    private double footCoef3;
    private double footCoef4;

    public EquidistantConic() {
        super("Equidistant Conic");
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
    public EquidistantConic(AngularUnit angularUnit,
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
        if (projection instanceof EquidistantConic) {
            EquidistantConic p = (EquidistantConic) projection;
            return super.equals(p) && origin.equals(p.origin)
                && standardParallel1 == p.standardParallel1
                && standardParallel2 == p.standardParallel2
                && falseEasting == p.falseEasting
                && falseNorthing == p.falseNorthing;
        }
        return false;
    }

    public boolean equivalent(Projection projection) {
        if (projection instanceof EquidistantConic) {
            EquidistantConic p = (EquidistantConic) projection;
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
        return 6;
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

        // Third flattening (a-b)/(a+b); the series below are those of Helmert, to the fourth power.
        double n = (1 - Math.sqrt(1 - m_Ellipsoid.e2())) / (1 + Math.sqrt(1 - m_Ellipsoid.e2()));
        double n2 = n * n;
        double n3 = n2 * n;
        double n4 = n3 * n;
        rectifyingRadius = m_Ellipsoid.a() / (1 + n) * (1 + n2 / 4 + n4 / 64);
        arcCoef1 = -3 * n / 2 + 9 * n3 / 16;
        arcCoef2 = 15 * n2 / 16 - 15 * n4 / 32;
        arcCoef3 = -35 * n3 / 48;
        arcCoef4 = 315 * n4 / 512;
        footCoef1 = 3 * n / 2 - 27 * n3 / 32;
        footCoef2 = 21 * n2 / 16 - 55 * n4 / 32;
        footCoef3 = 151 * n3 / 96;
        footCoef4 = 1097 * n4 / 512;

        // n = a(m1 - m2)/(M2 - M1), or sin φ1 when the two parallels are the same.
        double m1 = parallelRadius(phi1);
        double arc1 = meridianArc(phi1);
        if (Math.abs(phi1 - phi2) < 1e-10) {
            coneConstant = Math.sin(phi1);
        }
        else {
            coneConstant = m_Ellipsoid.a() * (m1 - parallelRadius(phi2)) / (meridianArc(phi2) - arc1);
        }
        // Parallels symmetric about the equator give a cylinder, which this projection cannot map.
        if (!(Math.abs(coneConstant) > 1e-10)) {
            throw new IllegalArgumentException("Equidistant Conic: invalid standard parallels");
        }
        // aG = a·m1/n + M1, and rho = aG - M(φ).
        coneArc = m_Ellipsoid.a() * m1 / coneConstant + arc1;
        originRadius = coneArc - meridianArc(phi0);
    }

    /**
     * m = cos φ / sqrt(1 - e² sin² φ), the radius of the parallel divided by a.
     */
    private double parallelRadius(double phi) {
        double sinPhi = Math.sin(phi);
        return Math.cos(phi) / Math.sqrt(1 - m_Ellipsoid.e2() * sinPhi * sinPhi);
    }

    /**
     * The meridian arc from the equator to phi, in ellipsoid units.
     */
    private double meridianArc(double phi) {
        return rectifyingRadius * (phi + arcCoef1 * Math.sin(2 * phi) + arcCoef2 * Math.sin(4 * phi)
            + arcCoef3 * Math.sin(6 * phi) + arcCoef4 * Math.sin(8 * phi));
    }

    /**
     * Returns the scale along the parallel, k = n·rho/(a·m); the scale along the meridian is 1.
     */
    public double getScaleFactor(double lng, double lat) {
        double phi = AngularUnit.radian.convertClipY(lat, m_AngularUnit);
        double m = parallelRadius(phi);
        if (0.0 == m) {
            // the poles are lines, except the apex of the cone
            return 1000000000.0;
        }
        return coneConstant * (coneArc - meridianArc(phi)) / (m_Ellipsoid.a() * m);
    }

    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        while (count-- > 0) {
            double lambda = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit);
            double phi = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);

            // longitude from the central meridian, brought into -pi..pi
            double dLambda = lambda - centralMeridian;
            dLambda = adjustLongitude(dLambda);

            // x = rho sin θ, y = rho0 - rho cos θ with rho = aG - M(φ) and θ = n·Δλ
            double rho = coneArc - meridianArc(phi);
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

            // rectifying latitude μ, then the footpoint series gives φ
            double mu = (coneArc - rho) / rectifyingRadius;
            double phi = mu + footCoef1 * Math.sin(2 * mu) + footCoef2 * Math.sin(4 * mu)
                + footCoef3 * Math.sin(6 * mu) + footCoef4 * Math.sin(8 * mu);
            double lambda = centralMeridian + theta / coneConstant;
            // brought back into -pi..pi
            lambda = adjustLongitude(lambda);

            dst[dstOffset++] = m_AngularUnit.convertClipX(lambda, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convertClipY(phi, AngularUnit.radian);
        }
    }
}
