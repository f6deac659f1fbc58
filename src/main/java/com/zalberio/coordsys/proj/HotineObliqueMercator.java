/*
 * Maps geographic coordinates to rotated plane coordinates and back with the Hotine oblique
 * Mercator projection, whose initial line passes through a center point at a given azimuth. The
 * constructor with arguments, or init with a parameter array, stores the parameters in the
 * projection's own units and then calls computeConstants. That method derives the constants read
 * by getScaleFactor, forward and inverse, so an instance from the no-argument constructor needs
 * init first. forward computes unrotated coordinates u and v and rotates them by the azimuth;
 * inverse rotates back, recovers the conformal latitude and converts it to geodetic latitude with
 * a four-term series.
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
 * The HotineObliqueMercator class implements the Hotine Oblique Mercator
 * projection defined by a center point and the azimuth of the initial line.
 */
public class HotineObliqueMercator extends MIProProjection {
    /**
     * Raw parameters in the angular and linear units given at construction; getWellKnownText,
     * equals and getParamArray use these.
     */
    private DoublePoint m_centerPoint;
    private double m_azimuth;
    private double m_scaleFactor;
    private double m_falseEasting;
    private double m_falseNorthing;
    /**
     * Unit-carrying copies compared by equivalent, so a setup in degrees matches the same setup in
     * radians.
     */
    private Angle m_centerLongitude;
    private Angle m_centerLatitude;
    private Angle m_azimuthAngle;
    private Distance m_falseEastingDistance;
    private Distance m_falseNorthingDistance;

    /**
     * Set only by computeConstants. m_exponentN is B, m_curvatureScale is A, m_originScaleTerm is
     * E and m_originLongitude is λ0 in radians. The sphere-latitude fields hold the angle γ0 with
     * its sine and cosine.
     */
    private double m_eccentricity;
    private double m_originLongitude;
    private double m_curvatureScale;
    private double m_exponentN;
    private double m_originScaleTerm;
    private double m_sinAzimuth;
    private double m_cosAzimuth;
    private double m_sphereLatitude;
    private double m_sinSphereLatitude;
    private double m_cosSphereLatitude;
    /**
     * Coefficients of the conformal-to-geodetic latitude series, rearranged for evaluation in
     * powers of cos 2χ.
     */
    private double m_latSeriesCoeff0;
    private double m_latSeriesCoeff1;
    private double m_latSeriesCoeff2;
    private double m_latSeriesCoeff3;

    /**
     * Creates the Hotine Oblique Mercator Azimuth Center projection.
     */
    public HotineObliqueMercator() {
        super("Hotine Oblique Mercator");
    }

    /**
     * Creates the Hotine Oblique Mercator Azimuth Center projection.
     */
    public HotineObliqueMercator(AngularUnit angularUnit,
                                 LinearUnit linearUnit,
                                 Ellipsoid ellipsoid,
                                 DoublePoint centerPoint,
                                 double azimuth,
                                 double scaleFactor,
                                 double falseEasting,
                                 double falseNorthing) {
        // The three-argument init runs before computeConstants, which reads m_Ellipsoid and the
        // unit fields.
        this();
        init(angularUnit, linearUnit, ellipsoid);

        m_centerPoint = new DoublePoint(centerPoint);
        m_azimuth = azimuth;
        m_scaleFactor = scaleFactor;
        m_falseEasting = falseEasting;
        m_falseNorthing = falseNorthing;

        m_centerLongitude = new Angle(centerPoint.x, angularUnit);
        m_centerLatitude = new Angle(centerPoint.y, angularUnit);
        m_azimuthAngle = new Angle(m_azimuth, angularUnit);
        m_falseEastingDistance = new Distance(m_falseEasting, linearUnit);
        m_falseNorthingDistance = new Distance(m_falseNorthing, linearUnit);

        computeConstants();
    }

    /**
     * Initializes the Hotine Oblique Mercator projection.
     *
     * @param angularUnit the AngularUnit to use for this projection
     * @param linearUnit  the LinearUnit to use for this projection
     * @param ellipsoid   the Ellipsoid to use for this projection
     * @param parameters  the initialization parameters
     *                    MeasuredQuantity[0] = long of center
     *                    MeasuredQuantity[1] = lat of center
     *                    MeasuredQuantity[2] = azimuth
     *                    MeasuredQuantity[3] = scale factor
     *                    MeasuredQuantity[4] = false easting
     *                    MeasuredQuantity[5] = false northing
     *
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity[] parameters) {
        init(angularUnit, linearUnit, ellipsoid);

        // Angles are read in angularUnit, offsets in linearUnit and the scale factor with no unit;
        // the index order matches getParamArray.
        DoublePoint centerPoint = new DoublePoint(parameters[0].getScalarValue(angularUnit), parameters[1].getScalarValue(angularUnit));
        m_centerPoint = centerPoint;
        m_azimuth = parameters[2].getScalarValue(angularUnit);
        m_scaleFactor = parameters[3].getScalarValue();
        m_falseEasting = parameters[4].getScalarValue(linearUnit);
        m_falseNorthing = parameters[5].getScalarValue(linearUnit);

        m_centerLongitude = new Angle(centerPoint.x, angularUnit);
        m_centerLatitude = new Angle(centerPoint.y, angularUnit);
        m_azimuthAngle = new Angle(m_azimuth, angularUnit);
        m_falseEastingDistance = new Distance(m_falseEasting, linearUnit);
        m_falseNorthingDistance = new Distance(m_falseNorthing, linearUnit);

        computeConstants();
    }

    /**
     * Returns the Well Known Text associated with this projection.
     *
     * @return the Well Known Text
     */
    public String getWellKnownText() {
        StringBuffer sb = new StringBuffer();
        sb.append("PROJECTION[\"").append(getName()).append("\"],");
        sb.append("PARAMETER[\"").append("Longitude_of_Center").append("\",").append(m_centerPoint.x).append("],");
        sb.append("PARAMETER[\"").append("Latitude_of_Center").append("\",").append(m_centerPoint.y).append("],");
        sb.append("PARAMETER[\"").append("Azimuth").append("\",").append(m_azimuth).append("],");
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
        // equal here.
        boolean isEqual = false;

        if (other instanceof HotineObliqueMercator) {
            HotineObliqueMercator projection = (HotineObliqueMercator) other;

            isEqual = super.equals(projection) &&
                m_centerPoint.equals(projection.m_centerPoint) &&
                m_azimuth == projection.m_azimuth &&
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
        boolean isEquivalent = false;

        if (other instanceof HotineObliqueMercator) {
            HotineObliqueMercator projection = (HotineObliqueMercator) other;

            // Every parameter except the unitless scale factor, the azimuth included, is compared
            // through its unit-aware equivalent.
            isEquivalent = super.equivalent(projection) &&
                m_centerLongitude.equivalent(projection.m_centerLongitude) &&
                m_centerLatitude.equivalent(projection.m_centerLatitude) &&
                m_scaleFactor == projection.m_scaleFactor &&
                m_falseEastingDistance.equivalent(projection.m_falseEastingDistance) &&
                m_falseNorthingDistance.equivalent(projection.m_falseNorthingDistance) &&
                m_azimuthAngle.equivalent(projection.m_azimuthAngle);
        }

        return isEquivalent;
    }

    /**
     * Returns the projection type code.
     */
    public int getType() {
        // Fixed code for this class, independent of the parameters.
        return 7;
    }

    /**
     * Returns the raw projection parameters
     */
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
        // Values are converted from the projection's units into the requested ones, in the same
        // index order as init's parameter array.
        return new double[]{
            angularUnit.convert(m_centerPoint.x, m_AngularUnit),    // center longitude
            angularUnit.convert(m_centerPoint.y, m_AngularUnit),    // center latitude
            angularUnit.convert(m_azimuth, m_AngularUnit),          // azimuth of initial line
            m_scaleFactor,                               // scale factor
            linearUnit.convert(m_falseEasting, m_LinearUnit),      // false easting
            linearUnit.convert(m_falseNorthing, m_LinearUnit)      // false northing
        };
    }

    /**
     * Computes the projection constants from the parameters.
     */
    private void computeConstants() {
        // Every derived field is recomputed from the stored parameters, so this must run after
        // they and the ellipsoid are set.
        double centerLongitude;
        double centerLatitude;
        double azimuth;
        double rf;
        double q;

        // The center longitude, center latitude and azimuth go to radians through convertClipX,
        // convertClipY and convertClipX.
        centerLongitude =
            AngularUnit.radian.convertClipX(
                m_centerPoint.x, m_AngularUnit);
        centerLatitude =
            AngularUnit.radian.convertClipY(
                m_centerPoint.y, m_AngularUnit);
        azimuth = AngularUnit.radian.convertClipX(
                                      m_azimuth, m_AngularUnit);

        m_sinAzimuth = Math.sin(azimuth);
        m_cosAzimuth = Math.cos(azimuth);
        m_eccentricity = m_Ellipsoid.e();
        // A scale factor of 0 is treated as 1 here only; forward and inverse never read
        // m_scaleFactor directly.
        rf = m_scaleFactor == 0.0 ? 1.0 : m_scaleFactor;

        double cosLatOfC = Math.cos(centerLatitude);
        double cosSqrd = cosLatOfC * cosLatOfC;
        double esCoLat =
            m_eccentricity * Math.sin(centerLatitude);
        // B = sqrt(1 + e²cos⁴φc/(1 − e²)), which is 1 on a sphere.
        m_exponentN =
            Math.sqrt(1 + m_Ellipsoid.e2() * cosSqrd * cosSqrd
                                                 / (1 - m_Ellipsoid.e2()));

        // A = a·B·k0·sqrt(1 − e²)/(1 − e²sin²φc), which scales u and v to ellipsoid units; a
        // sphere gives a·k0.
        m_curvatureScale =
                      m_Ellipsoid.a() * m_exponentN * rf * Math.sqrt(1 - m_Ellipsoid.e2())
                                      / (1 - esCoLat * esCoLat);
        double t0;
        double onePlusSinLatOfC = 1 + Math.sin(centerLatitude);

        // t0 is the isometric-latitude term t at the center. At the south pole 1 + sin φc is 0,
        // and 1e9 is used instead of dividing by zero.
        if (onePlusSinLatOfC == 0.0) {
            t0 = 1.0e9;
        } else {
            t0 =
                Math.sqrt(
                    ((1 - Math.sin(centerLatitude)) / onePlusSinLatOfC)
                    * Math.pow(
                        (1 + esCoLat) / (1 - esCoLat),
                        m_eccentricity));
        }
        double dNum = Math.cos(centerLatitude) * Math.sqrt(1 - esCoLat * esCoLat);

        // q here is D = B·sqrt(1 − e²)/(cos φc·sqrt(1 − e²sin²φc)). At a polar center the
        // denominator is 0 and D becomes 1e9.
        if (dNum == 0.0) {
            q = 1.0e9;
        } else {
            q = m_exponentN * Math.sqrt(1 - m_Ellipsoid.e2()) / dNum;
        }
        double qSqrd = q * q;

        // A D² below 1 is raised to 1 so the square roots that follow stay real. On a sphere with
        // the center on the equator, D is exactly 1.
        if (qSqrd < 1.0) {
            qSqrd = 1.0;
        }
        double dnr;

        // F = D ± sqrt(D² − 1) takes the sign of the center latitude; a center on the equator
        // takes the minus branch.
        if (centerLatitude > 0) {
            dnr = q + Math.sqrt(qSqrd - 1.0);
        } else {
            dnr = q - Math.sqrt(qSqrd - 1.0);
        }

        // E = F·t0^B. Worked example on a sphere centered on the equator: t0 = 1, B = 1 and D = 1,
        // so F = 1, E = 1 and G below is 0.
        m_originScaleTerm = dnr * Math.pow(t0, m_exponentN);
        double dap;
        // G = (F − 1/F)/2; an F of 0 gives -1e9 instead of dividing by zero.
        if (dnr == 0.0) {
            dap = -1.0e9;
        } else {
            dap = (dnr - 1 / dnr) / 2;
        }
        // sin γ0 = sin α / D, clipped to ±1 so asin stays defined.
        m_sinSphereLatitude = MathUtil.clip(m_sinAzimuth / q, -1.0, 1.0);
        m_sphereLatitude = Math.asin(m_sinSphereLatitude);
        m_cosSphereLatitude = Math.cos(m_sphereLatitude);

        // λ0 = λc − asin(G·tan γ0)/B, the longitude that forward and getScaleFactor measure
        // offsets from. With G = 0, as in the equatorial-sphere example, λ0 equals λc.
        m_originLongitude =
            centerLongitude
            - Math.asin(MathUtil.clip(dap * Math.tan(m_sphereLatitude), -1.0, 1.0))
              / m_exponentN;

        // Powers of e2(): esqrd is its square, ecube its cube and efour its fourth power.
        double esqrd = m_Ellipsoid.e2() * m_Ellipsoid.e2();
        double ecube = m_Ellipsoid.e2() * esqrd;
        double efour = esqrd * esqrd;
        // c0 to c3 are the coefficients of φ = χ + c0 sin 2χ + c1 sin 4χ + c2 sin 6χ + c3 sin 8χ.
        double coeff0 =
            m_Ellipsoid.e2() / 2
            + 5 * esqrd / 24
            + ecube / 12
            + 13 * efour / 360;
        double coeff1 = 7 * esqrd / 48 + 29 * ecube / 240 + 811 * efour / 11520;
        double coeff2 = 7 * ecube / 120 + 81 * efour / 1120;
        double coeff3 = 4279 * efour / 161280;

        // sin 4χ = 2 sin 2χ cos 2χ, sin 6χ = sin 2χ(4cos²2χ − 1) and sin 8χ = sin 2χ(8cos³2χ −
        // 4cos 2χ). The series is then sin 2χ·(c0 − c2 + (2c1 − 4c3)cos 2χ + 4c2 cos²2χ + 8c3
        // cos³2χ), which inverse evaluates by Horner's rule.
        m_latSeriesCoeff0 = coeff0 - coeff2;
        m_latSeriesCoeff1 = 2 * coeff1 - 4 * coeff3;
        m_latSeriesCoeff2 = 4 * coeff2;
        m_latSeriesCoeff3 = 8 * coeff3;
    }

    /**
     * Returns the scale factor at the given point.
     *
     * @param longitude the longitude for which to compute the scale
     * @param latitude  the latitude for which to compute the scale
     */
    public double getScaleFactor(double longitude, double latitude) {
        double ussr;
        double t;
        double sphi;
        double q;
        double sinhTerm;
        double conformalLongitude;
        double term1;
        double term2;

        // Inputs are in m_AngularUnit and are converted to radians in the same way as in forward.
        latitude = AngularUnit.radian.convertClipY(latitude, m_AngularUnit);
        longitude = AngularUnit.radian.convertClipX(longitude, m_AngularUnit);
        sphi = Math.sin(latitude);
        t = m_eccentricity * sphi;
        // vp is B(λ − λ0), the longitude offset on the conformal sphere.
        double vp = m_exponentN * (longitude - m_originLongitude);

        double cosvp = Math.cos(vp);

        // At either pole t would be 0 or infinite, so u is taken directly as A·φ/B.
        if (sphi == 1.0) {
            ussr = m_curvatureScale * latitude / m_exponentN;
        } else if (sphi == -1.0) {
            ussr = m_curvatureScale * latitude / m_exponentN;
        } else {
            // ts is t at this point, built the same way as t0 in computeConstants.
            double ts = Math.sqrt(((1 - sphi) / (1 + sphi))
                                    * Math.pow((1 + t) / (1 - t), m_eccentricity));
            // q gets 1/dnt and sinhTerm gets (dnt − 1/dnt)/2.
            double dnt = m_originScaleTerm / Math.pow(ts, m_exponentN);

            if (dnt == 0.0) {
                q = -1.0e9;
                sinhTerm = -1.0e9;
            } else {
                q = 1 / dnt;
                sinhTerm = (dnt - q) / 2;
            }
            term1 = Math.sin(vp);

            // A zero cos vp sets u = A·vp, without the division by B used in the atan2 branch.
            if (cosvp == 0.0)
                conformalLongitude = m_curvatureScale * vp;
            else {
                conformalLongitude = (sinhTerm * m_cosSphereLatitude + term1 * m_sinSphereLatitude);
                conformalLongitude = m_curvatureScale * Math.atan2(conformalLongitude, cosvp) / m_exponentN;
            }
            ussr = conformalLongitude;
        }

        // The scale is A·cos(B·u/A)·sqrt(1 − e²sin²φ)/(a·cos φ·cos vp). A zero denominator, as at
        // a pole, returns 1e9.
        term2 = m_Ellipsoid.a() * Math.cos(latitude) * cosvp;

        if (term2 == 0)
            term2 = 1.0e9;
        else
            term2 = m_curvatureScale
                    * Math.cos(m_exponentN * ussr / m_curvatureScale)
                    * Math.sqrt(1 - t * t)
                    / term2;
        return term2;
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
        // For each point the code computes u (ussr) and v (vm) in ellipsoid units, then rotates
        // them by the azimuth.
        double ussr;
        double t;
        double sphi;
        double q;
        double coshTerm;
        double vm;
        double term1;
        double term2;

        // Coordinates are interleaved as longitude, latitude pairs, and each offset advances by
        // two per point. Both values of a point are read before any write, so source and target
        // may be the same array at the same offset.
        while (aNumPoints-- > 0) {
            // get the first coordinate values
            double longitude =
                AngularUnit.radian.convertClipX(
                    aSourceCoords[aSourceCoordOffset++],
                    m_AngularUnit);
            double latitude =
                AngularUnit.radian.convertClipY(
                    aSourceCoords[aSourceCoordOffset++],
                    m_AngularUnit);

            sphi = Math.sin(latitude);
            t = m_eccentricity * sphi;

            // At a pole t is 0 or infinite, so u comes from the latitude and v from γ0 alone. A
            // tangent that is not positive gives v = -1e9 instead of a log of zero or less.
            if (sphi == 1.0) {
                ussr = m_curvatureScale * latitude / m_exponentN;
                q = Math.tan(Math.PI / 4 - m_sphereLatitude / 2);

                if (q > 0)
                    vm = (m_curvatureScale / m_exponentN) * Math.log(q);
                else
                    vm = -1.0e9;
            } else if (sphi == -1.0) {
                ussr = m_curvatureScale * latitude / m_exponentN;
                q = Math.tan(Math.PI / 4 + m_sphereLatitude / 2);

                if (q > 0)
                    vm = (m_curvatureScale / m_exponentN) * Math.log(q);
                else
                    vm = -1.0e9;
            } else {
                // t is reused to hold the isometric-latitude term, replacing e·sin φ.
                t = Math.sqrt(((1 - sphi) / (1 + sphi))
                                        * Math.pow((1 + t) / (1 - t), m_eccentricity));
                // coshTerm and q receive (dnt + 1/dnt)/2 and (dnt − 1/dnt)/2. dnt = 1 gives 1 and 0.
                double dnt = m_originScaleTerm / Math.pow(t, m_exponentN);
                double sinDeltaLon;

                if (dnt == 0.0) {
                    coshTerm = 1.0e9;
                    q = -1.0e9;
                } else {
                    coshTerm = (dnt + 1 / dnt) / 2;
                    q = (dnt - 1 / dnt) / 2;
                }
                // deltaLon is B(λ − λ0). sinDeltaLon is V, and vm first holds U = (−V·cos γ0 +
                // S·sin γ0)/T before it becomes v.
                double deltaLon = m_exponentN * (longitude - m_originLongitude);
                sinDeltaLon = Math.sin(deltaLon);
                vm =
                    (-sinDeltaLon * m_cosSphereLatitude
                     + q * m_sinSphereLatitude) / coshTerm;

                // A U of +1 or −1 would put the log at infinity, so v is set to −1e9 or +1e9;
                // otherwise v = A·ln((1 − U)/(1 + U))/(2B).
                if (vm == 1.0)
                    vm = -1.0e9;
                else if (vm == -1.0)
                    vm = 1.0e9;
                else {
                    vm = m_curvatureScale * Math.log((1 - vm) / (1 + vm)) / (2 * m_exponentN);
                }
                term2 = Math.cos(deltaLon);

                // A zero cos(deltaLon) sets u = A·deltaLon, without the division by B used in the
                // atan2 branch.
                if (term2 == 0.0)
                    ussr = m_curvatureScale * deltaLon;
                else {
                    term1 = (q * m_cosSphereLatitude + sinDeltaLon * m_sinSphereLatitude);
                    ussr = m_curvatureScale * Math.atan2(term1, term2) / m_exponentN;
                }
            }

            // X = vm*cos(angle) + ussr*sin(angle)
            // Y = ussr*cos(angle) - vm*sin(angle)

            double easting = vm * m_cosAzimuth + ussr * m_sinAzimuth;
            double northing = ussr * m_cosAzimuth - vm * m_sinAzimuth;
            // Example of the rotation above: an azimuth of 0 gives easting v and northing u, and
            // 90° gives easting u and northing −v. Both are in ellipsoid units until converted to
            // m_LinearUnit, and then the false offsets are added.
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
        // qnu = B/A turns plane distances back into angles on the conformal sphere. It depends
        // only on constants, so it is computed once per batch.
        double qnu = m_exponentN / m_curvatureScale;

        while (aNumPoints-- > 0) {
            // get the first coordinate values
            double easting =
                m_EllipsoidUnit.convert(
                    aSourceCoords[aSourceCoordOffset++] - m_falseEasting, m_LinearUnit);
            double northing =
                m_EllipsoidUnit.convert(
                    aSourceCoords[aSourceCoordOffset++] - m_falseNorthing, m_LinearUnit);

            // Offsets are clipped to ±1e9 before the rotation.
            double xn =
                MathUtil.clip(easting, -1.0e9, 1.0e9);
            double yn =
                MathUtil.clip(northing, -1.0e9, 1.0e9);
            // Undoes forward's rotation: x·cos α − y·sin α gives v and y·cos α + x·sin α gives u,
            // so after the swap yn holds v and xn holds u. Example with α = 90°: x = u and y = −v
            // give back v and u.
            double xRotated = xn * m_cosAzimuth - yn * m_sinAzimuth;
            double yRotated = yn * m_cosAzimuth + xn * m_sinAzimuth;
            yn = xRotated;
            xn = yRotated;
            double expTerm = -qnu * yn;

            // Q = exp(−B·v/A); exponents below −100 or above 100 are replaced by 1e-9 or 1e9
            // rather than passed to exp.
            if (expTerm < -100)
                expTerm = 1.0e-9;
            else if (expTerm > 100)
                expTerm = 1.0e9;
            else
                expTerm = Math.exp(expTerm);
            // S and T are the hyperbolic sine and cosine of −B·v/A, built from Q.
            double invExpTerm = 1 / expTerm;
            double sinhTerm = (expTerm - invExpTerm) / 2;
            double coshTerm = (expTerm + invExpTerm) / 2;
            double sinMn = Math.sin(qnu * xn);
            // vm here is U' = (V'·cos γ0 + S·sin γ0)/T, with V' = sin(B·u/A).
            double vm = (sinMn * m_cosSphereLatitude + sinhTerm * m_sinSphereLatitude) / coshTerm;

            double latitude, longitude;

            // A |U'| of 1 or more means a pole whose sign follows U', and the longitude is set to
            // λ0.
            if (Math.abs(vm) >= 1) {
                longitude = m_originLongitude;

                if (vm > 0)
                    latitude = Math.PI / 2;
                else
                    latitude = -Math.PI / 2;
            } else {
                // tln is t = (E/sqrt((1 + U')/(1 − U')))^(1/B), the same isometric-latitude term
                // as t0 in computeConstants.
                double tln = Math.pow(m_originScaleTerm / Math.sqrt((1 + vm) / (1 - vm)), 1.0 / m_exponentN);
                double ussr = sinhTerm * m_cosSphereLatitude
                       - sinMn * m_sinSphereLatitude;
                double cosMn = Math.cos(qnu * xn);

                // When both atan2 arguments are zero, the longitude stays at λ0.
                if (ussr == 0.0 && cosMn == 0.0) {
                    longitude = m_originLongitude;
                } else {
                    longitude =
                        m_originLongitude
                        - Math.atan2(ussr, cosMn)
                        / m_exponentN;
                }

                // conformal latitude, then series expansion to geodetic latitude
                double chi = Math.PI / 2 - 2 * Math.atan(tln);
                // χ = π/2 − 2·atan(t) is the conformal latitude; the series coefficients come from
                // computeConstants.
                double cos2Chi = Math.cos(2 * chi);
                latitude =
                    chi
                    + Math.sin(2 * chi)
                      * (m_latSeriesCoeff0
                         + cos2Chi
                           * (m_latSeriesCoeff1
                              + cos2Chi
                                * (m_latSeriesCoeff2 + cos2Chi * m_latSeriesCoeff3)));
            }

            // store the second coordinate value
            longitude = m_AngularUnit.convert(longitude, AngularUnit.radian);
            // Results are converted from radians to m_AngularUnit before being written as
            // longitude, latitude pairs.
            latitude = m_AngularUnit.convert(latitude, AngularUnit.radian);

            aTargetCoords[aTargetCoordOffset++] = longitude;
            aTargetCoords[aTargetCoordOffset++] = latitude;
        }
    }
}
