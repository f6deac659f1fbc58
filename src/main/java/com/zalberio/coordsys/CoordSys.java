package com.zalberio.coordsys;

import com.zalberio.coordsys.proj.AlbersEqualAreaConic;
import com.zalberio.coordsys.proj.AzimuthalEquidistant;
import com.zalberio.coordsys.proj.CassiniSoldner;
import com.zalberio.coordsys.proj.CylindricalEqualArea;
import com.zalberio.coordsys.proj.DoubleStereographic;
import com.zalberio.coordsys.proj.EckertIV;
import com.zalberio.coordsys.proj.EckertVI;
import com.zalberio.coordsys.proj.EquidistantConic;
import com.zalberio.coordsys.proj.Gall;
import com.zalberio.coordsys.proj.HotineObliqueMercator;
import com.zalberio.coordsys.proj.Krovak;
import com.zalberio.coordsys.proj.LambertAzimuthalEqualArea;
import com.zalberio.coordsys.proj.LambertConformalConic;
import com.zalberio.coordsys.proj.Mercator;
import com.zalberio.coordsys.proj.Miller;
import com.zalberio.coordsys.proj.Mollweide;
import com.zalberio.coordsys.proj.NewZealandMapGrid;
import com.zalberio.coordsys.proj.Polyconic;
import com.zalberio.coordsys.proj.Robinson;
import com.zalberio.coordsys.proj.Sinusoidal;
import com.zalberio.coordsys.proj.Stereographic;
import com.zalberio.coordsys.proj.SwissObliqueMercator;
import com.zalberio.coordsys.proj.TransverseMercator;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.unit.UnitUtil;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ObjectUtils;
import com.zalberio.util.Tokenizer;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.Serializable;

/**
 * This class contains the complete definition of a coordinate system,
 * including
 * its reference system and general affine transform.
 * To understand this class, one must understand the concept of <i>reference systems</i> and how
 * they relate to <i>coordinate systems</i>. The two primary examples of reference systems are
 * <i>geographic reference systems</i> and <i>Cartesian reference systems</i>.
 * A geographic reference system is characterized as a 3D reference system consisting of an
 * ellipsoid, its axes of rotation, and sometimes an axis of prime meridian.
 * For example, an ellipsoid of revolution implicitly places an axis of rotation through its
 * center. The prime meridian is used to define the latitude of the axis of rotation.
 * Longitude is then measured from the prime meridian. The geographic reference system defines
 * only the shape, location, orientation and size of the reference system. It does not
 * define the units for longitude, latitude or height. Geographic reference systems possess datums.
 * Geographic coordinate systems are those coordinate systems to which latitudes can be
 * associated. A geographic coordinate system is a geographic reference system with
 * a particular axis of rotation and axis of prime meridian. It is associated with a
 * geographic reference system. This allows the coordinate system to be associated with
 * the datum of the geographic reference system.
 * <p>
 * Geographic coordinate systems are treated as reference systems combined
 * with units for longitude and latitude.
 * <p>
 * A Cartesian reference system is composed of a set of axes at right angles to each
 * other. It just a set of mathematical axes to which units are not explicitly associated.
 * In order to reference locations on a geographic reference system to a
 * Cartesian reference system, a <i>map projection</i> must be
 * applied. These projections include conformal projections, equal area projections, etc.
 * <p>
 * In practice, a 2D geographic coordinate system can be constructed which
 * consists of a reference system, a cartographic projection,
 * and linear units used to define the legitimate values for x and y in the
 * Cartesian system. This can be viewed by imagining a 2D plane which is
 * scaled by an affine transform, M, which scales, rotates and translates 2D points on the
 * cartographic plane into legitimate coordinates for x and y. To convert
 * from legitimate point in the Cartesian reference system, C, into geographic coordinate
 * reference system, D, one may apply the following from right to left:
 * <p>
 * <i>D = P <sup>-1</sup> M C</i>
 * <p>
 *  where
 * <table>
 *      <tr><td><i>P</i></td><td> is the projection.</td></tr>
 * <tr><td><i>M</i></td><td> is the affine transform</td></tr>
 * <tr><td><i>M C</i></td><td> is a 2D point in the Cartesian reference system</td></tr>
 * <tr><td><i>D</i></td><td> is a 3D point on the geographic reference system</td></tr>
 * </table>
 * <p>
 * This class supports coordinate systems which have a projection applied to a 3D
 * reference system, but can be used in other instances where no projection is
 * applied to the 3D points.
 * <p>
 * In order to identify the the particular forward and inverse transforms,
 * one must be able to answer the following questions:
 * <ol>
 * <li> Is the coordinate system a geographic coordinate system, or a cartesian coordinate system?
 * For the geographic case, no cartographic projection is applied.</li>
 * <li> What is the definition of the 3D reference system </li>
 * <li> What is the cartographic projection?  </li>
 * <li> What are the units? </li>
 * <li> What is the affine transform? </li>
 * </ol>
 * In order to convert a point <em>C</em> in the Cartesian reference
 * system into a point <em>D</em> on a geographic reference system an
 * inverse transform should be applied from right to left:
 * <p>
 * <i>D = P <sup>-1</sup> M C</i>
 * <p>
 * To perform the inverse, namely to convert a point <em>D</em> on the geographic reference system
 * into a point <em>C</em> on a Cartesian reference system, one can apply the following
 * linear transform.
 * <p>
 * <i>C = M <sup>-1</sup> P D</i>
 * <p>
 * The class also provides static long/lat CoordSys definitions for common datums.
 */
public class CoordSys implements Serializable {
	/**
	 * The reference system.
	 */
	private SpatialReferenceSystem referenceSystem;
	/**
	 * The cartographic transform (in cartesian coordinates).
	 */
	private AffineTransform affineTransform;
	/**
	 * The quadrant.
	 */
	private int quadrant;
	/**
	 * The precision.
	 */
	private double precision;
	/**
	 * The optional projection in Cartesian coordinates.
	 */
	private Projection projection;
	/**
	 * The geographic coordinate system of the projection.
	 */
	private GeographicCoordinateSystem geographicCoordinateSystem;
	
	/** The MapBasic string this CoordSys was parsed from, if any. */
	private String mapBasicString;

    /** Name related to this system. "" or ":" if no name set. */
    private String srsName = "";
    /** Code related to this system. "" if no code set. */
    private String code = "";
    /** Codespace related to this system. "" if no codespace set. */
    private String codeSpace = "";
	
    /** Specialization of LongLatDatumless coordinate system. */
    public static final CoordSys longLatDatumless =
        new CoordSys(GeographicCoordinateSystem.datumless, "coordsys1", "mapinfo");
    /** Specialization of LongLatNAD27 coordinate system. */
    public static final CoordSys longLatNAD27 =
        new CoordSys(GeographicCoordinateSystem.NAD27, "4267", "epsg");
    /** Specialization of LongLatNAD83 coordinate system. */
    public static final CoordSys longLatNAD83 =
        new CoordSys(GeographicCoordinateSystem.NAD83, "4269", "epsg");
    /** Specialization of LongLatWGS84 coordinate system. */
    public static final CoordSys longLatWGS84 =
        new CoordSys(GeographicCoordinateSystem.WGS84, "4326", "epsg");
	
	private static final String MAPBASIC_KEYWORD = "coordsys";
	private static final String SEPARATOR = ", ";
	private static final String EPSG_CODE_SPACE = "epsg";

	/**
	 *	 Canonical error message if the affine transform is not invertible
	 */
	static final String NONINVERTIBLE_MESSAGE = "Noninvertible affine transform";
	/**
	 * The serial version UID.
	 */
	static final long serialVersionUID = 8000041693546267866L;
	
	private void checkInvertible(AffineTransform affineTransform)
			throws Exception {
		if (!affineTransform.isInvertible()) {
			throw new Exception(NONINVERTIBLE_MESSAGE);
		}
	}

	private void initialize(
			SpatialReferenceSystem referenceSystem,
			AffineTransform affineTransform,
			int quadrant, 
			double precision) {
		this.referenceSystem = referenceSystem;
		this.affineTransform = affineTransform;
		this.quadrant = quadrant;
		this.precision = precision;

		// The projection and geographic system come only from the type of the reference system. A
		// system of neither type leaves both null, so isNonEarth returns true.
		if (this.referenceSystem instanceof ProjectedCoordinateSystem) {
			projection = ((ProjectedCoordinateSystem) this.referenceSystem).getProjection();
		}
		if (this.referenceSystem instanceof GeodeticSpatialReferenceSystem) {
			geographicCoordinateSystem =
				((GeodeticSpatialReferenceSystem) this.referenceSystem).getGeographicCoordinateSystem();
		}
	}

	/**
	 * Constructs a CoordSys for a specified reference system,
	 * an affine transform,
	 * a quadrant, and a measure of the precision to be used.
	 *
	 * @param referenceSystem the spatial reference system.
	 * @param affineTransform the affine transform.
	 * @param quadrant the quadrant code.
	 * @param precision a measure of the precision to be expected with conversions performed
	 *                  with this coordinate system.
	 * @exception Exception if the AffineTransform is not invertible
	*/
	public CoordSys(
			SpatialReferenceSystem referenceSystem,
			AffineTransform affineTransform,
			int quadrant,
			double precision)
			throws Exception {
		// The transform is checked before any field is set, so a failure leaves no partly
		// initialised object.
		checkInvertible(affineTransform);
		initialize(referenceSystem, affineTransform, quadrant, precision);
	}

	/**
	 * Constructs a CoordSys for a specified reference system,
	 * an affine transform and
	 * a quadrant.
	 *
	 * @param referenceSystem the spatial reference system.
	 * @param affineTransform the affine transform.
	 * @param quadrant the quadrant code.
	 * @exception Exception if the affinetransform is not invertible
	*/
	public CoordSys(
			SpatialReferenceSystem referenceSystem,
			AffineTransform affineTransform,
			int quadrant)
		throws Exception {
		// The default precision is 1e-10.
		this(referenceSystem, affineTransform, quadrant, 1.0e-10);
	}
	
  /**
   * Constructs a CoordSys for a specified reference system and
   * affine transform where the quadrant is set to be upper right.
   *
   * @param referenceSystem
   * @param affineTransform
   * @exception Exception if the AffineTransform is not invertible
   */
	public CoordSys(SpatialReferenceSystem referenceSystem, AffineTransform affineTransform) throws Exception {
    // Quadrant 1 is used by default.
    this(referenceSystem, affineTransform, 1);
  }
  
	/**
	 * Constructs a CoordSys for a specified reference system,
	 * affine transform, code and codeSpace which are used to identify the coordinate system.
	 *
	 * @param referenceSystem the spatial reference system.
	 * @param affineTransform the affine transform.
	 * @param code the code associated with this coordinate system or "" if no code set.
	 * @param codeSpace the code space associated with this coordinate system or "" if no code set.
	 * @exception Exception if the affinetransform is not invertible
	*/
	public CoordSys(
			SpatialReferenceSystem referenceSystem,
			AffineTransform affineTransform, String code, String codeSpace)
		throws Exception {
		this(referenceSystem, affineTransform, 1);
		this.code = code;
		this.codeSpace = codeSpace;
			// The name is built as codeSpace:code, so empty arguments give ":".
			srsName = codeSpace + ":" + code;
		
	}

	 private CoordSys(
		 SpatialReferenceSystem referenceSystem,
		 String code,
		 String codeSpace) {
		 // The identity transform is always invertible, so the check is skipped. This lets the
		 // static constants be built without a throws clause.
		 initialize(referenceSystem, AffineTransform.identity, 1, 1.0e-10);
		 this.code = code;
		 this.codeSpace = codeSpace;
		 srsName = codeSpace + ":" + code;
	 }
	 /**
		 * Constructs a CoordSys for a specified reference system and
		 * quadrant.
		 *
		 * @param referenceSystem the spatial reference system.
		 * @param quadrant the quadrant code.
		*/
		public CoordSys(
				SpatialReferenceSystem referenceSystem,
				int quadrant) {
			// No invertibility check is needed, since the transform is the identity.
			initialize(referenceSystem, AffineTransform.identity, quadrant, 1.0e-10);
		}


	/**
	 * Constructs a CoordSys for a specified reference system in the upper right quadrant.
	 *
	 * @param referenceSystem the spatial reference system.
	*/
	public CoordSys(SpatialReferenceSystem referenceSystem) {
		this(referenceSystem, 1);
	}

	/**
	 * Constructs a modified version of a CoordSys.
	 * @param coordSys the original CoordSys.
	 * @param affineTransform the additional (or "post") affine transform
	 * @param quadrant the quadrant
	 * @param precision the precision 
	 * @exception Exception if the affine transform is not invertible
	 */
	public CoordSys(
			CoordSys coordSys,
			AffineTransform affineTransform,
			int quadrant,
			double precision)
			throws Exception {
		// The original transform is applied first, then the added one. The original's precision
		// and quadrant are not inherited here.
		this(
			coordSys.referenceSystem,
			new AffineTransform(coordSys.affineTransform, affineTransform),
			quadrant,
			precision);
	}

	/**
	 * Constructs a modified version of a CoordSys.
	 * @param coordSys original CoordSys.
	 * @param affineTransform the additional (or "post") affine transform
	 * @param quadrant the quadrant
	 * @exception Exception if the affine transform is not invertible
	 */
	public CoordSys(CoordSys coordSys,
			AffineTransform affineTransform,
			int quadrant) throws Exception {
		// Keeps the original precision.
		this(coordSys, affineTransform, quadrant, coordSys.precision);
	}

	/**
	 * Constructs a modified version of a CoordSys.
	 * @param coordSys original CoordSys.
	 * @param affineTransform the additional (or "post") affine transform
	 * @exception Exception if the affine transform is not invertible
	 */
	public CoordSys(CoordSys coordSys,
			AffineTransform affineTransform)
		throws Exception {
		// Keeps the original quadrant.
		this(coordSys, affineTransform, coordSys.quadrant);
	}
  

	/**
	 * Constructs a new Cartographic coordinate system from an existing
	 * coordinate system, a rectangle in the old coordinate system,
	 * a rectangle in the final cartesian coordinate system, as well as parameters
	 * specifying handling of rectangles with unequal aspect ratios.
	 *
	 * @param oldCoordSys the old coordinate system
	 * @param oldBounds the bounds in the old coordinate system corresponding to the screen.
	 * @param newBounds the bounds in the new coordinate system corresponding to the screen.
	 * @param quadrant the quadrant of the new coordinate system
	 * @param handleUnequal whether to expand the old bounds to the aspect ratio of the new bounds
	 * @param handleSpherical whether to correct the aspect ratio for the latitude of long/lat systems
	 * @param centerLatitude the center latitude of the screen in geographic coordinates.
	 * @param precision the precision of the new coordinate system
	 * @exception Exception if the affine transform is not invertible
	 */
	public CoordSys(
			CoordSys oldCoordSys,
			DoubleRect oldBounds,
			DoubleRect newBounds,
			int quadrant,
			boolean handleUnequal,
			boolean handleSpherical,
			double centerLatitude,
			int precision)
		throws Exception {
		double adjust;

		if (handleUnequal) {
			adjust = 1.0;
			//
			// It is necessary to scale the smaller image by the value L, which
			// is a function of centerLatitude:
			// cartesianWidth <= L cartesianHeight
			if (handleSpherical
					&& oldCoordSys.isLongLat()
					&& oldCoordSys.getAffineTransform().isIdentity()) {
				// Clipping the latitude to [-80, 80] degrees keeps the cosine at about 0.17 or
				// more. This avoids a zero adjust, which would divide by zero below.
				adjust =
					Math.cos(
						AngularUnit.radian.convertClip(
							centerLatitude,
							oldCoordSys.getAngularUnit(),
							-80.0,
							80.0));
			}
			// Works on a new DoubleRect so the caller's oldBounds object is not the one expanded.
			oldBounds = new DoubleRect(oldBounds);
			// Cross-multiplying compares aspect ratios without dividing by zero heights. Example:
			// old bounds 10x10, new bounds 200x100, adjust 1. oldArea = 2000 and newArea = 1000,
			// so the width grows by 2000/100 - 10 = 10, giving 20x10, a 2:1 ratio like the new
			// bounds.
			double oldArea = oldBounds.height() * newBounds.width();
			double newArea = oldBounds.width() * newBounds.height() * adjust;
			if (oldArea > newArea) {
				// Adjust the width
				oldBounds.expand(oldArea / adjust / newBounds.height() - oldBounds.width(), 0.0);
			} else {
				// Adjust the height
				oldBounds.expand(0.0, newArea / newBounds.width() - oldBounds.height());
			}
		}
		// Quadrants 1 and 4 share an x direction, and quadrants 1 and 2 share a y direction. An
		// axis is flipped only when old and new quadrants disagree on it. For example, old 1 and
		// new 4 flip top/bottom only.
		boolean flipLeftRight =
				((quadrant == 1 || quadrant == 4) != (oldCoordSys.quadrant == 1 || oldCoordSys.quadrant == 4));
		boolean flipTopBottom =
				((quadrant == 1 || quadrant == 2) != (oldCoordSys.quadrant == 1 || oldCoordSys.quadrant == 2));
		AffineTransform afterAffinetransform =
				new AffineTransform(oldBounds, newBounds, flipLeftRight, flipTopBottom);

		// The screen mapping is applied after the existing affine transform. Invertibility is
		// checked on the combined result, because each part being invertible is not tested here.
		AffineTransform newAffinetransform =
				new AffineTransform(oldCoordSys.affineTransform, afterAffinetransform);
		checkInvertible(newAffinetransform);

		initialize(oldCoordSys.referenceSystem, newAffinetransform, quadrant, precision);
	}

	/**
	 * Constructs a new Cartographic coordinate system from an existing
	 * coordinate system and two rectangle corresponding to eachother.
	 *
	 * @param oldCoordSys the old coordinate system
	 * @param oldBounds the bounds in the old coordinate system corresponding to the screen.
	 * @param newBounds the bounds in the new coordinate system corresponding to the screen.
	 * @throws Exception
	 */
	public CoordSys(CoordSys oldCoordSys, DoubleRect oldBounds, DoubleRect newBounds)
		throws Exception {
		// Uses quadrant 4, aspect correction on, the center latitude taken from the old bounds'
		// center y, and precision 1.
		this(oldCoordSys, oldBounds, newBounds, 4, true, true, oldBounds.center().y, 1);
	}

	/**
	* Compares the specified Object with this CoordSys object.
	 @param anObject the Object to be compared
	 @return true if the specified CoordSys is the same as this
	 CoordSys object
	*/
		public boolean equals(Object anObject) {
			// A null argument fails instanceof and returns false.
			if (anObject instanceof CoordSys) {
				return equals((CoordSys) anObject);
			} else {
	
			return false;
		}
	}

	/**
	 * Compares the specified CoordSys with this CoordSys object.
	 @param coordSys the CoordSys to be compared
	 @return true if the specified CoordSys is the same as this
	 CoordSys object
	*/
	public boolean equals(CoordSys coordSys) {
		if (this == coordSys) {
			return true;
		}

		// Equivalence ensures we do not need to compare projections
		return equivalent(coordSys)&&code.equals(coordSys.getCode())&&codeSpace.equals(coordSys.getCodeSpace());
	}

	/**
	 * Returns a hash code that agrees with equals. Equivalent reference systems and affine
	 * transforms may differ in fields that equals does not compare, so they are left out.
	 */
	public int hashCode() {
		int result = 17;
		result = 37 * result + code.hashCode();
		result = 37 * result + codeSpace.hashCode();
		result = 37 * result + quadrant;
		return 37 * result + ObjectUtils.hashCode(precision);
	}
	
	/**
	 *
	 * Compares the reference systems, affine transforms, quadrants and
	 * precisions of two coordinate systems.
	 *
	 * @param coordSys the CoordSys to be compared.
	 * @return true if the coordinate systems are equivalent.
	 */

	public boolean equivalent(CoordSys coordSys) {
		return referenceSystem.equivalent(coordSys.referenceSystem)
			&& affineTransform.equivalent(coordSys.affineTransform)
			&& quadrant == coordSys.quadrant
			&& precision == coordSys.precision;
	}

	/**
	 * Return true if the the spatial reference system is projected.
	 */
	public boolean isProjected() {
		return projection != null;
	}
	/**
	 * Return true if the the spatial reference system is non-earth.
	 */
	public boolean isNonEarth() {
		return geographicCoordinateSystem == null;
	}
	/**
	 * Return true if the the spatial reference system is long/lat.
	 */
	public boolean isLongLat() {
		return !isProjected() && !isNonEarth();
	}
	/**
	 * Returns the projection of this coordinate system.
	 */
	public Projection getProjection() {
		return projection;
	}

	/**
	 * Returns the geographic coordinate system for this reference
	 * system, or null if this reference system does not have
	 * an associated geographic coordinate system.
	 */
	public GeographicCoordinateSystem getGeographicCoordinateSystem() {
		return geographicCoordinateSystem;
	}
	/**
	 * Returns the reference system.
	 */
	public SpatialReferenceSystem getReferenceSystem() {
		return referenceSystem;
	}
	/**
	 * Returns the modifying affine transform.
	 */
	public AffineTransform getAffineTransform() {
		return affineTransform;
	}

	/**
	 * Returns the quadrant.
	 */
	public int getQuadrant() {
		return quadrant;
	}
	/**
	 * Returns the precision.
	 */
	public double getPrecision() {
		return precision;
	}
	/**
	 * Returns the angular unit.
	 */
	public AngularUnit getAngularUnit() {
		return referenceSystem.getAngularUnit();
	}
	/**
	 * Returns the linear unit.
	 */
	public LinearUnit getLinearUnit() {
		return referenceSystem.getLinearUnit();
	}
	/**
	 * Performs a forward transform: the projection, if any, followed by
	 * the affine transform.
	  */
	void transformForward(double x[], int xOffset, double px[], int pxOffset, int count) {
		if(projection != null) {
			projection.forward(x, xOffset, px, pxOffset, count);
			// After projecting, the affine step reads the projected values from px in place.
			x = px;
			xOffset = pxOffset;
		}
		affineTransform.forward(x, xOffset, px, pxOffset, count);
	}

	/**
	 *
	 * Performs an inverse transform.
	 *
	 <pre>
	 pt_geographic = P -1 M pt_cartesian
	 </pre>
	 * @param x the coordinates of the points in the cartographic system.
	 * @param px receives the coordinates of the points in geographic coordinates.
	 */
	void transformInverse(double x[], int xOffset, double px[], int pxOffset, int count) {
		// The inverse runs in reverse order of transformForward: affine first, then the
		// projection, both working in place on px.
		affineTransform.safeInverse(x, xOffset, px, pxOffset, count);
		if(projection != null) {
			projection.inverse(px, pxOffset, px, pxOffset, count);
		}
	}


	/**
	 * Computes the distance between two points in the cartographic reference
	 * system with respect to a legitimate underlying unit type.
	 *
	 * @param pt1 In the cartographic reference system.
	 * @param pt2 In the cartographic reference system.
	 * @param linearUnit the linear unit in which you would like your answer
	 * @return the distance in the requested units
	 */
	public double cartesianDistance(DoublePoint pt1, DoublePoint pt2, LinearUnit linearUnit) {
		return cartesianDistance(pt1.x, pt1.y, pt2.x, pt2.y, linearUnit);
	}

	/**
	 * Computes the distance between two points in the cartographic reference
	 * system. This method applies the inverse affine transform to the input coordinates,
	 * but does not apply any projection effects, such as "stretching" along the latitude
	 * direction.
	 *
	 * @param x1 In the cartographic reference system.
	 * @param y1 In the cartographic reference system.
	 * @param x2 In the cartographic reference system.
	 * @param y2 In the cartographic reference system.
	 * @param linearUnit the linear unit in which you would like your answer
	 * @return the distance in the requested units
	 */
	public double cartesianDistance(
			double x1, double y1,
			double x2, double y2,
			LinearUnit linearUnit) {
		double[] point = {x1, y1, x2, y2};
		affineTransform.safeInverse(point, 0, point, 0, 2);
		// Projected and non-earth points are measured in the plane in their linear unit after
		// undoing only the affine transform. No projection distortion is taken into account.
		if(isProjected() || isNonEarth()) {
			return linearUnit.convert(MathUtil.cartesianDistance(point[0], point[1], point[2], point[3]), getLinearUnit());
		}

		AngularUnit.radian.convert(point, 0, 2, getAngularUnit());
		// Latitudes are clamped with clipY before the cosine is taken.
		point[1] = AngularUnit.radian.clipY(point[1]);
		point[3] = AngularUnit.radian.clipY(point[3]);
		// For long/lat, east-west separation is scaled by the cosine of the mean latitude. This is
		// a flat approximation, so its error grows with distance.
		double east = (point[2] - point[0]) * Math.cos((point[1] + point[3]) / 2.0);
		double north = (point[3] - point[1]);
		double radDistance = Math.sqrt(east * east + north * north);
		return UnitUtil.convert(radDistance, AngularUnit.radian, linearUnit);
	}
	
	/**
	 * Computes the distance between two points in the cartographic reference
	 * system with respect to a legitimate underlying unit type.
	 *
	 * @param pt1 In the cartographic reference system.
	 * @param pt2 In the cartographic reference system.
	 * @param angularUnit the angular unit in which you would like your answer
	 * @return the distance in the requested units
	 */
	public double cartesianDistance(DoublePoint pt1, DoublePoint pt2, AngularUnit angularUnit) {
		return cartesianDistance(pt1.x, pt1.y, pt2.x, pt2.y, angularUnit);
	}

	/**
	 * Computes the distance between two points in the cartographic reference
	 * system. This method applies the inverse affine transform to the input coordinates,
	 * but does not apply any projection effects, such as "stretching" along the latitude
	 * direction.
	 *
	 * @param x1 In the cartographic reference system.
	 * @param y1 In the cartographic reference system.
	 * @param x2 In the cartographic reference system.
	 * @param y2 In the cartographic reference system.
	 * @param angularUnit the angular unit in which you would like your answer
	 * @return the distance in the requested units
	 */
	public double cartesianDistance(
		double x1, double y1,
		double x2, double y2,
		AngularUnit angularUnit) {
		double[] point = {x1, y1, x2, y2};
		affineTransform.safeInverse(point, 0, point, 0, 2);
		if(isProjected() || isNonEarth()) {
			return UnitUtil.convert(MathUtil.cartesianDistance(point[0], point[1], point[2], point[3]), getLinearUnit(), angularUnit);
		}

		AngularUnit.radian.convert(point, 0, 2, getAngularUnit());
		point[1] = AngularUnit.radian.clipY(point[1]);
		point[3] = AngularUnit.radian.clipY(point[3]);
		double east = (point[2] - point[0]) * Math.cos((point[1] + point[3]) / 2.0);
		double north = (point[3] - point[1]);
		double radDistance = Math.sqrt(east * east + north * north);
		return angularUnit.convert(radDistance, AngularUnit.radian);
	}


	/**
	 * Computes the spherical distance between two points.
	 *
	 * @param pt1 In the cartographic reference system.
	 * @param pt2 In the cartographic reference system.
	 * @param linearUnit the linear unit in which you would like your answer
	 * @return the distance in the requested units
	 */
	public double sphericalDistance(DoublePoint pt1, DoublePoint pt2, LinearUnit linearUnit) {
		return sphericalDistance(pt1.x, pt1.y, pt2.x, pt2.y, linearUnit);
	}
	/**
	 * Computes the spherical distance between two points.
	 *
	 * @param pt1 In the cartographic reference system.
	 * @param pt2 In the cartographic reference system.
	 * @param angularUnit the angular unit in which you would like your answer
	 * @return the distance in the requested units
	 */
	public double sphericalDistance(DoublePoint pt1, DoublePoint pt2, AngularUnit angularUnit) {
		return sphericalDistance(pt1.x, pt1.y, pt2.x, pt2.y, angularUnit);
	}

	/**
	 * Computes the spherical distance between two points. The coordinates
	 * will be inverse transformed before distance is calculated.
	 *
	 * @param x1 In the cartographic reference system.
	 * @param y1 In the cartographic reference system.
	 * @param x2 In the cartographic reference system.
	 * @param y2 In the cartographic reference system.
	 * @param linearUnit the linear unit in which you would like your answer
	 * @return the distance in the requested units
	 */
	public double sphericalDistance(
			double x1, double y1,
			double x2, double y2,
			LinearUnit linearUnit) {
		double[] point = {x1, y1, x2, y2};
		// The full inverse, including the projection, is applied, so projected input yields
		// geographic coordinates. Only non-earth systems stay planar.
		transformInverse(point, 0, point, 0, 2);
		if(isNonEarth()) {
			return linearUnit.convert(MathUtil.cartesianDistance(point[0], point[1], point[2], point[3]), getLinearUnit());
		} else {
			// Convert to radians
			AngularUnit.radian.convert(point, 0, 2, geographicCoordinateSystem.getAngularUnit());
			point[1] = AngularUnit.radian.clipY(point[1]);
			point[3] = AngularUnit.radian.clipY(point[3]);

			double el = Math.sin((point[2] - point[0]) / 2.0);
			double la = Math.sin((point[3] - point[1]) / 2.0);
			// Haversine formula. The clamps keep rounding error from giving a negative square root
			// or an asin argument above 1, for example for nearly antipodal points.
			double distance = 2.0 * Math.asin(Math.min(Math.sqrt(Math.max((la * la + Math.cos(point[1]) * Math.cos(point[3]) * el * el), 0.0)), 1.0));
			return UnitUtil.convert(distance, AngularUnit.radian, linearUnit);
		}
	}
	
	/**
	 * Computes the spherical distance between two points. The coordinates
	 * will be inverse transformed before distance is calculated.
	 *
	 * @param x1 In the cartographic reference system.
	 * @param y1 In the cartographic reference system.
	 * @param x2 In the cartographic reference system.
	 * @param y2 In the cartographic reference system.
	 * @param angularUnit the angular unit in which you would like your answer
	 * @return the distance in the requested units
	 */
	public double sphericalDistance(
		double x1, double y1,
		double x2, double y2,
		AngularUnit angularUnit) {
		double[] point = {x1, y1, x2, y2};
		transformInverse(point, 0, point, 0, 2);
		if(isNonEarth()) {
			return UnitUtil.convert(MathUtil.cartesianDistance(point[0], point[1], point[2], point[3]), getLinearUnit(), angularUnit);
		} else {
			// Convert to radians
			AngularUnit.radian.convert(point, 0, 2, geographicCoordinateSystem.getAngularUnit());
			point[1] = AngularUnit.radian.clipY(point[1]);
			point[3] = AngularUnit.radian.clipY(point[3]);

			double el = Math.sin((point[2] - point[0]) / 2.0);
			double la = Math.sin((point[3] - point[1]) / 2.0);
			double distance = 2.0 * Math.asin(Math.min(Math.sqrt(Math.max((la * la + Math.cos(point[1]) * Math.cos(point[3]) * el * el), 0.0)), 1.0));
			return angularUnit.convert(distance, AngularUnit.radian);
		}
	}


	/**
	 * Modifies two points corresponding to a cartesian distance with weighting of the
	 * points which depends upon what type of coordinate system is used.
	 */
	public void adjustPointsUsingDistance(
			DoublePoint pt1,
			DoublePoint pt2,
			double desiredDistance,
			LinearUnit linearUnit,
			boolean adjustBoth,
			boolean forceColinear) {
		double available = Math.abs(desiredDistance);
		// Runs at most 10 steps and stops early once the distance is within a relative 1e-6 of the
		// target. The sign of desiredDistance is ignored. Example: actual 5 and desired 10 give
		// ratio 1, so pt2 moves by the full pt1-to-pt2 vector.
		for (int i = 0; i < 10; i++) {
			double actual = cartesianDistance(pt1, pt2, linearUnit);
			// Move the elements to get the distance to be correct
			double dx, dy;
			// Coincident points give no direction to scale, so they are nudged apart. The nudge is
			// -1 where a coordinate is zero, or otherwise 1/100 of it with the opposite sign. With
			// forceColinear, only x moves.
			if (actual == 0.0) {
				dx = forceColinear ? (pt1.x == 0.0 ? -1 : pt1.x / -100) : 0.0;
				dy = 0.0;
				if (!forceColinear) {
					dy = (pt1.y == 0.0 ? -1 : pt1.y / -100);
				}
			} else {
				double ratio = available / actual - 1;
				// We have converged
				if (Math.abs(ratio) < 1.0e-6) {
					break;
				}
				dx = (pt2.x - pt1.x) * ratio;
				dy = (pt2.y - pt1.y) * ratio;
			}
			// When both points move, each takes half of the step in opposite directions, so the
			// midpoint stays fixed.
			if (adjustBoth) {
				dx /= 2.0;
				dy /= 2.0;
				pt1.offset(-dx, -dy);
			}
			pt2.offset(dx, dy);
		}
	}
	/**
	 * Creates a MapBasic String for the CoordSys which includes
	 * the affine transform.
	 */
	public String createMapBasicString() {
		return computeMapInfoString(true);
	}
	
	/**
	 * Creates a MapX String for the CoordSys which includes
	 * the affine transform. Units are written as indexes instead of names.
	 */
	public String createMapXString()
	{
		return computeMapInfoString(false);
	}
	
	/**
	 * Returns the MapBasic string this CoordSys was parsed from,
	 * or computes one if there is none.
	 */
	public String toMapBasicString() {
		// A parsed string is returned verbatim, even where computeMapInfoString would format it
		// differently.
		if (mapBasicString != null)
			return mapBasicString;
		return computeMapInfoString(true);
	}
	
	/** 
	 * Computes the MapInfo string without the MapBasic keywords.
	 */
	public String toMapBasicString2() {
		return computeMapInfoString(false);
	}
	
	/**
	 * Computes the mapInfoString
	 */
	public String computeMapInfoString(boolean withKeywords) {
		return computeMapInfoString(withKeywords,true);
	}
	
	/**
	 * Computes the mapInfoString
	 */
	public String computeMapInfoString(boolean withKeywords,boolean comma) {
		MIProProjection projection = null;
		if (this.projection instanceof MIProProjection) {
			projection = (MIProProjection) this.projection;
		}

		StringBuffer buffer = new StringBuffer();

		if (withKeywords) {
			buffer.append("CoordSys ");
		}
		// A projection that is not an MIProProjection cannot be written with type and parameters,
		// so it is written as NonEarth in its linear unit.
		if (isNonEarth() || (isProjected() && projection == null)) {
			if (withKeywords) {
				buffer.append("NonEarth Units \"");
				buffer.append(getLinearUnit().getAbbreviation());
				buffer.append("\"");
			}
			else {
				// The short non-earth form is type 0 (1000 with an affine transform) followed by the
				// linear unit index.
				buffer.append(affineTransform.isIdentity() ? "0," : "1000,");
				buffer.append(UnitUtil.getLinearUnitIndex(getLinearUnit()));
			}
		}
		else {
			if (withKeywords) {
				buffer.append("Earth Projection ");
			}

			int projectionType;
			if (isNonEarth()) {
				projectionType = 0;
			}
			else if (isLongLat()) {
				projectionType = 1;
			}
			else {
				projectionType = projection.getType();
			}
			// Adds 1000 to the type only in the short form, so the parser strips it and expects
			// the six affine coefficients. The MapBasic form marks the transform with the "Affine
			// Units" clause instead.
			if (!getAffineTransform().isIdentity() && !withKeywords) projectionType += 1000;
			buffer.append(projectionType);

			PrimeMeridian primeMeridian = geographicCoordinateSystem.getPrimeMeridian();
			HorizontalDatum horizontalDatum = geographicCoordinateSystem.getHorizontalDatum();
			int datumIndex = horizontalDatum.getIndex();
			// A datum index alone implies its own prime meridian. When the meridian differs, the
			// datum is written as 9999 with every field spelled out, so it parses back the same
			// way.
			if (primeMeridian.matchesDatumIndex(datumIndex)) {
				// Value is ok
			}
			else {
				// user defined datum with explicit prime meridian
				datumIndex = HorizontalDatum.INDEX_CUSTOM_7PARAM;
			}
			buffer.append(SEPARATOR);
			buffer.append(datumIndex);
			// Order matters: ellipsoid index, three shifts, three rotations, scale, then the prime
			// meridian in degrees. The parser's 9999 branch reads the ellipsoid, seven fields and
			// a meridian in exactly this order.
			if (datumIndex == HorizontalDatum.INDEX_CUSTOM_7PARAM) {
				buffer.append(SEPARATOR);
				buffer.append(horizontalDatum.getEllipsoid().getIndex());
				buffer.append(SEPARATOR);
				buffer.append(horizontalDatum.getShiftX());
				buffer.append(SEPARATOR);
				buffer.append(horizontalDatum.getShiftY());
				buffer.append(SEPARATOR);
				buffer.append(horizontalDatum.getShiftZ());
				buffer.append(SEPARATOR);
				buffer.append(horizontalDatum.getRotateX());
				buffer.append(SEPARATOR);
				buffer.append(horizontalDatum.getRotateY());
				buffer.append(SEPARATOR);
				buffer.append(horizontalDatum.getRotateZ());
				buffer.append(SEPARATOR);
				buffer.append(horizontalDatum.getScaleAdjust());
				buffer.append(SEPARATOR);
				buffer.append(
					AngularUnit.degree.convert(
						primeMeridian.getLongitude(),
						primeMeridian.getAngularUnit()));
			}

			if (projection != null) {
				LinearUnit projectedUnit = projection.getLinearUnit();
				if (withKeywords) {
					buffer.append(", \"");
					buffer.append(projectedUnit.getAbbreviation());
					buffer.append("\"");
				}
				else {
					buffer.append(SEPARATOR);
					buffer.append(UnitUtil.getLinearUnitIndex(projectedUnit));
				}

				double[] parms = projection.getParamArray(AngularUnit.degree, projectedUnit);
				for (int i = 0; i < parms.length; i++) {
					buffer.append(SEPARATOR);
					// Whole values are written without a fraction, so 45.0 prints as "45" and -3.0
					// as "-3", while 45.5 stays "45.5".
					if (parms[i] - Math.floor(parms[i]) == 0.0)
						buffer.append((int) parms[i]);
					else
						buffer.append(parms[i]);
				}
			}
		}

		if (!affineTransform.isIdentity()) {
			// Six coefficients follow the unit. The unit is linear for projected and non-earth
			// systems and angular for long/lat, matching the space the transform acts on.
			double coefficients[] = new double[6];
			affineTransform.getCoefficients(coefficients);
			if (withKeywords) {
				buffer.append(" Affine Units \"");
				if (isProjected() || isNonEarth()) {
					buffer.append(getLinearUnit().getAbbreviation());
				}
				else {
					buffer.append(getAngularUnit().getAbbreviation());
				}
				buffer.append("\"");
			}
			else {
				// In the short form, the comma flag chooses ", " or a single space before the
				// affine unit index.
				if (comma)
					buffer.append(SEPARATOR);
				else
					buffer.append(" ");
				if (isProjected() || isNonEarth()) {
					buffer.append(UnitUtil.getLinearUnitIndex(getLinearUnit()));
				}
				else {
					buffer.append(UnitUtil.getAngularUnitIndex(getAngularUnit()));
				}
			}

			for (int i = 0; i < 6; i++) {
				buffer.append(SEPARATOR);
				buffer.append(coefficients[i]);
			}
		}

		return buffer.toString();
	}
	/**
	 * Factory method to construct from a MapBasic String.
	 * The string is kept and returned by toMapBasicString.
	 * @param mapBasic the MapBasic string.
	 * @exception Exception if the coordinate system cannot be parsed
	*/
	public static CoordSys createFromMapBasic(String mapBasic)
			throws Exception {
        CoordSys coordSysObj = createFromMapBasic(new Tokenizer(mapBasic));
		// Set only here. toMapBasicString then returns the input text exactly, not a regenerated
		// string.
		coordSysObj.mapBasicString = mapBasic;
		return coordSysObj;
	}

	/**
	 * Factory method to construct from a MapBasic String contained
	 * in a tokenizer.
	 * @param tokenizer the tokenizer to parse.
	 * @exception Exception if the coordinate system cannot be parsed
	*/
	public static CoordSys createFromMapBasic(Tokenizer tokenizer) throws Exception {
		tokenizer.matchtok(MAPBASIC_KEYWORD);
		SpatialReferenceSystem referenceSystem;
		if (tokenizer.looktok("nonearth")) {
			tokenizer.gettok();
			tokenizer.matchtok("units");
			LinearUnit linearUnit;
			if (tokenizer.looktok(Tokenizer.STRING)) {
				linearUnit = UnitFactory.createLinearUnit(tokenizer.matchstring());
			}
			else {
				linearUnit = UnitFactory.createLinearUnit((int) tokenizer.matchnum());
			}
			referenceSystem = new NonEarthCoordinateSystem(linearUnit);
		}
		else {
			tokenizer.matchtok("earth");
			if (tokenizer.looktok("projection")) {
				tokenizer.gettok();
				referenceSystem = parseEarthCoordSys(tokenizer).getReferenceSystem();
			}
			else {
				// "Earth" without "Projection" means datumless long/lat.
				referenceSystem = GeographicCoordinateSystem.datumless;
			}
		}
		AffineTransform affineTransform;
		if (tokenizer.looktok("affine")) {
			tokenizer.gettok();
			// Parse units
			tokenizer.matchtok("units");
			// The affine unit token is read and discarded, and the six coefficients are used as
			// given. Each coefficient must be preceded by a separator.
			tokenizer.gettok();
			double vals[] = new double[6];
			for (int i = 0; i < 6; i++) {
				tokenizer.matchtok(Tokenizer.SEPARATOR);
				vals[i] = tokenizer.matchnum();
			}

			affineTransform = new AffineTransform(vals);
		}
		else {
			affineTransform = AffineTransform.identity;
		}

		// Only the reference system of the parsed earth definition is kept. Any affine transform
		// it carried is replaced by the one from the "Affine" clause, or by the identity.
		return new CoordSys(referenceSystem, affineTransform);
	}

    /**
     * Factory method to construct from a MapInfo .PRJ string. An optional
     * leading quoted name is read first; a "\p" marker in the string gives
     * the code and code space (epsg if no code space is given). A purely
     * numeric name is taken as an epsg code. Otherwise the name is looked up
     * from the parsed definition.
     * 
	 * @param prjFileString the .PRJ string.
	 * @return a CoordSys containing the parsed definition
	 * @exception Exception on parsing error.
	*/
	public static CoordSys createFromPRJ(String prjFileString) throws Exception {
        Tokenizer tokenizer = new Tokenizer(prjFileString);
        String srsName = null;
        String code = null;
        String codeSpace = null;
        
        if ( tokenizer.looktok(Tokenizer.STRING) ) {
            srsName = tokenizer.matchstring();            
            // The "\p" marker is searched for in the whole input, not just the quoted name. The
            // code runs from after the marker to the next quote. For example, "\p27700" gives code
            // "27700", space "epsg" and name "epsg:27700".
            int pIndex = prjFileString.indexOf("\\p");
            if ( pIndex != -1 ) {
                srsName = prjFileString.substring(pIndex+2, prjFileString.indexOf("\"", pIndex+2));
                // Splits at the last colon, so "urn:x:5" gives code space "urn:x" and code "5".
                int colonIndex = srsName.lastIndexOf(":");
                if( colonIndex == -1 ) {
                    codeSpace = EPSG_CODE_SPACE;
                    code = srsName; 
                    srsName = codeSpace +":"+code;
                }else{
                    codeSpace = srsName.substring(0,colonIndex);
                    code = srsName.substring(colonIndex+1);
                }
            } else {
                try{
                    // A purely numeric name such as "4326" becomes "epsg:4326". Any other name is
                    // dropped so the name is looked up from the parsed definition below.
                    Integer.parseInt(srsName);
                    codeSpace = EPSG_CODE_SPACE;
                    code = srsName;
                    srsName = codeSpace +":"+code;
                } catch (Exception e) {
                    srsName = null;
                }                
            }
            // A separator must follow the leading name before the projection type.
            tokenizer.matchtok(Tokenizer.SEPARATOR);
        }
        
        CoordSys cs = parseEarthCoordSys(tokenizer);
        
        if (srsName != null) {
            // The name and code space are stored in lower case, while the code keeps its case.
            cs.srsName = srsName.toLowerCase();
            cs.code = code;
            cs.codeSpace = codeSpace.toLowerCase();
        } else {
            // Lookup by definition; the result is split at its last colon into code space and
            // code.
            srsName = CoordSysXMLCreator.getSrsName(cs);
            if ( srsName != null ) {
                int index = srsName.lastIndexOf(":");
                cs.srsName = srsName.toLowerCase();
                cs.codeSpace = srsName.substring(0,index).toLowerCase();
                cs.code = srsName.substring(index+1);                
            } else {
                // No name found: all three identifiers are left empty, so equals compares ""
                // codes.
                cs.srsName = "";
                cs.code = "";
                cs.codeSpace = "";
            }
        }
        return cs;
    }
    
	private static CoordSys parseEarthCoordSys(Tokenizer tokenizer) throws Exception {
		boolean hasAffine = false;
		// The type is read as a number and truncated to an int before the range tests below.
		int projectionType = (int) tokenizer.matchnum();
        
        // codes of 2000 and up are reduced by 2000
        if (projectionType >= 2000) {
            projectionType -= 2000;
        }
        
		// codes of 1000 and up carry an affine transform
		if (projectionType >= 1000) {
			projectionType -= 1000;
			hasAffine = true;
		}

		HorizontalDatum horizontalDatum;
		PrimeMeridian primeMeridian;
		if (projectionType == 0) { // Nonearth
			horizontalDatum = null;
			primeMeridian = null;
		}
		else {
			tokenizer.matchtok(Tokenizer.SEPARATOR);
			int datumCode = (int) tokenizer.matchnum();
			// 999: user defined datum with 3 fields, 9999: with 7 fields and a prime meridian
			if (datumCode == HorizontalDatum.INDEX_CUSTOM_3PARAM || datumCode == HorizontalDatum.INDEX_CUSTOM_7PARAM) {
				tokenizer.matchtok(Tokenizer.SEPARATOR);
				Ellipsoid ellipsoid = new Ellipsoid((int) tokenizer.matchnum());
				int len = datumCode == HorizontalDatum.INDEX_CUSTOM_3PARAM ? 3 : 7;
				double[] fields = new double[len];
				for (int i = 0; i < len; i++) {
					tokenizer.matchtok(Tokenizer.SEPARATOR);
					fields[i] = tokenizer.matchnum();
				}
				horizontalDatum = new HorizontalDatum(ellipsoid, fields);
				if (datumCode == HorizontalDatum.INDEX_CUSTOM_3PARAM) {
					primeMeridian = PrimeMeridian.greenwich;
				}
				else {
					tokenizer.matchtok(Tokenizer.SEPARATOR);
					primeMeridian = new PrimeMeridian(tokenizer.matchnum());
				}
			}
			else {
				horizontalDatum = new HorizontalDatum(datumCode);
				primeMeridian = new PrimeMeridian(datumCode);
			}
		}

		LinearUnit projectedUnit = null;
		// Long/lat (type 1) has no unit token. All other types, including non-earth 0, require a
		// separator and a unit, given either as a quoted name or a numeric index.
		if (projectionType != 1) { // If not longlat
			tokenizer.matchtok(Tokenizer.SEPARATOR);
			if (tokenizer.looktok(Tokenizer.STRING)) {
				projectedUnit = UnitFactory.createLinearUnit(tokenizer.matchstring());
			}
			else {
				projectedUnit = UnitFactory.createLinearUnit((int) tokenizer.matchnum());
			}
		}

		// The number of parameters depends only on the projection type. Each one must be preceded
		// by a separator, and a missing one makes the tokenizer fail.
		int nVals = MIProProjection.getParamCount(projectionType);
		double[] params = new double[nVals];
		for (int i = 0; i < nVals; i++) {
			tokenizer.matchtok(Tokenizer.SEPARATOR);
			params[i] = tokenizer.matchnum();
		}
		AffineTransform affineTransform;
		if (hasAffine) {
			// Accepts a separator followed by a unit token, or a bare unit token, or neither. Then
			// six separator-prefixed coefficients are required.
			if (tokenizer.looktok(Tokenizer.SEPARATOR)) { // optional separator and unit token
				tokenizer.matchtok(Tokenizer.SEPARATOR);
				tokenizer.matchtok(Tokenizer.NUMBER);
			}
			if (tokenizer.looktok(Tokenizer.NUMBER)) { // optional unit token
				tokenizer.matchtok(Tokenizer.NUMBER);
			}
			double[] coefficients = new double[6];
			for (int i = 0; i < coefficients.length; i++) {
				tokenizer.matchtok(Tokenizer.SEPARATOR);
				coefficients[i] = tokenizer.matchnum();
			}
			affineTransform = new AffineTransform(coefficients);
		}
		else {
			affineTransform = AffineTransform.identity;
		}

		// Goes through the checking constructor, so a non-invertible coefficient set throws here.
		return new CoordSys(createReferenceSystem(projectionType, projectedUnit, horizontalDatum,
                            primeMeridian, params), affineTransform);
	}

	/*
	 * Factory method to create reference systems.
	*/
	public static SpatialReferenceSystem createReferenceSystem(
			int projectionType,
			LinearUnit projectedUnit,
			HorizontalDatum horizontalDatum,
			PrimeMeridian primeMeridian,
			double[] params) {

		MIProProjection projection;
		// Several codes share one projection class. 5/28, 4/29, 3/19 and 8/21-24 are aliases.
		// LambertConformalConic and TransverseMercator also receive the type, so they can tell the
		// variants apart. 26 is Mercator with one extra parameter. Any other code throws
		// IllegalArgumentException.
		switch (projectionType) {
			// Types 1 and 0 return directly without a projection. For type 0 the datum and
			// meridian passed in are null.
			case 1 :
				return new GeographicCoordinateSystem(horizontalDatum, AngularUnit.degree, primeMeridian);
			case 0 :
				return new NonEarthCoordinateSystem(projectedUnit);
			case 9 :
				projection =
					new AlbersEqualAreaConic(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3],
						params[4],
						params[5]);
				break;
			case 5 :
			case 28 :
				projection =
					new AzimuthalEquidistant(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2]);
				break;
			case 30 :
				projection =
					new CassiniSoldner(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3]);
				break;
			case 2 :
				projection =
					new CylindricalEqualArea(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						params[0],
						params[1]);
				break;
			case 14 :
				projection = new EckertIV(AngularUnit.degree, projectedUnit, horizontalDatum.getEllipsoid(), params[0]);
				break;
			case 15 :
				projection = new EckertVI(AngularUnit.degree, projectedUnit, horizontalDatum.getEllipsoid(), params[0]);
				break;
			case 6 :
				projection =
					new EquidistantConic(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3],
						params[4],
						params[5]);
				break;
			case 17 :
				projection = new Gall(AngularUnit.degree, projectedUnit, horizontalDatum.getEllipsoid(), params[0]);
				break;
			case 7 :
				projection =
					new HotineObliqueMercator(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3],
						params[4],
						params[5]);
				break;
			case 32 :
				projection =
					new Krovak(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0],params[1]),
						params[2],
						params[3],
						params[4],
						params[5],
						primeMeridian);
				break;
			case 4 :
			case 29 :
				projection =
					new LambertAzimuthalEqualArea(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2]);
				break;
			case 3 :
			case 19 :
				projection =
					new LambertConformalConic(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3],
						params[4],
						params[5],
						projectionType);
				break;
			case 10 :
				projection = new Mercator(AngularUnit.degree, projectedUnit, horizontalDatum.getEllipsoid(), params[0]);
				break;
			case 26 :
				projection = new Mercator(AngularUnit.degree, projectedUnit, horizontalDatum.getEllipsoid(), params[0], params[1]);
				break;
			case 11 :
				projection = new Miller(AngularUnit.degree, projectedUnit, horizontalDatum.getEllipsoid(), params[0]);
				break;
			case 13 :
				projection = new Mollweide(AngularUnit.degree, projectedUnit, horizontalDatum.getEllipsoid(), params[0]);
				break;
			case 18 :
				projection =
					new NewZealandMapGrid(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3]);
				break;
			case 20 :
				projection =
					new Stereographic(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3],
						params[4]);
				break;
			case 27 :
				projection =
					new Polyconic(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3]);
				break;
			case 12 :
				projection = new Robinson(AngularUnit.degree, projectedUnit, horizontalDatum.getEllipsoid(), params[0]);
				break;
			case 16 :
				projection = new Sinusoidal(AngularUnit.degree, projectedUnit, horizontalDatum.getEllipsoid(), params[0]);
				break;
			case 25 :
				projection =
					new SwissObliqueMercator(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3]);
				break;
			case 8 :
			case 21 :
			case 22 :
			case 23 :
			case 24 :
				projection =
					new TransverseMercator(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3],
						params[4],
						projectionType);
				break;
			case 31 :
				projection =
					new DoubleStereographic(
						AngularUnit.degree,
						projectedUnit,
						horizontalDatum.getEllipsoid(),
						new DoublePoint(params[0], params[1]),
						params[2],
						params[3],
						params[4]);
				break;

			default :
				throw new IllegalArgumentException("Projection not supported: " + projectionType);

		}

		// Every projected type is wrapped with a degree-based geographic system on the same datum
		// and prime meridian.
		return new ProjectedCoordinateSystem(
			new GeographicCoordinateSystem(horizontalDatum, AngularUnit.degree, primeMeridian),
			projectedUnit,
			projection);
	}

	/**
	 * Returns the full version string.
	 * @return String   value of the version
	 */
	public static String getVersion()
	{
		return VersionInfo.getFullVersion();
	} 
    
    /**
     * Gets the SRS name of this CoordSys.
     * @return the SRS name of the coordinate system
     */    
    public String getSrsName() {
        // A constructor given an empty code space and code stores ":", which is reported as no
        // name.
        if (srsName.equals(":"))
            return "";
        return srsName;
    }

    /**
     * Gets the code associated with this CoordSys.
     * @return the code 
     */    
    public String getCode() {
        return code;

    }

    /**
     * Gets the codeSpace associated with this CoordSys.
     * @return the codeSpace 
     */    
    public String getCodeSpace() {
        return codeSpace;
    }

    /**
     * Prints the version.
     * @param args String[]
     */
    public static void main(String[] args)
    {
         System.out.println("Version:"+ CoordSys.getVersion());
    }
    

}
