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

/** The Swiss Oblique Mercator projection with its set of projection parameters.
 */
public class SwissObliqueMercator extends MIProProjection {
  /**
   * The fields after the Distance pair are constants set by computeCoefficients(). They must be
   * recomputed whenever the origin, ellipsoid or units change.
   */
  private DoublePoint origin;
  private double falseEasting;
  private double falseNorthing;
  private double eccentricity;
  private double halfEccentricity;
  private double originLongitudeRad;
  private double originLatitudeRad;
  private Angle originLongitude;
  private Angle originLatitude;
  private Distance falseEastingDistance;
  private Distance falseNorthingDistance;
  /**
   * b = √(1 + e²/(1 − e²)·cos⁴φ0). For a sphere (e² = 0), b = 1.
   */
  private double curvatureB;
  private double halfCurvatureB;
  private double inverseCurvatureB;
  private double sinParamU;
  private double cosParamU;
  /**
   * R = a·√(1 − e²) / (1 − e² sin²φ0). For a sphere, R = a.
   */
  private double radiusAtOrigin;
  private double halfRadius;
  private double inverseRadius;
  /**
   * K is chosen so that the origin latitude maps onto the sphere latitude U0 = asin(sinφ0 / b) in
   * forward().
   */
  private double psiConstant;

  /** create a SwissObliqueMercator projection with null parameters.
   * One has to subsequently initialize this projection in order for it to be usable.
   */
  public SwissObliqueMercator() {
    super("SwissObliqueMercator");
  }
  /** create a SwissObliqueMercator projection with a set of parameters.
   * @param angularUnit the angular unit
   * @param linearUnit the linear unit
   * @param ellipsoid the ellipsoid
   * @param origin the longitude and latitude of the grid
   * @param falseEasting the origin easting offset in the linear unit
   * @param falseNorthing the origin northing offset in the linear unit
   */
  public SwissObliqueMercator(AngularUnit angularUnit,
                    LinearUnit linearUnit,
                    Ellipsoid ellipsoid,
                    DoublePoint origin,
                    double falseEasting,
                    double falseNorthing ) {
    this();
    init(angularUnit, linearUnit, ellipsoid);
    this.origin = new DoublePoint(origin);
    this.falseEasting = falseEasting;
    this.falseNorthing = falseNorthing;
    this.originLongitude = new Angle(origin.x, angularUnit);
    this.originLatitude = new Angle(origin.y, angularUnit);
    this.falseEastingDistance = new Distance(this.falseEasting, linearUnit);
    this.falseNorthingDistance = new Distance(this.falseNorthing, linearUnit);
    computeCoefficients();
  }
  /** initialize the SwissObliqueMercator projection with the set of parameters.
   * @param angularUnit the angular unit
   * @param linearUnit the linear unit
   * @param ellipsoid the ellipsoid
   * @param params the projection parameters:
   * <ul>
   * <li>the longitude of the grid origin
   * <li>the latitude of the grid origin
   * <li>the false easting
   * <li>the false northing
   * </ul>
   */
  public void init(AngularUnit angularUnit,
                   LinearUnit linearUnit,
                   Ellipsoid ellipsoid,
                   MeasuredQuantity[] params) {
    init(angularUnit, linearUnit, ellipsoid);
    DoublePoint origin = new DoublePoint(params[0].getScalarValue(angularUnit), params[1].getScalarValue(angularUnit));
    this.origin = origin;
    this.falseEasting = params[2].getScalarValue(linearUnit);
    this.falseNorthing = params[3].getScalarValue(linearUnit);
    this.originLongitude = new Angle(origin.x, angularUnit);
    this.originLatitude = new Angle(origin.y, angularUnit);
    this.falseEastingDistance = new Distance(this.falseEasting, linearUnit);
    this.falseNorthingDistance = new Distance(this.falseNorthing, linearUnit);
    computeCoefficients();
  }

  /** convert this projection into Well Known Text projection string
   * @return the Well Known Text projection string
   */
  public String getWellKnownText() {
    return new StringBuffer().append("PROJECTION[\"").append(getName()).append("\"],")
        .append("PARAMETER[\"Longitude_of_Center\",").append(origin.x).append("],")
        .append("PARAMETER[\"Latitude_of_Center\",").append(origin.y).append("],")
        .append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],")
        .append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("]").toString();
  }


  /** test for identical base projection, origin and false easting/false northing
   * @param proj the projection to be tested against
   * @return true if identical, false otherwise
   */
  public boolean equals(Projection proj) {
    // This compares raw stored numbers exactly. The same origin in different units is only
    // equivalent(), not equal.
    if (proj instanceof SwissObliqueMercator) {
      SwissObliqueMercator som = (SwissObliqueMercator) proj;
      return super.equals(som) && this.origin.equals(som.origin)
          && this.falseEasting == som.falseEasting
          && this.falseNorthing == som.falseNorthing;
    }
    else
      return false;
  }

  /** test for the base projection, origin and false easting/false northing
   * being equivalent
   * @param proj the projection to be tested against
   * @return true if equivalent, false otherwise
   */
  public boolean equivalent(Projection proj) {
    if (proj instanceof SwissObliqueMercator) {
      SwissObliqueMercator som = (SwissObliqueMercator) proj;
      return super.equivalent(som) &&
          this.originLongitude.equivalent(som.originLongitude) &&
          this.originLatitude.equivalent(som.originLatitude) &&
          this.falseEastingDistance.equivalent(som.falseEastingDistance) &&
          this.falseNorthingDistance.equivalent(som.falseNorthingDistance);
    }
    else
      return false;
  }

  public int getType() { return 25; }

  /** get the parameter array for this projection
   * @param au the angular unit requested
   * @param lu the linear unit requested
   * @return the parameter array:
   * <UL>
   * <LI> longitude of origin
   * <LI> latitude of origin
   * <LI> the false easting
   * <LI> the false northing
   * </UL>
   */
  public double[] getParamArray(AngularUnit au, LinearUnit lu) {
    return new double[] {au.convert(origin.x, m_AngularUnit), au.convert(origin.y, m_AngularUnit),
        lu.convert(this.falseEasting, this.m_LinearUnit), lu.convert(this.falseNorthing, this.m_LinearUnit)};
  }

  private void computeCoefficients() {
    originLongitudeRad = AngularUnit.radian.convertClipX(origin.x, m_AngularUnit);
    originLatitudeRad = AngularUnit.radian.convertClipY(origin.y, m_AngularUnit);

    eccentricity = m_Ellipsoid.e();
    halfEccentricity = eccentricity / 2.0;

    double slat = Math.sin(originLatitudeRad);
    double clat = Math.cos(originLatitudeRad);
    double esphi = eccentricity * slat;

    radiusAtOrigin = m_Ellipsoid.a() * Math.sqrt(1 - m_Ellipsoid.e2()) / (1 - esphi * esphi);
    halfRadius = radiusAtOrigin / 2.0;
    inverseRadius = 1.0 / radiusAtOrigin;

    curvatureB = Math.sqrt(1 + (m_Ellipsoid.e2() / (1 - m_Ellipsoid.e2())) * Math.pow(clat, 4));
    halfCurvatureB = curvatureB / 2.0;
    inverseCurvatureB = 1.0 / curvatureB;

    // The clip keeps asin defined when rounding pushes the quotient past ±1. cosParamU is never
    // negative because asin returns values in [−π/2, π/2].
    sinParamU = slat / curvatureB;
    sinParamU = MathUtil.clip(sinParamU, -1, 1);
    cosParamU = Math.cos(Math.asin(sinParamU));

    // At a pole, or when U0 reaches ±1, the logarithms below divide by zero. K is then set to 0.
    if (slat == 1.0 || slat == -1.0 || sinParamU == 1.0 || sinParamU == -1.0) {
      psiConstant = 0.0;
    }
    else {
      psiConstant = Math.log((1.0 + sinParamU) / (1.0 - sinParamU))
          -curvatureB * Math.log((1.0 + slat) / (1.0 - slat))
          + curvatureB * eccentricity * Math.log((1.0 + esphi) / (1.0 - esphi));
      psiConstant /= 2.0;
    }
  }

  /** get the scale factor for the given longitude/latitude.
   * @param lon the longitude
   * @param lat the latitude
   * @return the scale factor
   */
  public double getScaleFactor(double lon, double lat) {
    lon = AngularUnit.radian.convertClipX(lon, m_AngularUnit);
    lat = AngularUnit.radian.convertClipY(lat, m_AngularUnit);

    double slat = Math.sin(lat);
    double esphi = eccentricity * slat;
    double spherelat;

    // At sin lat = ±1 the logarithm is infinite, so the latitude is carried over unchanged.
    if (slat == 1.0 || slat == -1.0) {
      spherelat = lat;
    }
    else {
      spherelat = 2.0 * (Math.atan(Math.exp(halfCurvatureB *
          (Math.log((1.0 + slat) / (1.0 - slat)) - eccentricity * Math.log((1.0 + esphi) / (1.0 - esphi)))
          + psiConstant)) - Math.PI / 4);
    }

    // The longitude offset is scaled by b to give the longitude on the sphere.
    double l = curvatureB * (lon - originLongitudeRad);

    // z is the latitude on the oblique sphere, and the scale factor is 1/cos z.
    double z1 = cosParamU * Math.sin(spherelat) - sinParamU * Math.cos(spherelat) * Math.cos(l);
    // clip this value since rounding errors may cause the value
    // to go out of range and therefore cause the Math.asin() to
    // return a NaN
    z1 = MathUtil.clip(z1, -1.0, 1.0);
    double z = Math.asin(z1);
    double k = Math.cos(z);

    double result = 1.0;
    if (k == 0) {
      // capped at 1E9 instead of infinity
      result = 1000000000.0;
    }
    else {
      result = 1.0/k;
    }
    return result;
  }

  /** forward transform.
   * @param ptssrc the source array of Longitude, Latitude pairs
   * @param ioffset the index offset in the source array in doubles
   * @param ptsdst the destination array of easting, northing pairs
   * @param ooffset the index offset in the destination array in doubles
   * @param cnt the number of points to be transformed
   */
  public void forward(double[] ptssrc, int ioffset, double[] ptsdst, int ooffset, int cnt) {
    double lon, lat;

    while (cnt-- > 0) {
      // Input longitude and latitude values are in the projection's angular unit.
      lon = AngularUnit.radian.convertClipX(ptssrc[ioffset++], m_AngularUnit);
      lat = AngularUnit.radian.convertClipY(ptssrc[ioffset++], m_AngularUnit);

      double slat = Math.sin(lat);
      double esphi  = eccentricity * slat;
      double spherelat;

      // At the poles the log terms are infinite, so the latitude passes through unchanged.
      if (slat == 1 || slat == -1) {
        spherelat = lat;
      }

      else {
        spherelat = 2.0 * (Math.atan(Math.exp(halfCurvatureB *
            (Math.log((1.0 + slat) / (1.0 - slat)) - eccentricity * Math.log((1 + esphi)/(1 - esphi)))
            + psiConstant)) - Math.PI / 4);
      }
      double l = curvatureB * (lon - originLongitudeRad);

      double slatp = Math.sin(spherelat);
      double clatp = Math.cos(spherelat);
      double sl = Math.sin(l);
      double cl = Math.cos(l);

      // sine of the latitude on the oblique sphere
      double z1 = cosParamU * slatp - sinParamU * clatp * cl;
      // clip this value since rounding errors may cause the value
      // to go out of range and therefore cause the Math.asin() to
      // return a NaN
      z1 = MathUtil.clip(z1, -1.0, 1.0);

      // easting from the oblique longitude, northing from the oblique latitude
      double numerator = clatp * sl;
      double denominator = sinParamU * slatp + cosParamU * clatp * cl;

      double y;

      // Both terms are zero only at the oblique pole, where the longitude is undefined. Java's
      // atan2(0.0, −0.0) returns π, so this branch pins y to 0 whatever the signs of the zeros.
      if (numerator == 0 && denominator == 0) {
        y = 0;
      }
      else {
        y = Math.atan2(numerator, denominator);
      }

      double x;
      if (z1 == 1) {
        // capped at 1E9 instead of positive infinity
        x = 1000000000.00;
      }
      else if (z1 == -1) {
        // capped at -1E9 instead of negative infinity
        x = -1000000000.00;
      }
      else {
        // x = R·atanh(z1). For example, z1 = 0 gives a northing of 0.
        x = halfRadius * Math.log((1 + z1) / (1 - z1));
      }
      double easting = radiusAtOrigin * y;
      double northing = x;
      // The false offsets are in the linear unit, so they are added after converting out of the
      // ellipsoid unit.
      ptsdst[ooffset++] = m_LinearUnit.convert(easting, m_EllipsoidUnit) + falseEasting;
      ptsdst[ooffset++] = m_LinearUnit.convert(northing, m_EllipsoidUnit) + falseNorthing;
    }
  }

  /** inverse transform.
   * @param ptssrc the source array of easting, northing pairs
   * @param ioffset the index offset in the source array in doubles
   * @param ptsdst the destination array of longitude, latitude pairs
   * @param ooffset the index offset in the destination array in doubles
   * @param cnt the number of points to be transformed
   */
  public void inverse(double[] ptssrc, int ioffset, double[] ptsdst, int ooffset, int cnt) {
    double easting, northing;

    while (cnt-- > 0) {
      // The false offsets are removed in the linear unit first, which reverses the order used in
      // forward().
      easting = m_EllipsoidUnit.convert(ptssrc[ioffset++] - falseEasting, m_LinearUnit);
      northing = m_EllipsoidUnit.convert(ptssrc[ioffset++] - falseNorthing, m_LinearUnit);

      double u = easting * inverseRadius;
      // This inverts x = R·atanh(sin v). A northing of 0 gives v = 0.
      double v = 2 * (Math.atan(Math.exp(northing * inverseRadius)) - Math.PI / 4.0);

      double su = Math.sin(u);
      double cu = Math.cos(u);
      double sv = Math.sin(v);
      double cv = Math.cos(v);

      // z1 is the sine of the sphere latitude after rotating back from the oblique sphere.
      double z1 = cosParamU * sv + sinParamU * cv * cu;
      // clip this value since rounding errors may cause the value
      // to go out of range and therefore cause the Math.asin() to
      // return a NaN
      z1 = MathUtil.clip(z1, -1.0, 1.0);
      double z = Math.asin(z1);
      double numerator = cv * su;
      double denominator = -sinParamU * sv + cosParamU * cv * cu;

      double y;

      if (numerator == 0 && denominator == 0) {
        y = 0;
      }
      else {
        y = Math.atan2(numerator, denominator);
      }
      double b;

      // At z1 = ±1 the latitude is ±π/2 directly, with no iteration.
      if (z1 == 1 || z1 == -1) {
        b = z;
      }
      else {
        // p is the isometric latitude on the sphere. s = (p − K)/b undoes the scaling by b and the
        // offset K from forward().
        double p = 0.5 * Math.log((1 + z1) / (1 - z1));
        double s = (p - psiConstant) * inverseCurvatureB;
        // The fixed-point iteration starts at the origin latitude and stops once successive values
        // differ by at most 1e-9 radians. It has no iteration cap.
        double x = originLatitudeRad;

        // repeat iteratively until b tends to a limit
        // b equal to latitude at original coordinates
        boolean unconverged;
        do {
          double bb = x;
          b = 2 * (Math.atan(Math.exp(s + halfEccentricity *
              Math.log((1 + eccentricity * Math.sin(x)) / (1 - eccentricity * Math.sin(x)))))
              - Math.PI / 4);
          x = b;
          unconverged = Math.abs(x - bb) > 1e-9;
        } while (unconverged);
      }
      double lon = originLongitudeRad + inverseCurvatureB * y;
      double lat = b;

      ptsdst[ooffset++] = m_AngularUnit.convert(lon, AngularUnit.radian);
      ptsdst[ooffset++] = m_AngularUnit.convert(lat, AngularUnit.radian);
    }
  }

}
