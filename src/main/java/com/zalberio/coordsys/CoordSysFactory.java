package com.zalberio.coordsys;

import com.zalberio.unit.CsysLog;
import com.zalberio.unit.UnitFactory;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Static factory whose caches are built lazily from XML resources on the classpath. Each file is
 * read at most once, on the first fallback, even when that load fails or yields nothing.
 */
public class CoordSysFactory {

	/* These keys will be used with java.util.Hashtable which is case-sensitive. */
	private static String separator = ":";
	private static String primeMeridianFile = "primemeridian.xml";
	private static String ellipsoidFile = "ellipsoid.xml";
	private static String coordSysFile = "coordsys.xml";
	private static String projectionFile = "projection.xml";
	private static Hashtable primeMeridianCache = null;
	private static Hashtable ellipsoidCache = null;
	private static Hashtable datumCache = null;
	private static Hashtable coordSysCache = null;
	private static Hashtable projectionCache = null;

	/** Don't allow any initialiser **/
	private CoordSysFactory() {	}

	/**
	 * 
	 * create prime meridian for specified SRSName and authority
	 * @param SrsName SRS Name
	 * @param authority SRS authority, such as EPSG.
	 */
	public static PrimeMeridian createPrimeMeridian(String SrsName, String authority) {
		// Direct construction is tried first, and only an IllegalArgumentException falls back to
		// the file definitions. The result is null when neither source knows the name.
		PrimeMeridian pm = null;
		try {
			pm = new PrimeMeridian(SrsName, authority);
		} catch (IllegalArgumentException ex) {
			if (primeMeridianCache == null) {
				primeMeridianCache = new Hashtable();
				loadDefinitions(primeMeridianFile, primeMeridianCache);
			}
			// The key is "authority:name" in lower case, so "EPSG" and "WGS 84" look up "epsg:wgs
			// 84".
			String key = authority.toLowerCase()+separator+SrsName.toLowerCase();
			pm = (PrimeMeridian)primeMeridianCache.get(key);
		}
		return pm;
	}
	
	/**
	 * 
	 * create ellipsoid for specified SRSName and authority
	 * @param SrsName SRS Name
	 * @param authority SRS authority, such as EPSG.
	 */	
	public static Ellipsoid createEllipsoid(String SrsName, String authority) {
		Ellipsoid ellipsoid = null;
		try {
			ellipsoid = new Ellipsoid(SrsName, authority);
		} catch (IllegalArgumentException ex) {
			if (ellipsoidCache == null) {
				ellipsoidCache = new Hashtable();
				loadDefinitions(ellipsoidFile, ellipsoidCache);
			}
			String key = authority.toLowerCase()+separator+SrsName.toLowerCase();
			ellipsoid = (Ellipsoid)ellipsoidCache.get(key);
		}
		return ellipsoid;
	}
		
	/**
	 * 
	 * create datum for specified SRSName and authority
	 * @param SrsName SRS Name
	 * @param authority SRS authority, such as EPSG.
	 */	
	public static HorizontalDatum createHorizontalDatum(String SrsName, String authority) {
		HorizontalDatum hd = null;
		try {
			hd = new HorizontalDatum(SrsName, authority);
		} catch (IllegalArgumentException ex) {
			// coordsys.xml fills both the datum and coordinate system caches through the static
			// fields rather than the passed table, so both must exist before loading.
			// createCoordSys creates both as well, so either entry point loads the file only once.
			if (datumCache == null) {
				datumCache = new Hashtable();
				coordSysCache = new Hashtable();
				loadDefinitions(coordSysFile, datumCache);
			}
			String key = authority.toLowerCase()+separator+SrsName.toLowerCase();
			hd = (HorizontalDatum)datumCache.get(key);
		}
		return hd;
	}
	
	/**
	 * 
	 * create coordinate system by specifying a combined name of SRS authority and SRS Name, separated by a colon
	 * @param nameWithAuthority
	 */
	public static com.zalberio.coordsys.CoordSys createCoordSys(String nameWithAuthority) {
		CoordSys coordSys = null;
		try {
			coordSys = CoordSysXMLCreator.createCoordSys(nameWithAuthority);
		} catch (IllegalArgumentException ex) {
			if (coordSysCache == null) {
				coordSysCache = new Hashtable();
				datumCache = new Hashtable();
				loadDefinitions(coordSysFile, coordSysCache);
			}
			// The combined string is lower-cased as a whole, so authority and name must already be
			// joined by a colon.
			coordSys = (CoordSys)coordSysCache.get(nameWithAuthority.toLowerCase());
		}
		return coordSys;
	}

	/**
	 * 
	 * create coordinate system by specifying SRS Name and SRS authority, i.e. WGS 84
	 * @param SrsName SRS Name
	 * @param authority SRS authority, such as EPSG.
	 */
	public static com.zalberio.coordsys.CoordSys createCoordSys(String SrsName, String authority) {
		// For example, "EPSG" and "WGS 84" become "EPSG:WGS 84".
		return createCoordSys(authority + separator + SrsName);
	}
	
	public static Projection createProjection(String className, String authority) {
		Projection p = null;
		// The projection table is loaded before any lookup, since there is no direct constructor
		// to try first.
		if (projectionCache == null) {
			projectionCache = new Hashtable();
			loadDefinitions(projectionFile, projectionCache);
		}
		
		try {
			String fullClassName = (String)projectionCache.get(authority.toLowerCase() + separator + className.toLowerCase());
			if (fullClassName != null) {
				// Any failure to find, instantiate or cast the class returns null instead of
				// throwing.
				p = (Projection)Class.forName(fullClassName).newInstance();
			}
		} catch (Exception ex) {		
		}
		
		return p;
	}
	
	/**
	 * load definitions of proj, ellipsoid, datum and csys
	 */
	private static void loadDefinitions(String fileName, Hashtable cache) {		

		Element root = loadDocument(fileName);
		
		// A missing or unreadable file leaves the cache empty, and later lookups then return null.
		if (root == null) {
			return;
		}
	
		Iterator children = root.getChildren().iterator();
		// Counts every child, failed ones included, so the logged number matches the position in
		// the file.
		int i = 0;
		while (children.hasNext()) {
			try {
				Element child = (Element)children.next();
				if (fileName.equals(primeMeridianFile)) {
					String[] defProperties = CoordSysXMLCreator.getPrimeMeridianParams(child);
					PrimeMeridian pm = new PrimeMeridian();
					pm.init(defProperties[0], 
						Double.parseDouble(defProperties[1]),
						UnitFactory.createAngularUnit(defProperties[2], defProperties[3]),
						defProperties[4], 
						defProperties[5]);
					cache.put(pm.getSrsName().toLowerCase(), pm);
				} else if (fileName.equals(ellipsoidFile)) {
					String[] defProperties = CoordSysXMLCreator.getEllipsoidParams(child);
					Ellipsoid ellipsoid = new Ellipsoid();
					ellipsoid.init(Double.parseDouble(defProperties[2]), 
									Double.parseDouble(defProperties[4]),
									UnitFactory.createLinearUnit(defProperties[0], defProperties[1]),
									defProperties[5],
									defProperties[6]);
					cache.put(ellipsoid.getSrsName().toLowerCase(), ellipsoid);
				} else if (fileName.equals(coordSysFile)) {
					// Writes to datumCache and coordSysCache directly. A coordinate system that
					// cannot be built still leaves its datum cached.
					Object[] datumAndAffine = CoordSysXMLCreator.createHorizontalDatum(child);
					HorizontalDatum hd = (HorizontalDatum)datumAndAffine[0];
					datumCache.put(hd.getSrsName().toLowerCase(), hd);
					CoordSys cs = CoordSysXMLCreator.createCoordSys(child.getChild("CoordinateReferenceSystem"), 
							hd, (AffineTransform)datumAndAffine[1]);
					if (cs != null) {
						coordSysCache.put(cs.getSrsName().toLowerCase(), cs);
					}
				} else if (fileName.equals(projectionFile)) {
					String[] defProperties = CoordSysXMLCreator.getProjectionParams(child);
					// The key is authority then class name, lower-cased, and the value is the full
					// class name.
					cache.put(defProperties[1].toLowerCase()+":"+defProperties[0].toLowerCase(), defProperties[2]);
				}
			} catch (Exception ex) {
				if (CsysLog.getLog().isErrorEnabled())
					CsysLog.getLog().error("Error reading in definition number " + i + " (0-based) of " + fileName);
			}
			i++;			
		}
	}

	/**
	 * load doc out of the jar file
	 * @param name
	 * @return
	 */
	private static Element loadDocument(String name) {
		Element element = null;
		InputStream input = null;
		try {
			// The leading slash resolves the name from the classpath root rather than from this
			// package.
			input = CoordSysFactory.class.getResourceAsStream("/" + name);
			element = XMLUtils.createSAXBuilder(false).build(input).getRootElement();
		} catch (Exception ex) {
			// Any failure here is logged and yields null.
			if (CsysLog.getLog().isErrorEnabled())
				CsysLog.getLog().error("Unable to load " + name + " from the CLASSPATH:", ex);
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {} // ignore it.
		}
		return element;
	}
}
