package com.zalberio.xmlprot.csys;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.HorizontalDatum;
import org.jdom.Element;

/** SKELETON */
public final class CoordSysXMLCreator
{
    public static CoordSys createCoordSys(String nameWithAuthority) { throw new IllegalArgumentException(nameWithAuthority); }
    public static String[] getPrimeMeridianParams(Element e) { return null; }
    public static String[] getEllipsoidParams(Element e) { return null; }
    public static Object[] createHorizontalDatum(Element e) { return null; }
    public static CoordSys createCoordSys(Element crs, HorizontalDatum hd, AffineTransform at) { return null; }
    public static String[] getProjectionParams(Element e) { return null; }
    public static String getSrsName(CoordSys cs) { return null; }
}
