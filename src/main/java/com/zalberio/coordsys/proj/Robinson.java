package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;

/**
 * Robinson projection. It is a spherical method: the sphere's radius is the semi-major axis of the
 * ellipsoid. The parallel lengths and distances from the equator come from Robinson's table at 5
 * degree steps, interpolated by a cubic in each interval.
 */
public class Robinson extends MIProProjection {

    /**
     * Cubic coefficients c0..c3 of the parallel length for each 5 degree interval, in powers of the
     * degrees past the interval's start. c0 is Robinson's tabulated value. They are single
     * precision numbers, as in the common published form of the table.
     */
    private static final float[][] LENGTHS = {
        {1.0f, 2.2199e-17f, -7.15515e-05f, 3.1103e-06f},
        {0.9986f, -0.000482243f, -2.4897e-05f, -1.3309e-06f},
        {0.9954f, -0.00083103f, -4.48605e-05f, -9.86701e-07f},
        {0.99f, -0.00135364f, -5.9661e-05f, 3.6777e-06f},
        {0.9822f, -0.00167442f, -4.49547e-06f, -5.72411e-06f},
        {0.973f, -0.00214868f, -9.03571e-05f, 1.8736e-08f},
        {0.96f, -0.00305085f, -9.00761e-05f, 1.64917e-06f},
        {0.9427f, -0.00382792f, -6.53386e-05f, -2.6154e-06f},
        {0.9216f, -0.00467746f, -0.00010457f, 4.81243e-06f},
        {0.8962f, -0.00536223f, -3.23831e-05f, -5.43432e-06f},
        {0.8679f, -0.00609363f, -0.000113898f, 3.32484e-06f},
        {0.835f, -0.00698325f, -6.40253e-05f, 9.34959e-07f},
        {0.7986f, -0.00755338f, -5.00009e-05f, 9.35324e-07f},
        {0.7597f, -0.00798324f, -3.5971e-05f, -2.27626e-06f},
        {0.7186f, -0.00851367f, -7.01149e-05f, -8.6303e-06f},
        {0.6732f, -0.00986209f, -0.000199569f, 1.91974e-05f},
        {0.6213f, -0.010418f, 8.83923e-05f, 6.24051e-06f},
        {0.5722f, -0.00906601f, 0.000182f, 6.24051e-06f},
        {0.5322f, -0.00677797f, 0.000275608f, 6.24051e-06f}
    };

    /** The same for the distance of the parallel from the equator. */
    private static final float[][] DISTANCES = {
        {-5.20417e-18f, 0.0124f, 1.21431e-18f, -8.45284e-11f},
        {0.062f, 0.0124f, -1.26793e-09f, 4.22642e-10f},
        {0.124f, 0.0124f, 5.07171e-09f, -1.60604e-09f},
        {0.186f, 0.0123999f, -1.90189e-08f, 6.00152e-09f},
        {0.248f, 0.0124002f, 7.10039e-08f, -2.24e-08f},
        {0.31f, 0.0123992f, -2.64997e-07f, 8.35986e-08f},
        {0.372f, 0.0124029f, 9.88983e-07f, -3.11994e-07f},
        {0.434f, 0.0123893f, -3.69093e-06f, -4.35621e-07f},
        {0.4958f, 0.0123198f, -1.02252e-05f, -3.45523e-07f},
        {0.5571f, 0.0121916f, -1.54081e-05f, -5.82288e-07f},
        {0.6176f, 0.0119938f, -2.41424e-05f, -5.25327e-07f},
        {0.6769f, 0.011713f, -3.20223e-05f, -5.16405e-07f},
        {0.7346f, 0.0113541f, -3.97684e-05f, -6.09052e-07f},
        {0.7903f, 0.0109107f, -4.89042e-05f, -1.04739e-06f},
        {0.8435f, 0.0103431f, -6.4615e-05f, -1.40374e-09f},
        {0.8936f, 0.00969686f, -6.4636e-05f, -8.547e-06f},
        {0.9394f, 0.00840947f, -0.000192841f, -4.2106e-06f},
        {0.9761f, 0.00616527f, -0.000256f, -4.2106e-06f},
        {1.0f, 0.00328947f, -0.000319159f, -4.2106e-06f}
    };

    private static final int    NODES = 18;             // index of the 90 degree row
    private static final double X_FACTOR = 0.8487;      // x = X_FACTOR * a * length * dlon
    private static final double Y_FACTOR = 1.3523;      // y = Y_FACTOR * a * distance
    private static final double STEP = Math.PI / 36.0;  // 5 degrees in radians

    // values saved from constructor, in the projection's angular unit

    private double centralMeridian;
    private Angle  centralMeridianAngle;

    private double centralLon;          // radians

    // constructors

    public Robinson() {
        super("Robinson");
    }

    public Robinson(final AngularUnit angularUnit,
                    final LinearUnit linearUnit,
                    final Ellipsoid ellipsoid,
                    final double centralMeridian) {
        this();
        init(angularUnit, linearUnit, ellipsoid);

        this.centralMeridian = centralMeridian;
        this.centralMeridianAngle = new Angle(centralMeridian, angularUnit);

        computeConstants();
    }

    // methods

    /**
     * parmList[0] is the central meridian, read in angularUnit.
     */
    public void init(final AngularUnit angularUnit,
                     final LinearUnit linearUnit,
                     final Ellipsoid ellipsoid,
                     final MeasuredQuantity[] parmList) {
        init(angularUnit, linearUnit, ellipsoid);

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
        if (proj instanceof Robinson) {
            return super.equals(proj) && (centralMeridian == ((Robinson) proj).centralMeridian);
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof Robinson) {
            return super.equivalent(proj) &&
                    centralMeridianAngle.equivalent(((Robinson) proj).centralMeridianAngle);
        }
        else {
            return false;
        }
    }

    public int getType() {
        return 12;
    }

    public double[] getParamArray(AngularUnit au, LinearUnit lu) {
        // lu is not used.
        return new double[]{au.convert(centralMeridian, m_AngularUnit)};
    }

    // internal methods

    private void computeConstants() {
        centralLon = AngularUnit.radian.convertClipX(centralMeridian, m_AngularUnit);
    }

    /**
     * Evaluates the cubic of a table row at t degrees past the row's latitude.
     */
    private static double cubic(float[] row, double t) {
        return row[0] + t * (row[1] + t * (row[2] + t * row[3]));
    }

    /**
     * Returns the interval index for the absolute latitude absLat in radians, 18 at the pole.
     */
    private static int interval(double absLat) {
        // The tiny addition keeps a latitude on a node, such as 5 degrees, from falling one
        // interval low through rounding.
        int i = (int) Math.floor(absLat / STEP + 1e-15);
        return (i > NODES) ? NODES : i;
    }

    /**
     * Returns the scale along the parallel, the projected parallel length over its true length.
     *
     * @param lng A longitude coordinate (not used).
     * @param lat A latitude coordinate.
     */
    public double getScaleFactor(double lng, double lat) {
        double absLat = Math.abs(AngularUnit.radian.convertClipY(lat, m_AngularUnit));
        double coslat = Math.cos(absLat);
        if (0.0 == coslat) {
            // A large finite value takes the place of the infinite scale at a pole.
            return 1000000000.0;
        }
        int i = interval(absLat);
        return X_FACTOR * cubic(LENGTHS[i], Math.toDegrees(absLat - STEP * i)) / coslat;
    }

    // Transformation Section

    @Override
    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int pointCount) {
        double dlon;
        double lat;
        double absLat;
        double t;
        double x;
        double y;
        int    i;

        while (0 < pointCount--) {
            dlon = AngularUnit.radian.convertClipX(src[srcOffset++], m_AngularUnit) - centralLon;
            lat = AngularUnit.radian.convertClipY(src[srcOffset++], m_AngularUnit);

            // bring the longitude difference into [-pi, pi]
            dlon = adjustLongitude(dlon);

            // t is in degrees past the start of the 5 degree interval, as the table expects.
            absLat = Math.abs(lat);
            i = interval(absLat);
            t = Math.toDegrees(absLat - STEP * i);

            x = m_Ellipsoid.a() * X_FACTOR * cubic(LENGTHS[i], t) * dlon;
            y = m_Ellipsoid.a() * Y_FACTOR * cubic(DISTANCES[i], t);
            if (lat < 0.0) {
                y = -y;
            }

            dst[dstOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit);
            dst[dstOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit);
        }
    }

    @Override
    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int pointCount) {
        double x;
        double y;
        double lon;
        double lat;
        double dist;
        double t;
        double step;
        float[] row;
        int    i;

        while (0 < pointCount--) {
            x = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);
            y = m_EllipsoidUnit.convert(src[srcOffset++], m_LinearUnit);

            dist = Math.abs(y) / (m_Ellipsoid.a() * Y_FACTOR);

            if (dist >= 1.0) {
                // the pole line, or beyond it
                lat = Math.PI / 2.0;
                lon = x / (m_Ellipsoid.a() * X_FACTOR * LENGTHS[NODES][0]);
            }
            else {
                // Find the interval whose distances enclose dist. The distances are close to
                // equally spaced, so the first guess is at most a row or two away.
                i = (int) Math.floor(dist * NODES);
                while (DISTANCES[i][0] > dist) {
                    --i;
                }
                while (DISTANCES[i + 1][0] <= dist) {
                    ++i;
                }
                row = DISTANCES[i];

                // Start from a linear interpolation, then Newton-Raphson on the cubic; the
                // derivative is c1 + 2*c2*t + 3*c3*t².
                t = 5.0 * (dist - row[0]) / (DISTANCES[i + 1][0] - row[0]);
                for (int iter = 0; iter < 100; iter++) {
                    step = (cubic(row, t) - dist) / (row[1] + t * (2.0 * row[2] + t * 3.0 * row[3]));
                    t -= step;
                    if (Math.abs(step) < 1e-10) {
                        break;
                    }
                }

                // The cubics of neighbouring rows meet only to about 1e-8, so a distance in the gap
                // just below a node gives a t slightly past 5; it is taken as the node itself, as
                // forward maps it.
                if (t >= 5.0) {
                    ++i;
                    t = 0.0;
                }

                lat = Math.toRadians(5.0 * i + t);
                lon = x / (m_Ellipsoid.a() * X_FACTOR * cubic(LENGTHS[i], t));
            }
            if (y < 0.0) {
                lat = -lat;
            }
            lon += centralLon;

            // bring lon back into [-pi, pi]
            lon = adjustLongitude(lon);

            dst[dstOffset++] = m_AngularUnit.convert(lon, AngularUnit.radian);
            dst[dstOffset++] = m_AngularUnit.convert(lat, AngularUnit.radian);
        }
    }
}
