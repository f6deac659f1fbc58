package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;
import com.zalberio.util.ComplexNumber;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MathUtil;

/**
*
* A Transverse Mercator projection.
*/

public class TransverseMercator extends MIProProjection {

  //================================================================================
  // Private member variables.

  private DoublePoint origin;
  private double scaleFactor;
  private double falseEasting;
  private double falseNorthing;
  private int projectionType;


  private Angle originLongitude;
  private Angle originLatitude;
  private Distance eastingDistance;
  private Distance northingDistance;
  private double secondEccentricitySquared;
  private double centralMeridianRadians;
  private double effectiveScale;

  // For computation of arc of meridian.
  private double originMeridianArc;
  private double meridianArcScale;
  private double meridianArcCoef1;
  private double meridianArcCoef2;
  private double meridianArcCoef3;

  private double inverseCoef1;
  private double inverseCoef2;
  private double inverseCoef3;
  private double inverseCoef4;

  /**
   * Shared scratch numbers for the complex series, reused for every point. Because forward and
   * inverse both mutate them, those methods are synchronized and must stay so.
   */
  private ComplexNumber complexArg;
  private ComplexNumber complexResult;
  private ComplexNumber complexTerm;

  private DoubleRect geoBounds;
  private DoubleRect projectedBounds;


  private static final double[][] forwardSeries21 = new double[][]{
    {199371.14647, -265381.72775},
    {1.0001365021, 0.019995520454},
    {-1.648605326e-11, 3.4452862838e-10},
    {-1.8877421278e-17, -9.6740792784e-17}
  };

  private static final double[][] inverseSeries21 = new double[][]{
    {6.2329350512E06, 595335.58288},
    {0.99950870832, -0.019984265541},
    {-2.27324697e-11, -3.3921905837e-10},
    {2.6264691305e-17, 9.4810550416e-17}
  };

  private static final double[][] forwardSeries22 = new double[][]{
    {96432.190004, -119353.22229},
    {0.99980074884, 0.019555849611},
    {-7.207782018e-12, 2.1675209626e-09},
    {6.2510854612e-17, -2.521500272e-16}
  };

  private static final double[][] inverseSeries22 = new double[][]{
    {6.2329356122E06, 595335.3482},
    {0.9994550822, -0.019979251874},
    {-7.3897597436e-11, -2.0717946709e-09},
    {-5.2080308192e-17, 2.5703781294e-16}
  };

  private static final double[][] forwardSeries23 = new double[][]{
    {42579.934018, -42993.547686},
    {1.0004053319, -0.0014643915438},
    {-7.7039294168e-11, -4.7898338026e-10},
    {4.7460391692e-15, 3.7432077762e-14},
    {1.8259975589e-18, -4.8899686702e-18},
    {-2.072795996e-22, 2.0540300545e-22},
    {7.0257273976e-27, -2.9421011013e-27},
    {-8.0529957628e-32, 1.5387577766e-33}
  };

  private static final double[][] inverseSeries23 = new double[][]{
    {6.1074273382E06, 493007.25696},
    {0.99959968336, 0.0014686762273},
    {1.2072957024e-10, 5.4905973626e-10},
    {-9.459344988e-15, 2.151083324e-15},
    {6.5994864072e-19, -1.0163477904e-18},
    {2.4410466467e-23, 4.4726583308e-23},
    {-2.8946629725e-27, -1.1066966998e-27},
    {8.0282195772e-32, -5.8658108998e-34}
  };

  private static final double scaleOffset      = 1.0000007515;
  private static final double rotationConstant = 0.0000043933;
  private static final double eastingShift     = -61.5805;
  private static final double northingShift    = 95.6691;

  //================================================================================
  // Constructors.

  /**
  *  Construct a default instance of this class with no member data.
  */
  public TransverseMercator() {
    super("Transverse Mercator");
    complexArg = new ComplexNumber();
    complexResult = new ComplexNumber();
    complexTerm = new ComplexNumber();

  }

  /**
  *  Construct an instance of this class with with the specified units, datum, origin,
  *  scale factor, false easting, falsenorthing and subprojection
  *
  *  @param angularUnit The angular units to apply to angles in the projected coordinates
  *  @param linearUnit The linear units to apply to distances in the projected coordinates.
  *  @param ellipsoid The ellipsoid to use for projection computations.
  *  @param origin The center of the projection in degrees, radians or DMS.
  *  @param scaleFactor The scale factor along the central meridian.
  *  @param falseEasting The easting applied after all other transformations to the
  *   projected coordinates.
  *  @param falseNorthing The northing applied after all other transformations to the
  *   projected coordinates.
  *  @param projectionType The subprojection for this projection.
  */
  public TransverseMercator(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, DoublePoint origin, double scaleFactor, double falseEasting, double falseNorthing, int projectionType) {
    this();
    this.init(angularUnit, linearUnit, ellipsoid);
    this.origin = new DoublePoint(origin);
    this.scaleFactor = scaleFactor;
    this.falseEasting = falseEasting;
    this.falseNorthing = falseNorthing;
    this.projectionType = projectionType;
    this.originLongitude = new Angle(origin.x, angularUnit);
    this.originLatitude = new Angle(origin.y, angularUnit);
    this.eastingDistance = new Distance(falseEasting, linearUnit);
    this.northingDistance = new Distance(falseNorthing, linearUnit);
    precompute();
  }

  //================================================================================
  // Methods from Projection.

  /**
  *  Initialize the acessors for this Projection.
  */
  public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity[] params) {
    this.init(angularUnit, linearUnit, ellipsoid);
    // Parameter order is longitude, latitude, scale factor, false easting, false northing, and
    // optionally the subtype. Fewer than 5 entries throws ArrayIndexOutOfBoundsException.
    DoublePoint origin = new DoublePoint(
      params[0].getScalarValue(angularUnit),
      params[1].getScalarValue(angularUnit)
    );
    this.origin = origin;
    this.scaleFactor = params[2].getScalarValue();
    this.falseEasting = params[3].getScalarValue(linearUnit);
    this.falseNorthing = params[4].getScalarValue(linearUnit);
    this.originLongitude = new Angle(origin.x, angularUnit);
    this.originLatitude = new Angle(origin.y, angularUnit);
    this.eastingDistance = new Distance(falseEasting, linearUnit);
    this.northingDistance = new Distance(falseNorthing, linearUnit);
    if (params.length == 6)
      this.projectionType = (int)params[5].getScalarValue();
    else
      this.projectionType = 8;
    precompute();
  }

  /**
  *  Return the Well Known Text for this projection.
  *  The string does not include the projection coordinate system
  *  parameter list.
  */
  public String getWellKnownText() {
    // Values are written in the projection's own angular and linear units, without conversion.
    return
      "PROJECTION[\""+ getName()+"\"],"+
      "PARAMETER[\"Central_Meridian\","+origin.x+"],"+
      "PARAMETER[\"Latitude_of_Origin\","+origin.y+"],"+
      "PARAMETER[\"Scale_Factor\","+scaleFactor+"],"+
      "PARAMETER[\"False_Easting\","+falseEasting+"],"+
      "PARAMETER[\"False_Northing\","+falseNorthing+"]";
  }

  /**
  *  Return true if the two projections are identical.
  *  This does not check that the two projectsions refer to the same units.
  *
  * @param projection The Projection to compare.
  */
  public boolean equals(Projection projection) {
    if (projection instanceof TransverseMercator) {
      TransverseMercator other = (TransverseMercator)projection;
      // This compares raw stored values, so the same projection expressed in other units is not
      // equal. Use equivalent for that case.
      return
        super.equals(other) &&
        this.origin.equals(other.origin) &&
        this.scaleFactor == other.scaleFactor &&
        this.falseEasting == other.falseEasting &&
        this.falseNorthing == other.falseNorthing &&
        this.projectionType == other.projectionType;
    } else return false;
  }

  /**
  *  Return true if the two projections (potentially referring to different units)
  *  are equivalent.
  *
  * @param projection The Projection to compare.
  */
  public boolean equivalent(Projection projection) {
    if (projection instanceof TransverseMercator) {
      TransverseMercator other = (TransverseMercator)projection;
      return
        super.equivalent(other) &&
        this.originLongitude.equivalent(other.originLongitude) &&
        this.originLatitude.equivalent(other.originLatitude) &&
        this.scaleFactor == other.scaleFactor &&
        this.eastingDistance.equivalent(other.eastingDistance) &&
        this.northingDistance.equivalent(other.northingDistance) &&
        this.projectionType == other.projectionType;
    } else return false;
  }

  /**
  *  Return true of the given subtype is a valid subtype
  *
  * @param typeVal The subtype to check.
  */
  public static boolean isValidType(int typeVal) {
    return typeVal == 8 ||
           typeVal == 21 ||
           typeVal == 22 ||
           typeVal == 23 ||
           typeVal == 24;
  }

  /**
  *  Return the subtype (that is, the overall type, which for an MIPro projection,
  *  is the same as the subtype code (i.e. code_MT) for this projection).
  *  This is useful when reconstructing the projection from your serialization of it.
  */
  public int getType() {
    return projectionType;
  }


  /**
  *  Get the parameters of the projection (that is, the parameters an a call to
  *  <code>init</code> that would reconstruct the projection.
  *
  *  @param angularUnit The units to use for the angular parameters of the projection.
  *  @param linearUnit The units to use for the linear parameters of the projection.
  */
  public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
    // The subtype is not included; it is obtained separately through getType.
    return new double[]{
      angularUnit.convert(origin.x, m_AngularUnit),
      angularUnit.convert(origin.y, m_AngularUnit),
      scaleFactor,
      linearUnit.convert(falseEasting, m_LinearUnit),
      linearUnit.convert(falseNorthing, m_LinearUnit)
    };
  }

  /**
  *  Called after the Projection members are initialized to setup quantities needed for transformations.
  *  This includes quantities shared among the Transverse Mercator subprojections.
  */
  private void precompute() {
    // Fall back to the plain Transverse Mercator for unknown subtypes.
    if (!isValidType(projectionType)) {
      // An unknown subtype is replaced here, so getType then reports 8 rather than the value
      // passed in.
      projectionType = 8;
    }

    // Convenience expressions.
    secondEccentricitySquared =
      m_Ellipsoid.e2()/(1 - m_Ellipsoid.e2());
    this.centralMeridianRadians = AngularUnit.radian.convertClipX(origin.x, m_AngularUnit);
    double centralParallelRadians = AngularUnit.radian.convertClipY(origin.y, m_AngularUnit);
    this.effectiveScale = this.scaleFactor;
    // A zero scale factor is treated as 1. Otherwise forward would collapse every point to the
    // false origin, and inverse would divide by zero.
    if (effectiveScale == 0) effectiveScale = 1.0;


    // Meridian arc from the equator to the latitude of origin.
    double m;
    double e2 = m_Ellipsoid.e2();
    double e2sq = e2*e2;
    double e2cu = e2*e2sq;

    meridianArcScale =
      m_Ellipsoid.a()*(1 - e2/4 - 3*e2sq/64 - 5*e2cu/256);

    m = m_Ellipsoid.a()
       *(3*e2/8 + 3*e2sq/32 + 45*e2cu/1024);
    meridianArcCoef1 = -m;

    m = m_Ellipsoid.a()*(15*e2sq/256 + 45*e2cu/1024);
    meridianArcCoef2 = m;

    m = m_Ellipsoid.a()*35*e2cu/3072;
    meridianArcCoef3 = -m;

    // The series a*(A0*phi - A2*sin2phi + A4*sin4phi - A6*sin6phi) is rewritten as A0*phi +
    // sin2phi*(c1 + c2*cos2phi + c3*cos^2 2phi). Because sin6x = sin2x*(4cos^2 2x - 1), A6 adds
    // +A6 to c1 and -4*A6 to c3. Because sin4x = 2*sin2x*cos2x, c2 is doubled.
    meridianArcCoef1 += m;
    meridianArcCoef2 *= 2;
    meridianArcCoef3 *= 4;

    double cosLP = Math.cos(centralParallelRadians*2);
    originMeridianArc =
      meridianArcScale*centralParallelRadians
      + Math.sin(centralParallelRadians*2)*
        (meridianArcCoef1
         + cosLP*(meridianArcCoef2 + cosLP*meridianArcCoef3));

    // Coefficients of the footpoint latitude series used by the inverse.
    double n = (1 - Math.sqrt(1 - e2))/(1 + Math.sqrt(1 - e2));
    double n2 = n*n;
    double n3 = n2*n;
    double n4 = n2*n2;

    double i1, i2, i3, i4;
    i1 = 3.0*n/2.0 - 27.0*n3/32.0;
    i2 = 21.0*n2/16.0 - 55.0*n4/32.0;
    i3 = 151.0*n3/96.0;
    i4 = 1097.0*n4/512.0;
    // Same rewrite for the footpoint series up to sin8. Since sin8x = sin2x*(8cos^3 2x - 4cos2x)
    // and sin6x = sin2x*(4cos^2 2x - 1), the result is coef1 = i1 - i3, coef2 = 2*i2 - 4*i4, coef3
    // = 4*i3 and coef4 = 8*i4.
    inverseCoef1 = i1 - i3;
    inverseCoef2 = 2.0*i2 - 4.0*i4;
    inverseCoef3 = 4.0*i3;
    inverseCoef4 = 8.0*i4;


    // Compute coordinate ranges (if needed)
    if(projectionType == 23) {
      geoBounds = new DoubleRect (14.3, 54.8, 15.6, 55.6);
      // The bounds are written in degrees and converted to the projection's angular unit, because
      // forward clips its input before converting it to radians.
      m_AngularUnit.convert(geoBounds, AngularUnit.degree);
      double[] buffer = new double[8];
      // The buffer holds 4 points (8 doubles). They are projected in place and then become
      // projectedBounds, which inverse uses for clipping.
      geoBounds.get(buffer,4);

      forward(buffer,0,buffer,0,4);
      projectedBounds = new DoubleRect(buffer,4);
    }
  }



  /**
  *  Returns the conversion factor from grid length at a particular point on the surface
  *  to the grid length on the map. The point is specified in
  *  the projection's angular units of longitude and latitude.
  *
  *  @param longitude The longitude.
  *  @param latitude The latitude.
  */
  public double getScaleFactor(double longitude, double latitude) {
    double s = 0;
    double[] in = new double[2];
    double[] out = new double[2];
    double phi = AngularUnit.radian.convertClipY(latitude, m_AngularUnit);
    double lam = AngularUnit.radian.convertClipX(longitude, m_AngularUnit);
    double k0 = effectiveScale;
    double cosphi = Math.cos(phi);
    // At a pole the series is undefined, and the central scale factor is returned.
    if(cosphi != 0.0) {
      in[0] = longitude;
      in[1] = latitude;
      switch(projectionType) {
        case 21:
          // The scale for these subtypes depends on the projected easting, in the projection's
          // linear units.
          forward(in,0,out,0,1);
          double gridTerm21 = -2.65d - out[0] * 1e-05d;
          s = 0.99995d + 0.00012259d * gridTerm21 * gridTerm21;
        break;
        case 22:
          forward(in,0,out,0,1);
          double gridTerm22 = -1.19d - out[0] * 1e-05d;
          s = 0.999978d + 0.00012261d * gridTerm22 * gridTerm22;
        break;
        case 23:
          s = 1.0 ;
        break;
        default:
          double tanphi = Math.tan(phi);
          double tan2 = tanphi*tanphi;
          double tan4 = tan2*tan2;
          double eta2 = secondEccentricitySquared*cosphi*cosphi;
          double eta4 = eta2*eta2;
          // This is the longitude difference from the central meridian, scaled by cos(latitude).
          double l = (lam - this.centralMeridianRadians)*cosphi;
          double l2 = l*l;
          double l4 = l2*l2;
          s = k0*(1 + l2*(1 + eta2)/2 + l4*(5 - 4*tan2 + 42*eta2 + 13*eta4 - 28*secondEccentricitySquared)/24
              + (l4*l2)*(61 - 148*tan2 + 16*tan4)/720.0);
        break;
      }
    }
    else {
      s = k0;
    }
    return s;
  }

  /**
  *  Convert from longitude and latitude to projected coordinates.
  *  The reference longitude determines the location of the central meridian.
  *  @param in  The array of input data.
  *  @param inputIndex  An optional index in the input array.
  *  @param out An array of the same length as the input to hold the result.
  *  @param outputIndex  An optional index in the output array.
  *  @param length The number of points to convert.
  */

  public synchronized void forward(double[] in, int inputIndex, double[] out, int outputIndex, int length) {
    double s;
    double x;
    double y;
    while (length-- > 0) {
      // Both coordinates are read before either is written, so in and out may be the same array at
      // the same offset, as precompute relies on.
      double lam =in[inputIndex++];
      double phi = in[inputIndex++];
      boolean useSeriesEvaluation = false;
      double[][] series = null;
      if(projectionType == 24) {
        lam = AngularUnit.radian.convertClipX(lam, m_AngularUnit);
        phi = AngularUnit.radian.convertClipY(phi, m_AngularUnit);
        double f    = m_Ellipsoid.f();
        // This is the third flattening. A is the rectifying radius, and the alpha terms are the
        // fourth-order n-series coefficients.
        double n    = f/(2.0 - f);
        double n_2  = n*n;
        double n_3  = n_2*n;
        double n_4  = n_3*n;

        // Rectifying radius
        double A    = m_Ellipsoid.a()*(1.0 + n_2/4.0 + n_4/64.0)/(1.0 + n);
        double e    = Math.sqrt(m_Ellipsoid.e2());

        double dLam = (lam - this.centralMeridianRadians);

        double alpha1, alpha2, alpha3, alpha4;
        alpha1 = n/2.0 - 2*n_2/3 + 5*n_3/16 + 41*n_4/180.0;
        alpha2 = 13*n_2/48.0 - 3*n_3/5 + 557*n_4/1440.0;
        alpha3 = 61*n_3/240.0 - 103*n_4/140.0;
        alpha4 = 49561*n_4/161280.0;

        // Compute conformal latitude.
        double tanphi = Math.tan(phi);
        double sphi = Math.sin(phi);
        double a5 = e*(0.5*
          Math.log( (1.0 + e*sphi)/
                    (1.0 - e*sphi)
                  ));

        // psi is the isometric latitude asinh(tan phi) - e*atanh(e*sin phi). The next line turns
        // it into the conformal latitude through atan(sinh).
        double psi = Math.log(tanphi + Math.sqrt(tanphi*tanphi + 1.0)) - a5;
        double phiPrm = Math.atan( (Math.exp(psi) - Math.exp(-psi))/2.0 );

        // Create intermediate complex number.
        double eta = Math.cos(phiPrm)*Math.sin(dLam);
        // atanh of cos(conformal latitude)*sin(longitude difference).
        eta = 0.5*Math.log( (1.0+eta)/(1.0-eta) );
        double sechEta = 2.0/(Math.exp(eta) + Math.exp(-eta));
        // sin(phiPrm)*cosh(eta) equals sin of atan(tan phiPrm / cos dLam). The clip absorbs
        // rounding just above 1.
        double xi = Math.asin(MathUtil.clip(Math.sin(phiPrm)/sechEta, -1.0, 1.0));

        // Apply series.
        double xiSum = xi
          + alpha1*Math.sin(2*xi)*(Math.exp(2*eta)+Math.exp(-2*eta))/2.0
          + alpha2*Math.sin(4*xi)*(Math.exp(4*eta)+Math.exp(-4*eta))/2.0
          + alpha3*Math.sin(6*xi)*(Math.exp(6*eta)+Math.exp(-6*eta))/2.0
          + alpha4*Math.sin(8*xi)*(Math.exp(8*eta)+Math.exp(-8*eta))/2.0;

        double etaSum = eta
          + alpha1*Math.cos(2*xi)*(Math.exp(2*eta)-Math.exp(-2*eta))/2.0
          + alpha2*Math.cos(4*xi)*(Math.exp(4*eta)-Math.exp(-4*eta))/2.0
          + alpha3*Math.cos(6*xi)*(Math.exp(6*eta)-Math.exp(-6*eta))/2.0
          + alpha4*Math.cos(8*xi)*(Math.exp(8*eta)-Math.exp(-8*eta))/2.0;

        // Scaled by the central scale factor; northing is taken from the latitude of origin.
        double xiMR    = effectiveScale*(A*xiSum - originMeridianArc);   // k0*(A*(xi + S(xi,eta)) - M0)
        double etaMR   = effectiveScale*A*etaSum;                        // k0*A*(eta + T(xi,eta))

        // Adjust for units.
        x = m_LinearUnit.convert(etaMR, m_EllipsoidUnit) + falseEasting;
        y = m_LinearUnit.convert(xiMR, m_EllipsoidUnit) + falseNorthing;
      }
      else {
      if (this.projectionType == 23) {
        // For this subtype, input is clamped to geoBounds, so points outside come out on its edge.
        // inverse clamps against projectedBounds in the same way.
        lam = MathUtil.clip(lam, geoBounds.xmin, geoBounds.xmax);
        phi = MathUtil.clip(phi, geoBounds.ymin, geoBounds.ymax);
      }

      lam = AngularUnit.radian.convertClipX(lam, m_AngularUnit);
      phi = AngularUnit.radian.convertClipY(phi, m_AngularUnit);
      double c2p = Math.cos(phi*2);
      s = meridianArcScale*phi + Math.sin(phi*2)*(meridianArcCoef1 + c2p*(meridianArcCoef2 + c2p*meridianArcCoef3));
      double cosphi;
      // At a pole, easting is 0 and northing is the arc difference alone.
      if ((cosphi = Math.cos(phi)) == 0.0) {
        x = 0.0;
        y = effectiveScale*(s - this.originMeridianArc);
      }
      else {
        double sinphi = Math.sin(phi);
        double nu = m_Ellipsoid.a()/Math.sqrt((1 - m_Ellipsoid.e2()*sinphi*sinphi));
        double tanphi = Math.tan(phi);
        double tan2 = tanphi*tanphi;
        double tan4 = tan2*tan2;
        double eta2 = this.secondEccentricitySquared*cosphi*cosphi;
        double eta4 = eta2*eta2;
        double l = (lam - this.centralMeridianRadians)*cosphi;
        double l2 = l*l;
        double l3 = l*l2;
        double l4 = l2*l2;
        double l5 = l2*l3;
        double l6 = l3*l3;
        x = effectiveScale*nu*(l + l3*(1 - tan2 + eta2)/6
            + l5*(5 - 18*tan2 + tan4 + 72*eta2 - 58*this.secondEccentricitySquared)/120);

        y = effectiveScale*(s - this.originMeridianArc
           + nu*tanphi*(l2/2 + l4*(5 - tan2 + 9*eta2 + 4*eta4)/24
           + l6*(61 - 58*tan2 + tan4 + 600*eta2 - 330*this.secondEccentricitySquared)/720));
      }


      // The false easting and northing are in the projection's linear unit, so they are added
      // after converting from ellipsoid units.
      x = m_LinearUnit.convert(x, m_EllipsoidUnit) + falseEasting;
      y = m_LinearUnit.convert(y, m_EllipsoidUnit) + falseNorthing;


      if (this.projectionType == 21) {
        // The series takes the ordinary Transverse Mercator grid coordinate, with false easting
        // and northing already added. The real part is the northing offset and the imaginary part
        // the easting offset.
        complexArg.set(y - 6231000d, x - 530000d);
        series = forwardSeries21; useSeriesEvaluation = true;
      }
      if (this.projectionType == 22) {
        complexArg.set(y - 6131000d, x - 678000d);
        series = forwardSeries22; useSeriesEvaluation = true;
      }
      if (this.projectionType == 23) {
        complexArg.set(y - 6100000d,  x - 500000d);

        series = forwardSeries23; useSeriesEvaluation = true;
      }

      if (useSeriesEvaluation) {
        // complexResult is the Horner scheme result.
        complexResult.set(0.0, 0.0);
        for(int si = series.length-1; si >= 0;si--) {
          complexTerm.set(series[si][0], series[si][1]);
          // Horner evaluation of sum(series[k] * z^k), where z is complexArg. Multiplying before
          // adding means row 0 is the constant term. For example, rows {c0},{c1} give 0 -> c1 ->
          // c1*z + c0.
          complexResult.mult(complexArg);
          complexResult.add(complexTerm);
        }

        // The imaginary part carries easting and the real part northing, matching the order in
        // which complexArg was set. Swapping either side transposes the grid.
        x = complexResult.getImaginary();
        y = complexResult.getReal();
      }
      } // Ordinary transverse mercator computation.
      out[outputIndex++] = x;
      out[outputIndex++] = y;
    } // end while
  } //end forward

  /**
  *  Convert from projected coordinates to longitude and latitude.
  *  The reference longitude determines the location of the central meridian.
  *
  *  @param in  The array of input data.
  *  @param inputIndex  An optional index in the input array.
  *  @param out An array of the same length as the input to hold the result.
  *  @param outputIndex  An optional index in the output array.
  *  @param length The number of points to convert.
  */
  public synchronized void inverse(double[] in, int inputIndex, double[] out, int outputIndex, int length) {
    double lam, phi;
    double x, y;

    while (length-- > 0) {
      double eastingRaw =in[inputIndex++];
      double northingRaw = in[inputIndex++];
      boolean useSeriesInverseEvaluation = false;
      double[][] series = null;
      if(projectionType == 24) {
        double dE = m_EllipsoidUnit.convert(eastingRaw - falseEasting, m_LinearUnit)/effectiveScale;
        double dN = m_EllipsoidUnit.convert(northingRaw - falseNorthing, m_LinearUnit)/effectiveScale + originMeridianArc;
        double f    = m_Ellipsoid.f();
        double n    = f/(2.0 - f);
        double n_2  = n*n;
        double n_3  = n_2*n;
        double n_4  = n_3*n;

        // Rectifying radius
        double A    = m_Ellipsoid.a()*(1.0 + n_2/4.0 + n_4/64.0)/(1.0 + n);
        double e    = Math.sqrt(m_Ellipsoid.e2());

        // Normalized northing and easting.
        double zeta = dN/A;
        double chi  = dE/A;

        double beta1, beta2, beta3, beta4;
        beta1 = n/2.0 - 2*n_2/3.0 + 37*n_3/96.0 - n_4/360.0;
        beta2 = n_2/48.0 + n_3/15.0 - 437*n_4/1440.0;
        beta3 = 17*n_3/480.0 - 37*n_4/840.0;
        beta4 = 4397*n_4/161280.0;

        double zetaPrm = zeta - beta1*Math.sin(2*zeta)*
                              (Math.exp(2*chi)+Math.exp(-2*chi))/2.0
                              -
                                 beta2*Math.sin(4*zeta)*
                              (Math.exp(4*chi)+Math.exp(-4*chi))/2.0
                              -
                                 beta3*Math.sin(6*zeta)*
                              (Math.exp(6*chi)+Math.exp(-6*chi))/2.0
                              -
                                 beta4*Math.sin(8*zeta)*
                              (Math.exp(8*chi)+Math.exp(-8*chi))/2.0;

        double chiPrm = chi   - beta1*Math.cos(2*zeta)*
                              (Math.exp(2*chi)-Math.exp(-2*chi))/2.0
                              -
                                 beta2*Math.cos(4*zeta)*
                              (Math.exp(4*chi)-Math.exp(-4*chi))/2.0
                              -
                                 beta3*Math.cos(6*zeta)*
                              (Math.exp(6*chi)-Math.exp(-6*chi))/2.0
                              -
                                 beta4*Math.cos(8*zeta)*
                              (Math.exp(8*chi)-Math.exp(-8*chi))/2.0;

        // Compute conformal latitude.
        phi = Math.asin(MathUtil.clip(2/(Math.exp(chiPrm)+Math.exp(-chiPrm))*Math.sin(zetaPrm),-1,1));
        lam = Math.asin(MathUtil.clip((Math.exp(chiPrm)-Math.exp(-chiPrm))
              /(Math.exp(chiPrm)+Math.exp(-chiPrm))/Math.cos(phi),-1,1));

        // Iterate from the isometric latitude of the conformal sphere to the geodetic one.
        double tanphi = Math.tan(phi);
        double psi0 = Math.log(tanphi + Math.sqrt(tanphi*tanphi + 1.0));
        double psi = psi0;
        // This runs a fixed 10 passes of psi = psi0 + e*atanh(e*tanh psi) with no convergence
        // test, where tanh psi is sin of the latitude.
        for(int i = 0; i < 10; i++) {
          double esinphi = e*(Math.exp(psi)-Math.exp(-psi))/(Math.exp(psi)+Math.exp(-psi));
          psi = psi0 + e*0.5*Math.log((1.0+esinphi)/(1.0-esinphi));
        }
        // The inverse Gudermannian, atan(sinh psi), turns the isometric latitude into geodetic
        // latitude.
        phi = Math.atan((Math.exp(psi)-Math.exp(-psi))/2.0);
        lam = lam + this.centralMeridianRadians;
      }
      else {
      if (projectionType == 23) {
        eastingRaw  = MathUtil.clip(eastingRaw, projectedBounds.xmin, projectedBounds.xmax);
        northingRaw = MathUtil.clip(northingRaw, projectedBounds.ymin, projectedBounds.ymax);
      }
      if(this.projectionType == 21) {
        complexArg.set(northingRaw - 200000d, eastingRaw + 200000d);
        series = inverseSeries21;
        useSeriesInverseEvaluation = true;
      }
      if(this.projectionType == 22) {
        complexArg.set(northingRaw - 200000d, eastingRaw + 200000d);
        series = inverseSeries22;
        useSeriesInverseEvaluation = true;
      }
      if(this.projectionType == 23) {
        complexArg.set(northingRaw - 50000d,  eastingRaw + 50000d);
        series = inverseSeries23;
        useSeriesInverseEvaluation = true;
      }

      // The series maps subtype grid coordinates back to an ordinary Transverse Mercator grid
      // coordinate, which the code below then inverts as usual.
      if(useSeriesInverseEvaluation) {
        // complexResult holds the Horner scheme result.
        complexResult.set(0.0, 0.0);
        for(int fi = series.length - 1; fi >= 0;fi--) {
          complexTerm.set(series[fi][0], series[fi][1]);
          complexResult.mult(complexArg);
          complexResult.add(complexTerm);
        }
        x = complexResult.getImaginary();
        y = complexResult.getReal();
      }
      else {
        x = eastingRaw;
        y = northingRaw;
      }



      // The false origin is removed only after the series, because the series output still
      // includes it.
      x = m_EllipsoidUnit.convert(x - falseEasting, m_LinearUnit);
      // Limiting the northing keeps the rectifying latitude below finite for wild input.
      y = MathUtil.clip(m_EllipsoidUnit.convert(y - falseNorthing, m_LinearUnit),
            -1.0e9, 1.0e9);

      // From now on as hard-coded Transverse Mercator.
      double M = (y/this.effectiveScale + originMeridianArc)/meridianArcScale;
      double cosM = Math.cos(2*M);
      // Footpoint latitude, evaluated with the cos(2M) polynomial prepared in precompute.
      double phi1 = M + Math.sin(2*M)*(inverseCoef1 + cosM*(inverseCoef2 + cosM*(inverseCoef3 + cosM*inverseCoef4)));
      double cosphi1;

      // At the pole, longitude is undefined, so the central meridian is returned with +-90 degrees
      // chosen by the sign of y. A y of exactly 0 yields -90.
      if ((cosphi1 = Math.cos(phi1)) == 0.0) {
        lam = this.centralMeridianRadians;
        phi = y > 0 ? Math.PI/2 : - Math.PI/2;
      }
      else {
        double eta2 = this.secondEccentricitySquared*cosphi1*cosphi1;
        double eta4 = eta2*eta2;
        double tanphi1 = Math.tan(phi1);
        double tan2 = tanphi1*tanphi1;
        double tan4 = tan2*tan2;
        double sinphi1 = Math.sin(phi1);
        double denomSinArg = (1 - m_Ellipsoid.e2()*sinphi1*sinphi1);
        double nu1 = m_Ellipsoid.a()/Math.sqrt(denomSinArg);
        double rho1 = m_Ellipsoid.a()*(1 - m_Ellipsoid.e2())/ Math.pow(denomSinArg, 1.5);
        double dx = x/(nu1*effectiveScale);
        double dx2 = dx*dx;
        double dx3 = dx*dx2;
        double dx4 = dx2*dx2;
        double dx5 = dx2*dx3;
        phi = phi1 - nu1*tanphi1/rho1*(dx2/2
                   - dx4*(5 + 3*tan2 + 10*eta2 - 4*eta4 - 9*this.secondEccentricitySquared)/24
                   + dx3*dx3*(61 + 90*tan2 + 298*eta2 + 45*tan4 - 252*this.secondEccentricitySquared - 3*eta4)/720);
        lam = this.centralMeridianRadians + (dx
                - dx3*(1 + 2*tan2 + eta2)/6
                + dx5*(5 - 2*eta2 + 28*tan2 - 3*eta4 + 8*this.secondEccentricitySquared + 24*tan4)/120)
              /cosphi1;
      }
      } // inverse ordinary transverse mercator computation.
      // Results are returned in the projection's angular unit.
      out[outputIndex++] = m_AngularUnit.convertClipX(lam, AngularUnit.radian);
      out[outputIndex++] =  m_AngularUnit.convertClipY(phi, AngularUnit.radian);
    } // end while
  }

}
