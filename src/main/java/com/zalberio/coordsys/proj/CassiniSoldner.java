/*
 * Maps longitude/latitude to Cassini-Soldner easting/northing and back. Either the full
 * constructor or the array-based init stores the center, the false easting and northing, and their
 * Angle/Distance copies, then calls initCoefficients. That method turns the ellipsoid and center
 * latitude into meridian-arc series terms and the arc length at the center. forward evaluates the
 * arc series plus a power series in Δλ·cosφ. inverse recovers a footpoint latitude from the arc
 * length and then corrects longitude and latitude with a power series in easting. Both transforms
 * read the precomputed fields, so one of the two setup paths must run first.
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
 * @see MIProProjection
 */
public class CassiniSoldner extends MIProProjection {
    /**
     * Center longitude (x) and latitude (y) in the angular unit given at setup. WKT, equals and
     * getParamArray read it, while forward and inverse use the Angle copies and
     * centerLongitudeRad.
     */
    private DoublePoint center;
    /**
     * Held in the linear unit given at setup. inverse subtracts this raw value before converting,
     * while forward adds falseEastingDistance converted to m_LinearUnit.
     */
    private double falseEasting;
    private double falseNorthing;
    private Angle centerLongitudeAngle;
    private Angle centerLatitudeAngle;
    private Distance falseEastingDistance;
    private Distance falseNorthingDistance;
    /**
     * Clipped to -360..360 in its own unit before conversion to radians. inverse starts every
     * longitude from this value.
     */
    private double centerLongitudeRad;

    // pre-computed values for forward()
    private double meridianScale;

    /**
     * The meridian arc is M(φ) = meridianScale·φ + sin2φ·(arcTerm1 + cos2φ·(arcTerm2 +
     * cos2φ·arcTerm3)). This is a0·sin2φ + a2·sin4φ + a4·sin6φ rewritten with sin4φ =
     * 2·sin2φ·cos2φ and sin6φ = sin2φ·(4cos²2φ − 1), giving arcTerm1 = a0 − a4, arcTerm2 = 2a2 and
     * arcTerm3 = 4a4.
     */
    private double arcTerm1;
    private double arcTerm2;
    private double arcTerm3;

    // pre-computed values for inverse
    private double inverseTerm1;
    /**
     * With inverseTerm1 these give φf = μ + sin2μ·(t1 + cos2μ·(t2 + cos2μ·(t3 + t4·cos2μ))). That
     * is b0·sin2μ + b1·sin4μ + b2·sin6μ + b3·sin8μ expanded with sin8μ = sin2μ·(8cos³2μ − 4cos2μ).
     */
    private double inverseTerm2;
    private double inverseTerm3;
    private double inverseTerm4;
    /**
     * Arc length M0 from the equator to the center latitude. forward subtracts it and inverse adds
     * it back, so northing 0 lies on the center latitude.
     */
    private double meridianArcLength;

    /**
     * Constructor.
     */
    public CassiniSoldner() {
        super("Cassini-Soldner");
    }

    /**
     * Constructs a Cassini-Soldner projection.
     * @param angularUnit the type of angular unit arcminutes, arcseconds, degrees, radians
     * @param linearUnit the type of linear unit to be produced
     * @param ellipsoid the ellipsoid to be used
     * @param centerOfProjection is a DoublePoint consisting of the center longitude and latitude for the projection
     * @param falseEasting corresponds to the X-coordinate falseEasting for this projection.
     * @param falseNorthing corresponds to the Y-coordinate falseNorthing for this projection.
     */
    public CassiniSoldner(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, DoublePoint centerOfProjection, double falseEasting, double falseNorthing) {
        this();
        init(angularUnit, linearUnit, ellipsoid);
        center = new DoublePoint(centerOfProjection);
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        centerLongitudeAngle = new Angle(centerOfProjection.x, angularUnit);
        centerLatitudeAngle = new Angle(centerOfProjection.y, angularUnit);
        falseEastingDistance = new Distance(this.falseEasting, linearUnit);
        falseNorthingDistance = new Distance(this.falseNorthing, linearUnit);
        // Runs last because it reads centerLongitudeAngle and centerLatitudeAngle, which are set
        // just above.
        initCoefficients();
    }

    /**
     * Expects m[0] center longitude, m[1] center latitude, m[2] false easting and m[3] false
     * northing. An array shorter than four throws ArrayIndexOutOfBoundsException.
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity m[]) {
        init(angularUnit, linearUnit, ellipsoid);
        center = new DoublePoint(m[0].getScalarValue(angularUnit), m[1].getScalarValue(angularUnit));
        falseEasting = m[2].getScalarValue(linearUnit);
        falseNorthing = m[3].getScalarValue(linearUnit);

        centerLongitudeAngle = new Angle(center.x, angularUnit);
        centerLatitudeAngle = new Angle(center.y, angularUnit);
        falseEastingDistance = new Distance(falseEasting, linearUnit);
        falseNorthingDistance = new Distance(falseNorthing, linearUnit);

        initCoefficients();
    }

    public String getWellKnownText() {
        StringBuffer wkt = new StringBuffer();
        // Values are written exactly as stored, in the units given at setup, with no conversion.
        wkt.append("PROJECTION[\"").append(getName()).append("\"],")
           .append("PARAMETER[\"Longitude_of_Center\",").append(center.x).append("],")
           .append("PARAMETER[\"Latitude_of_Center\",").append(center.y).append("],")
           .append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],")
           .append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("]");
        return wkt.toString();
    }

    /**
     * Compares the projection parameters.
     */
    public boolean equals(Projection p) {
        if (p instanceof CassiniSoldner) {
            CassiniSoldner c = ((CassiniSoldner) p);

            // Compares the stored numbers directly, whereas equivalent delegates to the Angle and
            // Distance objects.
            return super.equals(c)
                    && center.equals(c.center)
                    && falseEasting == c.falseEasting
                    && falseNorthing == c.falseNorthing;
        } else {
            return false;
        }
    }

    /**
     * Overrides method in Projection.
     */
    public boolean equivalent(Projection p) {
        if (p instanceof CassiniSoldner) {
            CassiniSoldner c = ((CassiniSoldner) p);

            return super.equivalent(c)
                    && centerLongitudeAngle.equivalent(c.centerLongitudeAngle)
                    && centerLatitudeAngle.equivalent(c.centerLatitudeAngle)
                    && falseEastingDistance.equivalent(c.falseEastingDistance)
                    && falseNorthingDistance.equivalent(c.falseNorthingDistance);
        } else {
            return false;
        }
    }

    public int getType() {
        return 30;
    }

    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
       // Same order as the m array read by init: center longitude, center latitude, false easting,
       // false northing.
       double a[] = new double[4];
       a[0] = angularUnit.convert(center.x, m_AngularUnit);
       a[1] = angularUnit.convert(center.y, m_AngularUnit);
       a[2] = linearUnit.convert(falseEasting, m_LinearUnit);
       a[3] = linearUnit.convert(falseNorthing, m_LinearUnit);
       return a;
    }

    private void initCoefficients() {
        // 1. pre-calculation of values used in forward()
        // ----------------------------------------------
        centerLongitudeRad = AngularUnit.radian.convertClip(this.centerLongitudeAngle.getScalarValue(), this.centerLongitudeAngle.getAngularUnit(), -360, 360);

        // n is computed from e². For a sphere e² = 0, so n = 0 and every inverse term is zero,
        // giving φf = μ.
        double n = (1 - Math.sqrt(1 - m_Ellipsoid.e2())) / (1 + Math.sqrt(1 - m_Ellipsoid.e2()));
        double n2 = n * n;
        double n3 = n * n2;
        double n4 = n2 * n2;
        // Clipped to -90..90 in the center's own unit, then returned in radians.
        double phi = AngularUnit.radian.convertClip(centerLatitudeAngle.getScalarValue(), centerLatitudeAngle.getAngularUnit(), -90, 90);
        double e2Square = m_Ellipsoid.e2() * m_Ellipsoid.e2();
        double e2Cube = m_Ellipsoid.e2() * e2Square;
        // a0, a2 and a4 scale the sin2φ, sin4φ and sin6φ terms of the arc series by the semi-major
        // axis. For a sphere all three are 0, so M = a·φ.
        double a0 = m_Ellipsoid.getSemiMajorAxis() * -(3 * m_Ellipsoid.e2() / 8 + 3 * e2Square / 32 + 45 * e2Cube / 1024);
        double a2 = m_Ellipsoid.getSemiMajorAxis() * (15 * e2Square / 256 + 45 * e2Cube / 1024);
        double a4 = m_Ellipsoid.getSemiMajorAxis() * -35 * e2Cube / 3072;

        meridianScale = m_Ellipsoid.getSemiMajorAxis() * (1 - m_Ellipsoid.e2() / 4 - 3 * e2Square / 64 - 5 * e2Cube / 256);
        arcTerm1 = a0 - a4;
        arcTerm2 = 2 * a2;
        arcTerm3 = 4 * a4;

        // 2. pre-calculation of values used in inverse()
        // ----------------------------------------------
        double b0 = 3 * n / 2 - 27 * n3 / 32;
        double b1 = 21 * n2 / 16 - 55 * n4 / 32;
        double b2 = 151 * n3 / 96;
        double b3 = 1097 * n4 / 512;

        inverseTerm1 = b0 - b2;
        inverseTerm2 = 2 * b1 - 4 * b3;
        inverseTerm3 = 4 * b2;
        inverseTerm4 = 8 * b3;

        double twoPhi = phi * 2;
        double cosTwoPhi = Math.cos(twoPhi);

        // Uses the same series form as forward, so forward at the center latitude yields
        // arcLengthFromEquator − meridianArcLength = 0 exactly.
        meridianArcLength = meridianScale * phi + Math.sin(twoPhi) * (arcTerm1 + cosTwoPhi * (arcTerm2 + cosTwoPhi * arcTerm3));
    }

    /**
     * Must be implemented by class extending MIProjection to calculate the scale
     * @param x is the longitude in radians. Not used in the Cassini Soldner Projection.
     * @param y is the latitude in radians. Not used in the Cassini Soldner Projection.
     */
    public double getScaleFactor(double x, double y) {
        return 1.0;
    }

    // Lat/Lon -> Cartesian XY
    public void forward(double src[], int srcOffset, double dst[], int dstOffset, int length) {
        while (length-- > 0) {
            // Input is read in the projection's angular unit: the center is subtracted in that
            // unit, then both values are converted from it.
            double deltaLon = src[srcOffset++] - centerLongitudeAngle.getScalarValue(m_AngularUnit);
            double phi = src[srcOffset++];

            deltaLon = AngularUnit.radian.convertClip(deltaLon, m_AngularUnit, -360, 360);
            phi = AngularUnit.radian.convertClip(phi, m_AngularUnit, -90, 90);

            double cosPhi = Math.cos(phi);

            double easting, northing;

            // Floating-point cos(π/2) is not exactly 0, hence the explicit ±π/2 tests. At the
            // poles easting is 0 and only the linear arc term is kept. Example: a sphere with
            // center latitude 0 puts the north pole at northing a·π/2.
            if ((0 == cosPhi) || (Math.PI / 2 == phi) || (-Math.PI / 2 == phi)) {
                easting = 0;
                northing = meridianScale * phi - meridianArcLength;
            } else {
                double sinPhi = Math.sin(phi);
                double tanPhi = Math.tan(phi);
                double twoPhi = phi * 2;
                double cosTwoPhi = Math.cos(twoPhi);
                double arcLengthFromEquator = meridianScale * phi + Math.sin(twoPhi) * (arcTerm1 + cosTwoPhi * (arcTerm2 + cosTwoPhi * arcTerm3));
                // c = e²cos²φ/(1-e²), s = tan²φ and a = Δλ·cosφ in radians. At the center point
                // a = 0, so easting is 0 and northing is M0 - M0 = 0.
                double c = m_Ellipsoid.e2() * cosPhi * cosPhi / (1 - m_Ellipsoid.e2());
                double a = deltaLon * cosPhi;
                double a2 = a * a;
                double a3 = a2 * a;
                double a4 = a3 * a;
                double a5 = a4 * a;
                double s = tanPhi * tanPhi;
                // Radius of curvature in the prime vertical: a / √(1 − e²·sin²φ).
                double nu = m_Ellipsoid.getSemiMajorAxis() / Math.sqrt(1 - m_Ellipsoid.e2() * sinPhi * sinPhi);
                double nuTanPhi = nu * tanPhi;

                // Easting series is truncated after a⁵ and the northing correction after a⁴, so
                // accuracy falls as |Δλ·cosφ| grows.
                easting = nu * (a - s * a3 / 6 - (8 - s + 8 * c) * s * a5 / 120);
                northing = arcLengthFromEquator - meridianArcLength + nuTanPhi * (a2 / 2 + (5 - s + 6 * c) * a4 / 24);
            }

            // The series results are in the ellipsoid axis unit. They are converted first because
            // the false offsets are added in m_LinearUnit.
            easting = m_LinearUnit.convert(easting, m_Ellipsoid.getAxisUnit());
            northing = m_LinearUnit.convert(northing, m_Ellipsoid.getAxisUnit());

            dst[dstOffset++] = easting + falseEastingDistance.getScalarValue(m_LinearUnit);
            dst[dstOffset++] = northing + falseNorthingDistance.getScalarValue(m_LinearUnit);
        }
    } // forward ()

    // Cartesian XY -> Lat/Lon
    public void inverse(double src[], int srcOffset, double dst[], int dstOffset, int length) {
        while (length-- > 0) {
            // Removes the false offsets and converts to the ellipsoid unit, so the series below
            // work in the same unit as the semi-major axis.
            double xDiff = m_EllipsoidUnit.convert(src[srcOffset++] - falseEasting, m_LinearUnit);
            double yDiff = m_EllipsoidUnit.convert(src[srcOffset++] - falseNorthing, m_LinearUnit);

            // Footpoint step: the arc length from the equator is M0 + y, and μ = M /
            // meridianScale. On a sphere this gives φf = (M0 + y)/a.
            double arcLengthFromEquator = meridianArcLength + yDiff;
            double mu = arcLengthFromEquator / meridianScale;
            double twoMu = 2 * mu;
            double cosTwoMu = Math.cos(twoMu);
            double phif = mu + Math.sin(twoMu) * (inverseTerm1 + cosTwoMu * (inverseTerm2 + cosTwoMu * (inverseTerm3 + inverseTerm4 * cosTwoMu)));

            // Clipping keeps |φf| ≤ π/2, so an exact pole skips the branch below, where tan and
            // 1/cos would blow up.
            phif = MathUtil.clip(phif, -Math.PI / 2, Math.PI / 2);

            double lon = centerLongitudeRad;
            double lat = phif;

            // at the poles the central meridian and the clipped latitude are used.
            if ((Math.PI / 2 == phif) || (-Math.PI / 2 == phif)) {
                // just return the values set earlier.
            } else {
                double tanPhif = Math.tan(phif);
                double sinPhif = Math.sin(phif);
                double cosPhif = Math.cos(phif);
                double t = tanPhif * tanPhif;
                double denom = 1 - m_Ellipsoid.e2() * sinPhif * sinPhif;
                double nupf = m_Ellipsoid.getSemiMajorAxis() / Math.sqrt(denom);
                double rhopf = m_Ellipsoid.getSemiMajorAxis() * (1 - m_Ellipsoid.e2()) / (denom * Math.sqrt(denom));
                // Easting is scaled by the footpoint's prime-vertical radius. The longitude
                // correction is divided by cosφf and the latitude correction scaled by ν/ρ·tanφf.
                double x = xDiff / nupf;
                double x2 = x * x;
                double x3 = x2 * x;
                double x4 = x3 * x;

                lon += (x - t * x3 / 3 + (1 + 3 * t) * t * (x4 * x) / 15) / cosPhif;
                lat -= nupf * tanPhif / rhopf * (x2 / 2 - (1 + 3 * t) * x4 / 24);
            }

            // Converts from radians into the projection's angular unit, clipping longitude to
            // -360..360 and latitude to -90..90 in that unit.
            lon = m_AngularUnit.convertClip(lon, AngularUnit.radian, -360, 360);
            lat = m_AngularUnit.convertClip(lat, AngularUnit.radian, -90, 90);
            
            dst[dstOffset++] = lon;
            dst[dstOffset++] = lat;
        }
    }
}
