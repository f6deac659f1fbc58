/*
 * Maps geographic coordinates to plane coordinates and back with an oblique stereographic
 * projection of a conformal sphere. Latitudes and longitudes are first carried onto a sphere whose
 * radius is the geometric mean of the ellipsoid's curvatures at the center, then projected from
 * the point opposite the center. The constructor with arguments, or init with a parameter array,
 * stores the parameters in the projection's own units and then calls initConstants. That method
 * fills the derived fields read by forward, inverse and getScaleFactor, so an instance built with
 * the no-argument constructor needs init before any of them. forward and inverse share
 * toConformalSphere and fromConformalSphere.
 */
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
 * This class implements the Double Stereographic projection.
 */
public class DoubleStereographic extends MIProProjection {
    /**
     * Center longitude in x and latitude in y, both in the angular unit given at construction;
     * getWellKnownText, equals and getParamArray use these raw values.
     */
    private DoublePoint m_centerPoint;
    /**
     * Multiplier applied to easting and northing in forward and divided out in inverse; it has no
     * unit.
     */
    private double m_scaleFactor;
    /**
     * False offsets are held in the projection's linear unit and are added only after the
     * conversion out of the ellipsoid's unit.
     */
    private double m_falseEasting;
    private double m_falseNorthing;
    /**
     * Unit-carrying copies of the same parameters, compared by equivalent so that a center given
     * in degrees matches the same center given in radians.
     */
    private Angle m_centerLongitude;
    private Angle m_centerLatitude;
    private Distance m_falseEastingDistance;
    private Distance m_falseNorthingDistance;

    /**
     * Set only by initConstants: the exponent n that scales longitude onto the conformal sphere,
     * the constant C, the conformal latitude χ0 of the center, the center longitude times n, and
     * the conformal sphere's radius in ellipsoid units; angles are in radians.
     */
    private double m_conformalExponent;
    private double m_conformalConstant;
    private double m_conformalLatitude;
    private double m_originLongitude;
    private double m_radiusOfCurvature;

    /**
     * Creates the Double Stereographic projection.
     */
    public DoubleStereographic() {
        super("Double Stereographic");
    }

    /**
     * Creates the Double Stereographic projection.
     */
    public DoubleStereographic(AngularUnit angularUnit,
                               LinearUnit linearUnit,
                               Ellipsoid ellipsoid,
                               DoublePoint centerPoint,
                               double scaleFactor,
                               double falseEasting,
                               double falseNorthing) {
        // The three-argument init runs before initConstants, which reads m_Ellipsoid and the unit
        // fields.
        this();
        init(angularUnit, linearUnit, ellipsoid);

        m_centerPoint = new DoublePoint(centerPoint);
        m_scaleFactor = scaleFactor;
        m_falseEasting = falseEasting;
        m_falseNorthing = falseNorthing;

        m_centerLongitude = new Angle(centerPoint.x, angularUnit);
        m_centerLatitude = new Angle(centerPoint.y, angularUnit);
        m_falseEastingDistance = new Distance(m_falseEasting, linearUnit);
        m_falseNorthingDistance = new Distance(m_falseNorthing, linearUnit);

        initConstants();
    }

    /**
     * Initializes the Double Stereographic projection.
     *
     * @param angularUnit the AngularUnit to use for this projection
     * @param linearUnit  the LinearUnit to use for this projection
     * @param ellipsoid   the Ellipsoid to use for this projection
     * @param parameters  the initialization parameters
     *                    MeasuredQuantity[0] = centerLongitude
     *                    MeasuredQuantity[1] = centerLatitude
     *                    MeasuredQuantity[2] = scaleFactor
     *                    MeasuredQuantity[3] = falseEasting
     *                    MeasuredQuantity[4] = falseNorthing
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity[] parameters) {
        init(angularUnit, linearUnit, ellipsoid);
        // Angles are read in angularUnit, offsets in linearUnit and the scale factor with no unit;
        // the index order matches the array getParamArray returns.
        DoublePoint centerPoint = new DoublePoint(parameters[0].getScalarValue(angularUnit), parameters[1].getScalarValue(angularUnit));
        m_centerPoint = centerPoint;
        m_scaleFactor = parameters[2].getScalarValue();
        m_falseEasting = parameters[3].getScalarValue(linearUnit);
        m_falseNorthing = parameters[4].getScalarValue(linearUnit);

        m_centerLongitude = new Angle(centerPoint.x, angularUnit);
        m_centerLatitude = new Angle(centerPoint.y, angularUnit);
        m_falseEastingDistance = new Distance(m_falseEasting, linearUnit);
        m_falseNorthingDistance = new Distance(m_falseNorthing, linearUnit);

        initConstants();
    }

    /**
     * Returns the Well Known Text associated with this projection.
     *
     * @return the Well Known Text
     */
    public String getWellKnownText() {
        // Values are written in the projection's own units with no conversion, so the same center
        // stored in another unit yields different text.
        StringBuffer sb = new StringBuffer();
        sb.append("PROJECTION[\"").append(getName()).append("\"],");
        sb.append("PARAMETER[\"").append("Longitude_of_Center").append("\",").append(m_centerPoint.x).append("],");
        sb.append("PARAMETER[\"").append("Latitude_of_Center").append("\",").append(m_centerPoint.y).append("],");
        sb.append("PARAMETER[\"").append("Scale_Factor").append("\",").append(m_scaleFactor).append("],");
        sb.append("PARAMETER[\"").append("False_Easting").append("\",").append(m_falseEasting).append("],");
        sb.append("PARAMETER[\"").append("False_Northing").append("\",").append(m_falseNorthing).append("]");
        return sb.toString();
    }

    /**
     * Returns true if this projection is identical to
     * the input projection.
     *
     * @param other the other Projection
     * @return true if and only if this projection equals the
     * input projection
     */
    public boolean equals(Projection other) {
        // Raw doubles are compared exactly, so the same setup stored in different units is not
        // equal here; equivalent covers that case.
        boolean isEqual = false;

        if (other instanceof DoubleStereographic) {
            DoubleStereographic projection = (DoubleStereographic) other;

            isEqual = super.equals(projection) &&
                m_centerPoint.equals(projection.m_centerPoint) &&
                m_scaleFactor == projection.m_scaleFactor &&
                m_falseEasting == projection.m_falseEasting &&
                m_falseNorthing == projection.m_falseNorthing;
        }

        return isEqual;
    }

    /**
     * Determines whether this projection is equivalent to another
     * projection regardless of Angular and Linear Units.
     *
     * @param other the other Projection
     * @return true if and only if the Projections are equivalent
     * to one another regardless of Angular and Linear Units
     */
    public boolean equivalent(Projection other) {
        // Every parameter except the unitless scale factor is compared through its unit-aware
        // equivalent; the scale factor must match exactly.
        boolean isEquivalent = false;

        if (other instanceof DoubleStereographic) {
            DoubleStereographic projection = (DoubleStereographic) other;

            isEquivalent = super.equivalent(projection) &&
                m_centerLongitude.equivalent(projection.m_centerLongitude) &&
                m_centerLatitude.equivalent(projection.m_centerLatitude) &&
                m_scaleFactor == projection.m_scaleFactor &&
                m_falseEastingDistance.equivalent(projection.m_falseEastingDistance) &&
                m_falseNorthingDistance.equivalent(projection.m_falseNorthingDistance);
        }

        return isEquivalent;
    }

    /**
     * Returns the projection type code.
     */
    public int getType() {
        // Fixed code for this class, independent of the parameters.
        return 31;
    }

    /**
     * Returns the raw projection parameters
     */
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
        // Each angle and offset is converted from the projection's units into the requested ones,
        // in the same index order as init's parameter array.
        return new double[]{
            angularUnit.convert(m_centerPoint.x, m_AngularUnit),    // longitude of center
            angularUnit.convert(m_centerPoint.y, m_AngularUnit),    // latitude of center
            m_scaleFactor,                               // scale factor
            linearUnit.convert(m_falseEasting, m_LinearUnit),      // false easting
            linearUnit.convert(m_falseNorthing, m_LinearUnit)       // false northing
        };
    }

    /**
     * Recomputes every derived field from the stored parameters, so it must run after they and the
     * ellipsoid are set, and again after any of them changes.
     */
    private void initConstants() {
        // The center latitude goes to radians through convertClip with bounds -90 and 90 before
        // any trigonometry.
        double centerLatitude =
            AngularUnit.radian.convertClip(
                m_centerLatitude.getScalarValue(),
                m_centerLatitude.getAngularUnit(),
                -90,
                90);
        // Compute the conformal exponent
        double eSqrd = m_Ellipsoid.e2();
        double sinLatOfC = Math.sin(centerLatitude);

        // n = sqrt(1 + e²cos⁴φ0/(1 − e²)). On a sphere (e² = 0) n is 1; for a center on the
        // equator it becomes 1/sqrt(1 − e²).
        m_conformalExponent =
            Math.sqrt(1 + (eSqrd * Math.pow(Math.cos(centerLatitude), 4)) / (1 - eSqrd));

        // Compute the conformal latitude of study center point
        m_conformalLatitude =
            Math.asin(
                MathUtil.clip(sinLatOfC / m_conformalExponent, -1.0, 1.0));

        // Compute the C constant
        m_conformalConstant =
            Math.tan(Math.PI / 4 + m_conformalLatitude / 2)
        * Math.pow(
            Math.tan(Math.PI / 4 + centerLatitude / 2)
            * Math.pow(
                (1 - m_Ellipsoid.getEccentricity() * sinLatOfC)
                / (1 + m_Ellipsoid.getEccentricity() * sinLatOfC),
                m_Ellipsoid.getEccentricity() / 2),
            -m_conformalExponent);

        // The center longitude goes to radians with convertClip bounds of -360 and 360. Multiplied
        // by n, it matches the n·longitude scaling in toConformalSphere, so later differences
        // against m_originLongitude are n(λ − λ0).
        double centerLongitude =
            AngularUnit.radian.convertClip(
                m_centerLongitude.getScalarValue(),
                m_centerLongitude.getAngularUnit(),
                -360,
                360);

        // Compute the conformal longitude of study center
        m_originLongitude = m_conformalExponent * centerLongitude;

        // Compute the radius of the conformal sphere at the study center
        double denom =
            (1 - m_Ellipsoid.e2() * sinLatOfC * sinLatOfC);
        double sqrtDenom = Math.sqrt(denom);
        // R = sqrt(M·N), with M = a(1 − e²)/(1 − e²sin²φ0)^1.5 the meridian radius and N = a/(1 −
        // e²sin²φ0)^0.5 the prime-vertical radius. On a sphere both are a, so R = a.
        m_radiusOfCurvature =
            Math.sqrt(
                m_Ellipsoid.getSemiMajorAxis()
                * (1 - m_Ellipsoid.e2())
                / (denom * sqrtDenom)
                * (m_Ellipsoid.getSemiMajorAxis() / sqrtDenom));
    }

    /**
     * Returns the scale factor at the given point.
     *
     * @param longitude the longitude for which to compute the scale
     * @param latitude  the latitude for which to compute the scale
     */
    public double getScaleFactor(double longitude, double latitude) {
        // The arguments are always treated as degrees here, not as m_AngularUnit, and are
        // converted to radians without clipping.
        longitude = AngularUnit.radian.convert(longitude, AngularUnit.degree);
        latitude = AngularUnit.radian.convert(latitude, AngularUnit.degree);

        double lat = latitude;
        DoublePoint cs = toConformalSphere(longitude, latitude);
        double lon = cs.x;
        double conformalLat = cs.y;

        double dLambda = lon - m_originLongitude;
        // q is cos φ times the stereographic denominator from forward, so the result is 2k·n·R·cos
        // χ/(N·q). Worked example on a sphere at the center: q = 2cos φ0, N = R = a and n = 1, so
        // the result is exactly m_scaleFactor.
        double q = Math.cos(lat) * (1 + Math.sin(m_conformalLatitude) * Math.sin(conformalLat)
        + Math.cos(m_conformalLatitude) * Math.cos(conformalLat) * Math.cos(dLambda));

        // Radius of curvature in the prime vertical at the geodetic latitude
        double R = m_Ellipsoid.getSemiMajorAxis()
                    / Math.sqrt(1 - m_Ellipsoid.e2() * Math.sin(lat) * Math.sin(lat));

        double scaleFactorAtOrigin = 1.0;
        double scaleFactor = 0;

        // q is zero at a pole or at the point opposite the center, where the formula has no finite
        // value, and 1.0 is returned there.
        if (q == 0) {
            return 1.0;
        } else {
            scaleFactor = scaleFactorAtOrigin
                            * (2 * m_scaleFactor * m_conformalExponent
                                * m_radiusOfCurvature * Math.cos(conformalLat)) / (R * q);
        }


        return scaleFactor;
    }

    /**
     * Projects geographic coordinates to projected coordinates.
     */
    public void forward(
        double[] aSourceCoords,
        int aSourceCoordOffset,
        double[] aTargetCoords,
        int aTargetCoordOffset,
        int aNumPoints) {
        double sinLatOfC = Math.sin(m_conformalLatitude);
        double cosLatOfC = Math.cos(m_conformalLatitude);

        // Coordinates are interleaved as longitude, latitude pairs, and each offset advances by
        // two per point. Both values of a point are read before either is written, so source and
        // target may be the same array at the same offset.
        while (aNumPoints-- > 0) {
            // Longitude and latitude are converted from m_AngularUnit to radians with convertClip
            // bounds of ±360 and ±90.
            double longitude =
                AngularUnit.radian.convertClip(
                    aSourceCoords[aSourceCoordOffset++], m_AngularUnit, -360, 360);
            double latitude =
                AngularUnit.radian.convertClip(  
                    aSourceCoords[aSourceCoordOffset++], m_AngularUnit, -90, 90);

            DoublePoint cs = toConformalSphere(longitude, latitude);
            longitude = cs.x;
            latitude = cs.y;

            // Compute delta (change) in longitude
            double dLongitude = longitude - m_originLongitude;
            double sinLat = Math.sin(latitude);
            double cosLat = Math.cos(latitude);
            double sinDLon = Math.sin(dLongitude);
            double cosDLon = Math.cos(dLongitude);
            // k = 1 is the constant term of the stereographic denominator; the projection's scale
            // factor enters separately as m_scaleFactor.
            double k = 1;
            double denominator =
                k + sinLat * sinLatOfC + cosLat * cosLatOfC * cosDLon;

            // The denominator is zero only at the point opposite the center on the conformal
            // sphere; dividing by 1 there gives a finite point instead of infinity.
            if (denominator == 0)
                denominator = k;

            // X = 2*k*Rho*cos(lat)*sin(deltaLong) / (k+sin(asinY0)*sin(lat)+cos(asinY0)*cos(lat)*cos(dLong))
            double easting =
                2
                * m_scaleFactor
                * m_radiusOfCurvature
                * cosLat
                * sinDLon
                / denominator;

            // Y = 2*k*Rho*[sin(lat)*cos(asinY0) - cos(lat)*sin(asinY0)*cos(deltaLong)] /
            //			  [k+sin(asinY0)*sin(lat)+cos(asinY0)*cos(lat)*cos(dLong)]
            double northing =
                2
                * m_scaleFactor
                * m_radiusOfCurvature
                * (sinLat * cosLatOfC - cosLat * sinLatOfC * cosDLon)
                / denominator;

            // The formulas give ellipsoid units, and converting to m_LinearUnit first keeps the
            // false offsets in the units they were given in. Example: the center has dLongitude 0
            // and latitude χ0, so both raw values are 0 and the output is (false easting, false
            // northing).
            easting = m_LinearUnit.convert(easting, m_EllipsoidUnit) + m_falseEasting;
            northing = m_LinearUnit.convert(northing, m_EllipsoidUnit) + m_falseNorthing;

            aTargetCoords[aTargetCoordOffset++] = easting;
            aTargetCoords[aTargetCoordOffset++] = northing;
        }
    }

    /**
     * Converts projected coordinates back to geographic coordinates.
     */
    public void inverse(
        double[] aSourceCoords,
        int aSourceCoordOffset,
        double[] aTargetCoords,
        int aTargetCoordOffset,
        int aNumPoints) {
        double sinLatOfC = Math.sin(m_conformalLatitude);
        double cosLatOfC = Math.cos(m_conformalLatitude);

        while (aNumPoints-- > 0) {
            // False offsets are removed in m_LinearUnit before converting to ellipsoid units, the
            // reverse of forward's order.
            double easting = m_EllipsoidUnit.convert(aSourceCoords[aSourceCoordOffset++] - m_falseEasting, m_LinearUnit);
            double northing = m_EllipsoidUnit.convert(aSourceCoords[aSourceCoordOffset++] - m_falseNorthing, m_LinearUnit);
            // Compute Rho (p)
            double x = easting / m_scaleFactor;
            double y = northing / m_scaleFactor;
            double p = Math.sqrt(x * x + y * y);
            // Get the angle c
            double c = 2 * Math.atan(p / (2 * m_radiusOfCurvature));
            // c is the angular distance from the center on the conformal sphere, from p =
            // 2R·tan(c/2). At p = 0 the direction is undefined; the fixed sine 1 and cosine 0
            // still give c = 0, so the point resolves to χ0 and m_originLongitude.
            double cosAzimuth = p == 0 ? 0 : y / p;
            double sinAzimuth = p == 0 ? 1 : x / p;

            // Solve for Sin Lat s'  Q is sin lat s'
            double Q = Math.cos(c) * sinLatOfC + Math.sin(c) * cosLatOfC * cosAzimuth;
            // Rounding can carry Q just past ±1; clipping keeps asin defined.
            Q = MathUtil.clip(Q, -1.0, 1.0);
            double conformalLatitude = Math.asin(Q);

            double conformalLongitude = 0;

            // At a conformal pole the longitude is undefined, so m_originLongitude is used.
            if (Math.cos(conformalLatitude) == 0)
                conformalLongitude = m_originLongitude;
            else {
                // P is the sine of the conformal longitude offset from the origin; asin limits
                // that offset to ±π/2.
                double P =
                    MathUtil.clip(
                        Math.sin(c) * sinAzimuth
                        / Math.cos(conformalLatitude),
                        -1.0,
                        1.0);
                conformalLongitude =
                    m_originLongitude + Math.asin(P);
            }

            // Returns radians on the ellipsoid; x is divided by n there, undoing the scaling in
            // toConformalSphere.
            DoublePoint gl = fromConformalSphere(conformalLongitude, conformalLatitude);

            // Convert to the proper units
            aTargetCoords[aTargetCoordOffset++] = m_AngularUnit.convert(gl.x, AngularUnit.radian);
            aTargetCoords[aTargetCoordOffset++] = m_AngularUnit.convert(gl.y, AngularUnit.radian);
        }
    }

    // -------------------------------------------------
    // private methods
    // -------------------------------------------------

    private DoublePoint toConformalSphere(double longitude, double latitude) {
        // Returns x = n·λ and y = χ = 2·atan(C·a4^n) − π/2, where a4 = tan(π/4 + φ/2)·((1 − e sin
        // φ)/(1 + e sin φ))^(e/2); inputs and outputs are radians.
        double phi = latitude;
        double a2 = m_Ellipsoid.getEccentricity() * Math.sin(phi);
        double a3 = Math.tan(Math.PI / 4 + latitude / 2);
        double a4 =
            Math.pow(
                (1 - a2) / (1 + a2),
                m_Ellipsoid.getEccentricity() / 2)
        * a3;
        phi = 2 * Math.atan(m_conformalConstant * Math.pow(a4, m_conformalExponent)) - Math.PI / 2;
        double lambda = m_conformalExponent * longitude;

        return new DoublePoint(lambda, phi);
    }

    /**
     * Inverts toConformalSphere with Newton steps that start from the conformal latitude y. They
     * stop once a step changes the estimate by at most iterationTolerance or after maxIterations
     * steps, and the last estimate is returned either way. The loop always runs at least once
     * because diff starts at 1.
     */
    private DoublePoint fromConformalSphere(double x, double y) {
        double theta1 = y;
        double theta2 = y;
        double diff = 1;

        // Newton iteration for the geodetic latitude
        for (int j = 1; diff > iterationTolerance && j <= maxIterations; j++) {
            theta2 = iterateLatitude(theta1, y);
            diff = Math.abs(theta2 - theta1);
            theta1 = theta2;
        }

        return new DoublePoint(x / m_conformalExponent, theta2);
    }

    /**
     * One Newton step on f(φ) = C·(a·a3)^n − tan(π/4 + y/2), whose root is the geodetic latitude
     * of conformal latitude y. dt0 is f and dt1 its derivative, using da/dφ = ½sec²(π/4 + φ/2) and
     * da3/dφ = −a3·e²cos φ/(1 − e²sin²φ).
     */
    private double iterateLatitude(double latitude, double y) {
        double a = Math.tan(Math.PI / 4 + latitude / 2);
        double a2 = m_Ellipsoid.getEccentricity() * Math.sin(latitude);
        double a3 =
            Math.pow(
                (1 - a2) / (1 + a2),
                m_Ellipsoid.getEccentricity() / 2);
        double secHalfA = 1 / Math.cos(Math.PI / 4 + latitude / 2);
        double secA2 = secHalfA * secHalfA;
        double dt0 =
            m_conformalConstant
            * Math.pow(a * a3, m_conformalExponent)
            - Math.tan(Math.PI / 4 + y / 2);
        double dt1 =
              m_conformalExponent
              * m_conformalConstant
              * (Math.pow(a * a3, m_conformalExponent - 1))
              * a3
              * (0.5 * secA2
                   - m_Ellipsoid.getEccentricity() * m_Ellipsoid.getEccentricity() *
                 Math.cos(latitude) * a / (1 - a2 * a2));

        // A zero derivative returns the latitude unchanged, which makes the step zero and ends the
        // iteration.
        if (dt1 == 0) {
            return latitude;
        } else {
            return latitude - dt0 / dt1;
        }
    }

    // -------------------------------------------------
    // static fields
    // -------------------------------------------------

    private static final double iterationTolerance = 1.0e-12;
    /**
     * Limits for fromConformalSphere: at most 30 Newton steps, with convergence at a change of
     * 1e-12 radians.
     */
    private static final int maxIterations = 30;

}
