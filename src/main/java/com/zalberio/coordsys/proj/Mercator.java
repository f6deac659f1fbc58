package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;

/**
 * Mercator projection on the ellipsoid. A nonzero standard parallel makes it Regional Mercator,
 * which scales both axes by scaleAtParallel.
 */
public class Mercator extends MIProProjection {

    double centralLon;              // radians
    double halfAxis;                // half of the ellipsoid's a()
    double coefA;                   // series coefficients
    double coefB;
    double coefC;
    double coefD;
    double scaleAtParallel;         // applies to regional mercator

    // values saved from constructor

    double          centralMeridian;
    private Angle   centralMeridianAngle;
    private Angle   standardParallelAngle;
    private boolean hasStandardParallel;

    // constructors

    public Mercator() {
        super("Mercator");
    }

    public Mercator(final AngularUnit angularUnit,
                    final LinearUnit linearUnit,
                    final Ellipsoid ellipsoid,
                    final double centralMeridian) {
        // A parallel of 0 gives plain Mercator.
        this(angularUnit, linearUnit, ellipsoid, centralMeridian, 0.0);
    }

    public Mercator(final AngularUnit angularUnit,
                    final LinearUnit linearUnit,
                    final Ellipsoid ellipsoid,
                    final double centralMeridian,
                    final double standardParallel) {
        this();
        init(angularUnit, linearUnit, ellipsoid);

        this.centralMeridian = centralMeridian;

        this.standardParallelAngle = new Angle(standardParallel, angularUnit);
        // Any nonzero parallel, tested exactly in degrees, selects the regional form.
        // computeConstants and the WKT, type and parameter methods all depend on this flag.
        this.hasStandardParallel = 0.0 != this.standardParallelAngle.getScalarValue(AngularUnit.degree);
        this.centralMeridianAngle = new Angle(this.centralMeridian, angularUnit);

        if (hasStandardParallel) {
            name = "Regional Mercator";
        }

        // Must follow the flag and angle assignments above, which it reads.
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

        // The parameter count tells Regional Mercator from plain Mercator.

        if (parmList.length == 2) {
            this.standardParallelAngle = new Angle(parmList[1].getScalarValue(angularUnit),
                                                   angularUnit);
            name = "Regional Mercator";
        }
        else {
            // Any length other than 2 gives plain Mercator with a zero parallel.
            this.standardParallelAngle = new Angle(angularUnit.convert(0.0, AngularUnit.degree), angularUnit);
            name = "Mercator";
        }

        this.hasStandardParallel = 0.0 != this.standardParallelAngle.getScalarValue(AngularUnit.degree);

        computeConstants();
    }

    public String getWellKnownText() {
        String wkt = new StringBuffer("PROJECTION[")
            .append('\"').append(getName()).append('\"').append(']')
            .append(',').append("PARAMETER[")
            .append('\"').append("Central_Meridian").append('\"').append(',')
            .append(centralMeridian).append(']').toString();

        // The parallel is written in degrees, while the central meridian goes out as stored, in
        // the projection's angular unit.
        if (hasStandardParallel) {
            wkt = new StringBuffer(wkt).append(',').append(" PARAMETER[")
                .append('\"').append("Standard_Parallel_1").append('\"').append(',')
                .append(standardParallelAngle.getScalarValue(AngularUnit.degree)).append(']').toString();
        }
        return wkt;
    }

    public boolean equals(Projection proj) {
        if (proj instanceof Mercator) {
            Mercator mercator = (Mercator) proj;
            // Exact comparison of stored scalars; equivalent() compares the Angle objects instead.
            return (super.equals(proj) &&
                    (centralMeridian == mercator.centralMeridian) &&
                    standardParallelAngle.getScalarValue() == mercator.standardParallelAngle.getScalarValue());
        }
        else {
            return false;
        }
    }

    public boolean equivalent(Projection proj) {
        if (proj instanceof Mercator) {
            Mercator mercator = (Mercator) proj;
            return (super.equivalent(proj) &&
                    centralMeridianAngle.equivalent(mercator.centralMeridianAngle)
                    && standardParallelAngle.equivalent(mercator.standardParallelAngle));

        }
        else {
            return false;
        }
    }

    public int getType() {
        return hasStandardParallel ? 26 : 10;
    }

    public double[] getParamArray(AngularUnit au, LinearUnit lu) {
        // One entry for plain Mercator, two for regional; lu is not used.
        return hasStandardParallel ? new double[]{au.convert(centralMeridian, m_AngularUnit),
                standardParallelAngle.getScalarValue(au)}
        : new double[]{au.convert(centralMeridian, m_AngularUnit)};
    }


    // internal methods

    void computeConstants() {
        //	The latitude/longitude arguments given may not be in the same units as the radius.  Convert
        //	the central meridian to radians.

        this.halfAxis = this.m_Ellipsoid.a() / 2.0;

        this.centralLon = AngularUnit.radian.convertClipX(this.centralMeridian, this.m_AngularUnit);

        // values for series coefficients

        double e4 = this.m_Ellipsoid.e2() * this.m_Ellipsoid.e2();
        double e6 = this.m_Ellipsoid.e2() * e4;
        double e8 = e4 * e4;

        double term2 = this.m_Ellipsoid.e2() / 2 + 5 * e4 / 24 + e6 / 12 + 13 * e8 / 360;
        double term4 = 7 * e4 / 48 + 29 * e6 / 240 + 811 * e8 / 11520;
        double term6 = 7 * e6 / 120 + 81 * e8 / 1120;
        double term8 = 4279 * e8 / 161280;

        // The conformal-to-geodetic series chi + term2*sin2x + term4*sin4x + term6*sin6x +
        // term8*sin8x is rewritten in powers of c = cos2x. Inverse can then use sin2x*(coefA +
        // c*(coefB + c*(coefC + c*coefD))).
        this.coefA = term2 - term6;
        this.coefB = 2 * term4 - 4 * term8;
        this.coefC = 4 * term6;
        this.coefD = 8 * term8;

        // scaleAtParallel applies to Regional Mercator only

        if (!hasStandardParallel) {
            scaleAtParallel = 1.0;
        }
        else {
            final double parallel = AngularUnit.radian.convertClip(standardParallelAngle.getScalarValue(),
                                                                   standardParallelAngle.getAngularUnit(),
                                                                   -90.0,
                                                                   90.0);
            double sinParallel = Math.sin(parallel);
            // Scale of the standard parallel. On a sphere at 60 degrees this is cos 60° = 0.5,
            // which halves x and y.
            scaleAtParallel = Math.cos(parallel) / Math.sqrt(1.0 - this.m_Ellipsoid.e2() * sinParallel * sinParallel);
        }

    }

    /**
      * Return the ratio of projected coordinates to true sphere/ellipsoid coordinates at the given location.
      *
      * @param lng A longitude coordinate.
      * @param lat A latitude coordinate.
      *
      * @return the scale factor (ratio)
      */

    public double getScaleFactor(double lng, double lat) {

        double scale;
        double oblatenessTerm;

        lat = AngularUnit.radian.convertClipY(lat, m_AngularUnit);
        double coslat = Math.cos(lat);
        if (0.0 == coslat) {
            // A large finite value takes the place of the infinite scale at a pole.
            scale = 1000000000.0;
        }
        else {
            oblatenessTerm = m_Ellipsoid.e() * Math.sin(lat);
            scale = Math.sqrt(1.0 - oblatenessTerm * oblatenessTerm) / coslat * scaleAtParallel;
        }
        return scale;
    }

    // Transformation Section

    /**
     * Project pointCount longitude/latitude pairs from src into x/y pairs in dst.
     *
     * @param src          the source data array to convert.
     * @param srcDataOffset offset of the first point in src
     * @param dst          the destination array
     * @param dstDataOffset offset of the first point in dst
     * @param pointCount   number of points to transform
     */
    @Override
    public void forward(double[] src, int srcDataOffset, double[] dst, int dstDataOffset, int pointCount) {
        double longitude;
        double latitude;
        double x;
        double y;
        double sinLat;
        double onePlusSin;
        double oneMinusSin;
        double oblatenessTerm;

        while (0 < pointCount--) {

            // convert input data to an internal form

            longitude = AngularUnit.radian.convert(src[srcDataOffset++], m_AngularUnit);
            latitude = AngularUnit.radian.convert(src[srcDataOffset++], m_AngularUnit);

            x = m_Ellipsoid.a() * (longitude - centralLon) * scaleAtParallel;

            // careful of the singularities at the poles

            sinLat = Math.sin(latitude);
            // A sin(lat) of exactly -1 or 1 would make the log below hit 0 or divide by 0, so
            // large finite values are returned instead.
            if ((onePlusSin = 1.0 + sinLat) == 0.0) {
                y = -1000000000.0;
            }
            else if ((oneMinusSin = 1.0 - sinLat) == 0.0) {
                y = 1000000000.0;
            }
            else { // not a singular point
                oblatenessTerm = m_Ellipsoid.e() * sinLat;
                // Equals a*ln(tan(pi/4 + lat/2)*((1 - e*sin)/(1 + e*sin))^(e/2)). On a sphere the
                // power term is 1, and latitude 0 gives y = 0.
                y = halfAxis * Math.log(onePlusSin / oneMinusSin *
                                        Math.pow((1.0 - oblatenessTerm) / (1.0 + oblatenessTerm), m_Ellipsoid.e())) *
                    scaleAtParallel;
            }

            dst[dstDataOffset++] = m_LinearUnit.convert(x, m_EllipsoidUnit);
            dst[dstDataOffset++] = m_LinearUnit.convert(y, m_EllipsoidUnit);
        }
    }





    /**
     * Invert the transformation of points in src to points in dst.
     */
    @Override
    public void inverse(double[] src, int srcDataOffset, double[] dst, int dstDataOffset, int pointCount) {
        double x;
        double y;
        double longitude;
        double latitude;

        while (0 < pointCount--) {

            // invert the To Linear-units Conversion

            x = m_EllipsoidUnit.convert(src[srcDataOffset++], m_LinearUnit);
            y = m_EllipsoidUnit.convert(src[srcDataOffset++], m_LinearUnit);

            // Undoes the x formula of forward.
            longitude = centralLon + x / scaleAtParallel / m_Ellipsoid.a();

            // Mercator projection is singular at the poles; large values are
            // clamped to +/- pi/2.

            y = -(y / scaleAtParallel) / m_Ellipsoid.a();

            // Beyond ±1000, exp(y) underflows or overflows, so the poles are set directly; a very
            // negative y is the north pole.
            if (y < -1000.0) {
                latitude = (Math.PI / 2);
            }
            else if (y > 1000.0) {
                latitude = -(Math.PI / 2);
            }
            else {
                latitude = (Math.PI / 2) - 2.0 * Math.atan(Math.exp(y));
            }

            // series correction from the conformal latitude to the geodetic latitude

            double xx = 2.0 * latitude;
            double cc = Math.cos(xx);

            // Horner form of the series from computeConstants. At the poles sin(2*lat) is near 0,
            // so the poles stay almost unchanged.
            latitude += Math.sin(xx) * (coefA + cc * (coefB + cc * (coefC + cc * coefD)));

            // output conversions

            dst[dstDataOffset++] = m_AngularUnit.convert(longitude, AngularUnit.radian);
            dst[dstDataOffset++] = m_AngularUnit.convert(latitude, AngularUnit.radian);
        }
    }
}
