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
 * The New Zealand Map Grid: a complex polynomial of the latitude and longitude offsets from the
 * origin, defined on the International 1924 ellipsoid (usual origin 173E 41S, false easting
 * 2510000, false northing 6023150).
 */
public class NewZealandMapGrid extends MIProProjection {
    private DoublePoint origin;
    private double falseEasting;
    private double falseNorthing;
    private Angle originLongitude;
    private Angle originLatitude;
    private Distance falseEastingDistance;
    private Distance falseNorthingDistance;

    // origin in radians, set by computeConstants()
    private double originLongitudeRad;
    private double originLatitudeRad;

    /** Radians to units of 100000 seconds of arc, the unit of the latitude offset. */
    private static final double RAD_TO_SEC5 = 180.0 / Math.PI * 3600.0 / 100000.0;

    /** Coefficients A1..A10 of the isometric latitude offset as a series of the latitude offset. */
    private static final double[] PSI_COEF = {
        0.6399175073, -0.1358797613, 0.063294409, -0.02526853, 0.0117879,
        -0.0055161, 0.0026906, -0.001333, 0.00067, -0.00034
    };

    /** Coefficients C1..C9 of the latitude offset as a series of the isometric latitude offset. */
    private static final double[] PHI_COEF = {
        1.5627014243, 0.5185406398, -0.03333098, -0.1052906, -0.0368594,
        0.007317, 0.01220, 0.00394, -0.0013
    };

    /** Real and imaginary parts of the complex coefficients B1..B6. */
    private static final double[] B_RE = {
        0.7557853228, 0.249204646, -0.001541739, -0.10162907, -0.26623489, -0.6870983
    };
    private static final double[] B_IM = {
        0.0, 0.003371507, 0.041058560, 0.01727609, -0.36249218, -1.1651967
    };

    private static final int MAX_ITERATIONS = 20;
    private static final double TOLERANCE = 1.0e-14;

    public NewZealandMapGrid() {
        super("New Zealand Map Grid");
    }

    /**
     * @param angularUnit the angular unit
     * @param linearUnit the linear unit
     * @param ellipsoid the ellipsoid
     * @param origin the longitude (x) and latitude (y) of the origin
     * @param falseEasting the false easting in the linear unit
     * @param falseNorthing the false northing in the linear unit
     */
    public NewZealandMapGrid(AngularUnit angularUnit,
                             LinearUnit linearUnit,
                             Ellipsoid ellipsoid,
                             DoublePoint origin,
                             double falseEasting,
                             double falseNorthing) {
        this();
        init(angularUnit, linearUnit, ellipsoid);
        this.origin = new DoublePoint(origin);
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        this.originLongitude = new Angle(origin.x, angularUnit);
        this.originLatitude = new Angle(origin.y, angularUnit);
        this.falseEastingDistance = new Distance(falseEasting, linearUnit);
        this.falseNorthingDistance = new Distance(falseNorthing, linearUnit);
        computeConstants();
    }

    /**
     * params: longitude of origin, latitude of origin, false easting, false northing.
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity[] params) {
        init(angularUnit, linearUnit, ellipsoid);
        origin = new DoublePoint(params[0].getScalarValue(angularUnit), params[1].getScalarValue(angularUnit));
        falseEasting = params[2].getScalarValue(linearUnit);
        falseNorthing = params[3].getScalarValue(linearUnit);
        originLongitude = new Angle(origin.x, angularUnit);
        originLatitude = new Angle(origin.y, angularUnit);
        falseEastingDistance = new Distance(falseEasting, linearUnit);
        falseNorthingDistance = new Distance(falseNorthing, linearUnit);
        computeConstants();
    }

    public String getWellKnownText() {
        return new StringBuffer().append("PROJECTION[\"").append(getName()).append("\"],")
            .append("PARAMETER[\"Longitude_of_Origin\",").append(origin.x).append("],")
            .append("PARAMETER[\"Latitude_of_Origin\",").append(origin.y).append("],")
            .append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],")
            .append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("]").toString();
    }

    public boolean equals(Projection proj) {
        if (proj instanceof NewZealandMapGrid) {
            NewZealandMapGrid nzmg = (NewZealandMapGrid) proj;
            return super.equals(nzmg)
                && origin.equals(nzmg.origin)
                && falseEasting == nzmg.falseEasting
                && falseNorthing == nzmg.falseNorthing;
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof NewZealandMapGrid) {
            NewZealandMapGrid nzmg = (NewZealandMapGrid) proj;
            return super.equivalent(nzmg)
                && originLongitude.equivalent(nzmg.originLongitude)
                && originLatitude.equivalent(nzmg.originLatitude)
                && falseEastingDistance.equivalent(nzmg.falseEastingDistance)
                && falseNorthingDistance.equivalent(nzmg.falseNorthingDistance);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 18;
    }

    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
        return new double[] {
            angularUnit.convert(origin.x, m_AngularUnit),
            angularUnit.convert(origin.y, m_AngularUnit),
            linearUnit.convert(falseEasting, m_LinearUnit),
            linearUnit.convert(falseNorthing, m_LinearUnit)
        };
    }

    private void computeConstants() {
        originLongitudeRad = AngularUnit.radian.convertClipX(origin.x, m_AngularUnit);
        originLatitudeRad = AngularUnit.radian.convertClipY(origin.y, m_AngularUnit);
    }

    /**
     * The grid is conformal, so the scale is that along the parallel: a·|f'(ζ)| / (ν·cos φ), where
     * f is the complex polynomial and ν the radius of curvature in the prime vertical.
     */
    public double getScaleFactor(double longitude, double latitude) {
        double lon = AngularUnit.radian.convertClipX(longitude, m_AngularUnit);
        double lat = AngularUnit.radian.convertClipY(latitude, m_AngularUnit);
        double cosLat = Math.cos(lat);
        if (cosLat == 0.0) {
            return 1000000000.0;
        }
        double zetaRe = isometricOffset(lat);
        double zetaIm = lon - originLongitudeRad;

        // f'(ζ) = Σ n·Bn·ζ^(n-1), by Horner's rule from the highest term
        double dRe = 6 * B_RE[5];
        double dIm = 6 * B_IM[5];
        for (int n = 5; n >= 1; n--) {
            double re = dRe * zetaRe - dIm * zetaIm + n * B_RE[n - 1];
            dIm = dRe * zetaIm + dIm * zetaRe + n * B_IM[n - 1];
            dRe = re;
        }
        double sinLat = Math.sin(lat);
        return Math.sqrt(dRe * dRe + dIm * dIm) * Math.sqrt(1.0 - m_Ellipsoid.e2() * sinLat * sinLat) / cosLat;
    }

    /**
     * Δψ = Σ An·Δφ^n, with Δφ the latitude offset from the origin in units of 100000 seconds.
     */
    private double isometricOffset(double latitude) {
        double dPhi = (latitude - originLatitudeRad) * RAD_TO_SEC5;
        double psi = 0.0;
        for (int n = PSI_COEF.length - 1; n >= 0; n--) {
            psi = (psi + PSI_COEF[n]) * dPhi;
        }
        return psi;
    }

    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        while (count-- > 0) {
            double lon = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit);
            double lat = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);

            // ζ = Δψ + iΔλ, then z = Σ Bn·ζ^n (Horner's rule: z = ζ·(B1 + ζ·(B2 + ...)))
            double zetaRe = isometricOffset(lat);
            double zetaIm = lon - originLongitudeRad;
            double zRe = 0.0;
            double zIm = 0.0;
            for (int n = B_RE.length - 1; n >= 0; n--) {
                double re = zRe + B_RE[n];
                double im = zIm + B_IM[n];
                zRe = re * zetaRe - im * zetaIm;
                zIm = re * zetaIm + im * zetaRe;
            }

            // northing is the real part, easting the imaginary part, both times a
            double easting = m_Ellipsoid.a() * zIm;
            double northing = m_Ellipsoid.a() * zRe;
            dst[dstOffset++] = m_LinearUnit.convert(easting, m_EllipsoidUnit) + falseEasting;
            dst[dstOffset++] = m_LinearUnit.convert(northing, m_EllipsoidUnit) + falseNorthing;
        }
    }

    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int count) {
        while (count-- > 0) {
            double easting = m_EllipsoidUnit.convert(src[srcOffset++] - falseEasting, m_LinearUnit);
            double northing = m_EllipsoidUnit.convert(src[srcOffset++] - falseNorthing, m_LinearUnit);

            // z = (N + iE) / a; solve Σ Bn·θ^n = z for θ by Newton's method, starting at z / B1
            double zRe = northing / m_Ellipsoid.a();
            double zIm = easting / m_Ellipsoid.a();
            double tRe = zRe / B_RE[0];
            double tIm = zIm / B_RE[0];
            for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
                // g(θ) = Σ Bn·θ^(n-1) and its derivative g'(θ) together by Horner's rule
                double fRe = 0.0;
                double fIm = 0.0;
                double dRe = 0.0;
                double dIm = 0.0;
                for (int n = B_RE.length - 1; n >= 0; n--) {
                    double re = dRe * tRe - dIm * tIm + fRe;
                    dIm = dRe * tIm + dIm * tRe + fIm;
                    dRe = re;
                    re = fRe * tRe - fIm * tIm + B_RE[n];
                    fIm = fRe * tIm + fIm * tRe + B_IM[n];
                    fRe = re;
                }
                // the loop gives g(θ) = f(θ)/θ and g'(θ): f(θ) = θ·g(θ), f'(θ) = g(θ) + θ·g'(θ)
                double re = fRe * tRe - fIm * tIm - zRe;
                double im = fRe * tIm + fIm * tRe - zIm;
                double derivRe = dRe * tRe - dIm * tIm + fRe;
                dIm = dRe * tIm + dIm * tRe + fIm;
                dRe = derivRe;
                double den = dRe * dRe + dIm * dIm;
                double stepRe = (re * dRe + im * dIm) / den;
                double stepIm = (im * dRe - re * dIm) / den;
                tRe -= stepRe;
                tIm -= stepIm;
                if (Math.abs(stepRe) + Math.abs(stepIm) <= TOLERANCE) {
                    break;
                }
            }

            // θ = Δψ + iΔλ; Δφ = Σ Cn·Δψ^n in units of 100000 seconds
            double dPhi = 0.0;
            for (int n = PHI_COEF.length - 1; n >= 0; n--) {
                dPhi = (dPhi + PHI_COEF[n]) * tRe;
            }
            double lat = originLatitudeRad + dPhi / RAD_TO_SEC5;
            double lon = originLongitudeRad + tIm;

            dst[dstOffset++] = m_AngularUnit.convert(lon, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convert(lat, AngularUnit.radian);
        }
    }
}
