package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;
import com.zalberio.util.MathUtil;

/**
 * Sinusoidal equal-area projection on the ellipsoid. Every parallel keeps its true length, and the
 * central meridian keeps its true length as well. On a sphere (e² = 0) the formulas reduce to x =
 * a·λ·cosφ and y = a·φ.
 */
public class Sinusoidal extends MIProProjection {

    private static final double TOLERANCE = 1e-12;  // radians, for the Newton iteration
    private static final int    MAX_ITERATIONS = 20;

    double centralLon;              // radians

    /**
     * The meridian arc is M(φ) = meridianScale·φ + sin2φ·(arcTerm1 + cos2φ·(arcTerm2 +
     * cos2φ·(arcTerm3 + cos2φ·arcTerm4))), in the ellipsoid's unit.
     */
    private double meridianScale;
    private double arcTerm1;
    private double arcTerm2;
    private double arcTerm3;
    private double arcTerm4;
    private double polarArc;        // M(π/2)

    // values saved from constructor

    double        centralMeridian;
    private Angle centralMeridianAngle;

    // constructors

    public Sinusoidal() {
        super("Sinusoidal");
    }

    public Sinusoidal(final AngularUnit angularUnit,
                      final LinearUnit linearUnit,
                      final Ellipsoid ellipsoid,
                      final double centralMeridian) {
        this();
        init(angularUnit, linearUnit, ellipsoid);

        this.centralMeridian = centralMeridian;
        this.centralMeridianAngle = new Angle(this.centralMeridian, angularUnit);

        computeConstants();
    }

    // methods

    public void init(final AngularUnit angularUnit,
                     final LinearUnit linearUnit,
                     final Ellipsoid ellipsoid,
                     final MeasuredQuantity[] parmList) {

        init(angularUnit, linearUnit, ellipsoid);

        // parmList[0] is the central meridian, read in angularUnit.
        this.centralMeridian = parmList[0].getScalarValue(angularUnit);
        this.centralMeridianAngle = new Angle(this.centralMeridian, angularUnit);

        computeConstants();
    }

    public String getWellKnownText() {
        return new StringBuffer("PROJECTION[")
            .append('\"').append(getName()).append('\"').append(']')
            .append(',').append("PARAMETER[")
            .append('\"').append("Central_Meridian").append('\"').append(',')
            .append(centralMeridian).append(']').toString();
    }

    public boolean equals(Projection proj) {
        if (proj instanceof Sinusoidal) {
            return super.equals(proj) && (centralMeridian == ((Sinusoidal) proj).centralMeridian);
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof Sinusoidal) {
            return super.equivalent(proj) &&
                   centralMeridianAngle.equivalent(((Sinusoidal) proj).centralMeridianAngle);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 16;
    }

    public double[] getParamArray(AngularUnit au, LinearUnit lu) {
        // lu is not used, since the only parameter is an angle.
        return new double[]{au.convert(centralMeridian, m_AngularUnit)};
    }

    // internal methods

    void computeConstants() {
        this.centralLon = AngularUnit.radian.convertClipX(this.centralMeridian, this.m_AngularUnit);

        // Meridian arc series to e⁸. a0 sin2φ + a2 sin4φ + a4 sin6φ + a6 sin8φ is folded with sin4φ
        // = 2 sin2φ cos2φ, sin6φ = sin2φ(4cos²2φ − 1) and sin8φ = sin2φ(8cos³2φ − 4cos2φ) into
        // sin2φ·(a0 − a4 + cos2φ·(2a2 − 4a6 + cos2φ·(4a4 + cos2φ·8a6))).
        double e2 = m_Ellipsoid.e2();
        double e4 = e2 * e2;
        double e6 = e2 * e4;
        double e8 = e4 * e4;
        double a0 = -m_Ellipsoid.a() * (3.0 * e2 / 8.0 + 3.0 * e4 / 32.0 + 45.0 * e6 / 1024.0 + 105.0 * e8 / 4096.0);
        double a2 = m_Ellipsoid.a() * (15.0 * e4 / 256.0 + 45.0 * e6 / 1024.0 + 525.0 * e8 / 16384.0);
        double a4 = -m_Ellipsoid.a() * (35.0 * e6 / 3072.0 + 175.0 * e8 / 12288.0);
        double a6 = m_Ellipsoid.a() * 315.0 * e8 / 131072.0;

        this.meridianScale = m_Ellipsoid.a() * (1.0 - e2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0 - 175.0 * e8 / 16384.0);
        this.arcTerm1 = a0 - a4;
        this.arcTerm2 = 2.0 * a2 - 4.0 * a6;
        this.arcTerm3 = 4.0 * a4;
        this.arcTerm4 = 8.0 * a6;
        this.polarArc = meridianArc(Math.PI / 2.0);
    }


    private double meridianArc(double lat) {
        double cos2lat = Math.cos(2.0 * lat);
        return meridianScale * lat + Math.sin(2.0 * lat) * (arcTerm1 + cos2lat * (arcTerm2 + cos2lat * (arcTerm3 + cos2lat * arcTerm4)));
    }

    /**
     * Every parallel keeps its true length, so the scale along it is 1 everywhere.
     */
    public double getScaleFactor(double lng, double lat) {
        return 1.0;
    }

    // Transformation Section

    @Override
    public void forward(double[] src, int srcDataOffset, double[] dst, int dstDataOffset, int pointCount) {
        double longitude;
        double latitude;
        double sinLat;
        double x;
        double y;

        while (0 < pointCount--) {

            // convert input data to an internal form

            longitude = AngularUnit.radian.convertClipX(src[srcDataOffset++], m_AngularUnit);
            latitude = AngularUnit.radian.convertClipY(src[srcDataOffset++], m_AngularUnit);

            // x is the arc along the parallel, ν·cosφ·Δλ with ν = a/√(1 − e²sin²φ); y is the
            // meridian arc from the equator.
            sinLat = Math.sin(latitude);
            x = m_Ellipsoid.a() * adjustLongitude(longitude - centralLon) * Math.cos(latitude) /
                Math.sqrt(1.0 - m_Ellipsoid.e2() * sinLat * sinLat);
            y = meridianArc(latitude);

            dst[dstDataOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit);
            dst[dstDataOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit);
        }
    }

    @Override
    public void inverse(double[] src, int srcDataOffset, double[] dst, int dstDataOffset, int pointCount) {
        double x;
        double y;
        double sinLat;
        double cosLat;
        double rho;
        double delta;
        double longitude;
        double latitude;

        while (0 < pointCount--) {

            x = m_EllipsoidUnit.convert(src[srcDataOffset++], m_LinearUnit);
            y = m_EllipsoidUnit.convert(src[srcDataOffset++], m_LinearUnit);

            if (Math.abs(y) >= polarArc) {
                // At or beyond a pole: the parallel has no length, so the central meridian is
                // returned.
                latitude = (y > 0.0) ? Math.PI / 2.0 : -Math.PI / 2.0;
                longitude = centralLon;
            }
            else {
                // Newton iteration on M(φ) = y, starting from the rectifying latitude. The
                // derivative of M is the meridian radius ρ = a(1 − e²)/(1 − e²sin²φ)^1.5.
                latitude = y / meridianScale;
                for (int i = 0; i < MAX_ITERATIONS; ++i) {
                    sinLat = Math.sin(latitude);
                    rho = 1.0 - m_Ellipsoid.e2() * sinLat * sinLat;
                    rho = m_Ellipsoid.a() * (1.0 - m_Ellipsoid.e2()) / (rho * Math.sqrt(rho));
                    delta = (meridianArc(latitude) - y) / rho;
                    latitude -= delta;
                    if (Math.abs(delta) < TOLERANCE) {
                        break;
                    }
                }
                latitude = MathUtil.clip(latitude, -Math.PI / 2.0, Math.PI / 2.0);

                sinLat = Math.sin(latitude);
                cosLat = Math.cos(latitude);
                // Undoes x = ν·cosφ·Δλ; cosφ is not 0 here, since |y| is below the polar arc.
                longitude = centralLon + x * Math.sqrt(1.0 - m_Ellipsoid.e2() * sinLat * sinLat) /
                    (m_Ellipsoid.a() * cosLat);
            }

            dst[dstDataOffset++] = m_AngularUnit.convertClipX(adjustLongitude(longitude), AngularUnit.radian);
            dst[dstDataOffset++] = m_AngularUnit.convertClipY(latitude, AngularUnit.radian);
        }
    }
}
