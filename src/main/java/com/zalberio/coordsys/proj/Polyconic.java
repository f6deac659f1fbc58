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

/** The Polyconic projection with its set of projection parameters.
 */
public class Polyconic extends MIProProjection {
  /**
   * The plain values are kept in the units given to init. The Angle and Distance copies below
   * carry their unit, so equivalent() can compare across units.
   */
  private DoublePoint origin;
  private double falseEasting;
  private double falseNorthing;

  private Angle originLongitude;
  private Angle originLatitude;
  private Distance falseEastingDistance;
  private Distance falseNorthingDistance;

  /**
   * All fields from here down are derived from the ellipsoid and origin. They are only valid after
   * computeCoefficients() has run.
   */
  private double centralMeridian;
  private double meridianCoefA;
  private double meridianCoefB;
  private double meridianCoefC;
  private double meridianCoefD;
  private double inverseCoefA;
  private double inverseCoefB;
  private double inverseCoefC;
  private double inverseCoefD;
  private double originMeridianArc;

  /** create a Polyconic projection with null parameters.
   * One has to subsequently initialize this projection in order for it to be usable.
   */
  public Polyconic() {
    super("Polyconic");
  }

  /** create a Polyconic projection initialized the projection parameters.
   * @param angularUnit the angular unit
   * @param linearUnit the linear unit
   * @param ellipsoid the ellipsoid
   * @param origin the longitude and latitude of the grid
   * @param falseEasting the origin easting offset in the linear unit
   * @param falseNorthing the origin northing offset in the linear unit
  */
  public Polyconic(AngularUnit angularUnit,
               LinearUnit linearUnit,
               Ellipsoid ellipsoid,
               DoublePoint origin,
               double falseEasting,
               double falseNorthing ) {
    // Units and ellipsoid must be set before the fields below, and computeCoefficients() must come
    // last because it reads all of them.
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
  /** initialize the Polyconic projection with the set of parameters.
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
    // params must hold at least four entries, in the order longitude, latitude, false easting,
    // false northing. A shorter array throws ArrayIndexOutOfBoundsException.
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
   * @param projection the projection to be tested against
   * @return true if identical, false otherwise
   */
  public boolean equals(Projection projection) {
    if (projection instanceof Polyconic) {
      Polyconic p = (Polyconic) projection;
      // This compares raw stored numbers exactly, so the same origin given in different units is
      // not equal here. Use equivalent() for a unit-aware comparison.
      return super.equals(p) && this.origin.equals(p.origin)
          && this.falseEasting == p.falseEasting
          && this.falseNorthing == p.falseNorthing;
    }
    else
      return false;
  }

  /** test for the base projection, origin and false easting/false northing
   * being equivalent
   * @param projection the projection to be tested against
   * @return true if equivalent, false otherwise
   */
  public boolean equivalent(Projection projection) {
    if (projection instanceof Polyconic) {
      Polyconic p = (Polyconic) projection;
      return super.equivalent(p) &&
          this.originLongitude.equivalent(p.originLongitude) &&
          this.originLatitude.equivalent(p.originLatitude) &&
          this.falseEastingDistance.equivalent(p.falseEastingDistance) &&
          this.falseNorthingDistance.equivalent(p.falseNorthingDistance);
    }
    else
      return false;
  }

  /** get this projection type
   * @return the Polyconic projection type
   */
  public int getType() { return 27; }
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
    this.centralMeridian = AngularUnit.radian.convertClip(this.originLongitude.getScalarValue(), this.originLongitude.getAngularUnit(), -360.0, 360.0);
    double originLatitudeRad = AngularUnit.radian.convertClip(this.originLatitude.getScalarValue(), this.originLatitude.getAngularUnit(), -90.0, 90.0);

    // The meridian arc series runs to e⁶. a0 sin2φ + a2 sin4φ + a4 sin6φ is rewritten with sin4φ =
    // 2 sin2φ cos2φ and sin6φ = sin2φ(4cos²2φ − 1). That gives sin2φ·(B + cos2φ·(C + cos2φ·D)),
    // with B = a0 − a4, C = 2a2 and D = 4a4.
    double e4 = m_Ellipsoid.e2() * m_Ellipsoid.e2();
    double e6 = m_Ellipsoid.e2() * e4;
    double a0 = -m_Ellipsoid.getSemiMajorAxis() * ((3.0 * m_Ellipsoid.e2() / 8.0) + (3.0 * e4 / 32.0) + (45.0 * e6 / 1024.0));
    double a2 = m_Ellipsoid.getSemiMajorAxis() * ((15.0 * e4 / 256.0) + (45.0 * e6 / 1024.0));
    double a4 = m_Ellipsoid.getSemiMajorAxis() * -35.0 * e6 / 3072.0;
    this.meridianCoefA = m_Ellipsoid.getSemiMajorAxis() * (1.0 - m_Ellipsoid.e2() / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0);
    this.meridianCoefB = a0 - a4;
    this.meridianCoefC = 2.0 * a2;
    this.meridianCoefD = 4.0 * a4;

    // These are the derivative of the arc divided by a, in the same Horner form in cos2φ. For
    // example, with e² = 0 the coefficients give inverseCoef A = 1 and B = C = D = 0, so the
    // derivative is 1 everywhere.
    a0 = 1.0 - m_Ellipsoid.e2() / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0;
    a2 = -2.0 * ((3.0 * m_Ellipsoid.e2() / 8.0) + (3.0 * e4 / 32.0) + (45.0 * e6 / 1024.0));
    a4 = 4.0 * ((15.0 * e4 / 256.0) + (45.0 * e6 / 1024.0));
    double a6 = -6.0 * (35.0 * e6 / 3072.0);
    this.inverseCoefA = a0 - a4;
    this.inverseCoefB = a2 - 3.0 * a6;
    this.inverseCoefC = 2.0 * a4;
    this.inverseCoefD = 4.0 * a6;

    // This is the arc to the origin latitude. Subtracting it makes the northing 0 at the origin
    // before the false northing is added. An equator origin gives 0.
    double m1 = this.meridianCoefA * originLatitudeRad;
    double m2 = Math.sin(2 * originLatitudeRad) * (this.meridianCoefB + Math.cos(2 * originLatitudeRad) * (this.meridianCoefC + Math.cos(2 * originLatitudeRad) * this.meridianCoefD));
    this.originMeridianArc = m1 + m2;
  }

  /**
   * This is infinite at alpha = 0. forward() never calls it there because of its phi == 0 branch.
   */
  private static double cotan(double alpha) {
    return 1.0 / Math.tan(alpha);
  }

  /** get the scale factor for the given longitude/latitude.
   * @param lon the longitude
   * @param lat the latitude
   * @return the scale factor
   */
  public double getScaleFactor(double lon, double lat) {
     return 1.0;
  }

  /** forward transform.
   * @param ptssrc the source array of Longitude, Latitude pairs
   * @param ioffset the index offset in the source array in doubles
   * @param ptsdst the destination array of easting, northing pairs
   * @param ooffset the index offset in the destination array in doubles
   * @param cnt the number of points to be transformed
   */
  public void forward(double[] ptssrc, int ioffset, double[] ptsdst, int ooffset, int cnt) {
    while (cnt-- > 0) {
      // The input and the origin longitude are taken in the projection's angular unit. The
      // difference is taken before clipping.
      double lon = ptssrc[ioffset++] - this.originLongitude.getScalarValue(m_AngularUnit);
      double lat = ptssrc[ioffset++];
      double lambda = AngularUnit.radian.convertClip(lon, m_AngularUnit, -180.0, 180.0);
      double phi = AngularUnit.radian.convertClip(lat, m_AngularUnit, -90.0, 90.0);
      double E;
      double N;
      // Polyconic for phi == 0.0 catered "as a special case"
      if (0.0 == phi) {
        E = m_Ellipsoid.getSemiMajorAxis() * lambda;
        N = -this.originMeridianArc;
      } else {
        // z = λ·sinφ. E = ν·cotφ·sin z and N = M − M0 + ν·cotφ·(1 − cos z).
        double z = lambda * Math.sin(phi);
        // now the northing and easting
        double m1 = this.meridianCoefA * phi;
        double m2 = Math.sin(2.0 * phi) * (this.meridianCoefB + Math.cos(2.0 * phi) * (this.meridianCoefC + Math.cos(2.0 * phi) * this.meridianCoefD));
        double m = m1 + m2;
        // This is the prime vertical radius ν = a / √(1 − e² sin²φ).
        double N1 = m_Ellipsoid.getSemiMajorAxis() / Math.sqrt(1.0 - m_Ellipsoid.e2() * Math.sin(phi) * Math.sin(phi));
        E = N1 * cotan(phi) * Math.sin(z);
        N = m - this.originMeridianArc + N1 * cotan(phi) * (1.0 - Math.cos(z));
      }
      // convert from the ellipsoid axis unit into the linear unit
      // before applying the false easting/northing
      E = m_LinearUnit.convert(E, m_Ellipsoid.getAxisUnit());
      N = m_LinearUnit.convert(N, m_Ellipsoid.getAxisUnit());
      E += this.falseEastingDistance.getScalarValue(m_LinearUnit);
      N += this.falseNorthingDistance.getScalarValue(m_LinearUnit);
      ptsdst[ooffset++] = E;
      ptsdst[ooffset++] = N;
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
    double E, N;
    double lon = 0.0;
    double lat = 0.0;
    double alpha = 0.0;
    double PhiN = 0.0;

    while (cnt-- > 0 ) {
      E = ptssrc[ioffset++];
      N = ptssrc[ioffset++];
      // The false offsets are stored in the linear unit, so they are removed before converting to
      // the ellipsoid unit.
      E -= falseEasting;
      N -= falseNorthing;
      E = m_EllipsoidUnit.convert(E, m_LinearUnit);
      N = m_EllipsoidUnit.convert(N, m_LinearUnit);

      // This is an exact comparison. Only the equator northing maps back through the simple branch
      // below, lat = 0 and lon = E/a + central meridian.
      if (N != -originMeridianArc) {
        // The starting guess treats the meridian arc divided by a as a latitude.
        double phiDash = (originMeridianArc + N) / m_Ellipsoid.getSemiMajorAxis();
        boolean accurate = false;
        double phi = 0.0;
        while (!accurate) {
          // k depends on E, so it is recomputed after each nudge of E.
          double m = (N + originMeridianArc) / m_Ellipsoid.getSemiMajorAxis();
          double k = (E * E) / (m_Ellipsoid.getSemiMajorAxis() * m_Ellipsoid.getSemiMajorAxis()) + m * m;
          phi = phiDash;
          // at most 100 Newton iterations before E is nudged
          for (int i = 0; !accurate && (i < 100); ++i) {
            // alpha from the last iteration is reused after the loop to recover the longitude.
            alpha = (Math.tan(phi) * Math.sqrt(1.0 - m_Ellipsoid.e2() * Math.sin(phi) * Math.sin(phi)));
            double M = (this.meridianCoefA * phi + Math.sin(2.0 * phi) * (this.meridianCoefB + Math.cos(2.0 * phi) * (this.meridianCoefC + Math.cos(2.0 * phi) * this.meridianCoefD))) / m_Ellipsoid.getSemiMajorAxis();
            double M2 = M * M;
            double NN = this.inverseCoefA + Math.cos(2.0 * phi) * (this.inverseCoefB + Math.cos(2.0 * phi) * (this.inverseCoefC + Math.cos(2.0 * phi) * this.inverseCoefD));
            double gamma, omicron;
            gamma = m * (alpha * M + 1.0) - M;
            gamma -= 0.5 * (M2 + k) * alpha;
            omicron = alpha * NN - 2.0 / Math.sin(2.0 * phi);
            omicron = m_Ellipsoid.e2() * Math.sin(2.0 * phi) * (M2 + k - 2.0 * m * M) / 4.0 * alpha + (m - M) * omicron - NN;

            // Newton step φ ← φ − γ/ω. It has converged once the step is under 1e-7 radians.
            PhiN = phi - (gamma / omicron);
            double dphi = PhiN - phi;
            accurate = ((dphi > -1e-7) && (dphi < 1e-7));
            phi = PhiN;
          }

          // After 100 failed steps E moves up to 100 ellipsoid units toward zero, without passing
          // it, and the search restarts from phiDash. The outer loop repeats until some attempt
          // converges, or keeps the last estimate once an attempt at zero has failed.
          if (!accurate) {
            if (E == 0.0)
              break;
            else if (E < 0.0)
              E = Math.min(E + 100.0, 0.0);
            else
              E = Math.max(E - 100.0, 0.0);
          }
        }

        // Since a/α = ν·cotφ, forward's E = ν·cotφ·sin z gives sin z = E·α/a and λ = z / sinφ. E
        // here includes any nudges.
        double lambda = E * alpha / m_Ellipsoid.getSemiMajorAxis();
        lambda = Math.asin(lambda);
        lambda = lambda / Math.sin(PhiN);
        lon = lambda + this.centralMeridian;
        lat = PhiN;
      }
      else {
        lon = E / m_Ellipsoid.getSemiMajorAxis() + this.centralMeridian;
        lat = 0.0;
      }
      ptsdst[ooffset++] = m_AngularUnit.convertClipX(lon, AngularUnit.radian);
      ptsdst[ooffset++] = m_AngularUnit.convertClipY(lat, AngularUnit.radian);
    }
  }
}
