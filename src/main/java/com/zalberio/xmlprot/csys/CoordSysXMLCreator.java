package com.zalberio.xmlprot.csys;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.HorizontalDatum;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.coordsys.ProjectedCoordinateSystem;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;
import com.zalberio.unit.UnitFactory;
import com.zalberio.xmlprot.XMLUtils;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Reads the definitions of primemeridian.xml, ellipsoid.xml, coordsys.xml and projection.xml,
 * and knows the predefined coordinate systems. Each definition is one element whose attributes
 * give its values; in coordsys.xml each child of the root is a horizontal datum holding one
 * CoordinateReferenceSystem, whose projection parameters are its Angle, Distance and Scale
 * children in MapBasic order.
 */
public final class CoordSysXMLCreator
{
    /** The datumless system is equivalent to WGS84, so WGS84 comes first. */
    private static final CoordSys[] predefined = {
        CoordSys.longLatWGS84, CoordSys.longLatNAD83, CoordSys.longLatNAD27, CoordSys.longLatDatumless};

    private CoordSysXMLCreator()
    {
    }

    /**
     * Returns the predefined coordinate system of that srsName, compared case-insensitively.
     *
     * @throws IllegalArgumentException if none has it.
     */
    public static CoordSys createCoordSys(String nameWithAuthority)
    {
        for (int i = 0; i < predefined.length; i++)
        {
            if (predefined[i].getSrsName().equalsIgnoreCase(nameWithAuthority))
            {
                return predefined[i];
            }
        }
        throw new IllegalArgumentException("No predefined coordinate system: " + nameWithAuthority);
    }

    /**
     * @return {name, longitude, unit code, unit authority, code, codeSpace}
     */
    public static String[] getPrimeMeridianParams(Element pm)
    {
        return new String[] {
            pm.getAttributeValue("name"),
            pm.getAttributeValue("longitude"),
            pm.getAttributeValue("unitCode"),
            pm.getAttributeValue("unitAuthority"),
            pm.getAttributeValue("code"),
            pm.getAttributeValue("codeSpace")};
    }

    /**
     * @return {axis unit code, axis unit authority, semi-major axis, semi-minor axis,
     * inverse flattening, code, codeSpace}
     */
    public static String[] getEllipsoidParams(Element ellipsoid)
    {
        return new String[] {
            ellipsoid.getAttributeValue("unitCode"),
            ellipsoid.getAttributeValue("unitAuthority"),
            ellipsoid.getAttributeValue("semiMajorAxis"),
            ellipsoid.getAttributeValue("semiMinorAxis"),
            ellipsoid.getAttributeValue("inverseFlattening"),
            ellipsoid.getAttributeValue("code"),
            ellipsoid.getAttributeValue("codeSpace")};
    }

    /**
     * @return {the HorizontalDatum with its code and codeSpace, the AffineTransform of its
     * coordinate system (the identity unless it has an affine attribute of six numbers)}
     */
    public static Object[] createHorizontalDatum(Element datum)
    {
        Ellipsoid ellipsoid = CoordSysFactory.createEllipsoid(
            datum.getAttributeValue("ellipsoidCode"), datum.getAttributeValue("ellipsoidCodeSpace"));
        HorizontalDatum hd = new HorizontalDatum(ellipsoid,
            number(datum, "shiftX"), number(datum, "shiftY"), number(datum, "shiftZ"),
            number(datum, "rotateX"), number(datum, "rotateY"), number(datum, "rotateZ"),
            number(datum, "scaleAdjust"),
            datum.getAttributeValue("code"), datum.getAttributeValue("codeSpace"));

        AffineTransform affine = AffineTransform.identity;
        String coefficients = datum.getChild("CoordinateReferenceSystem").getAttributeValue("affine");
        if (coefficients != null)
        {
            String[] values = coefficients.trim().split("\\s+");
            double[] vals = new double[6];
            for (int i = 0; i < 6; i++)
            {
                vals[i] = Double.parseDouble(values[i]);
            }
            affine = new AffineTransform(vals);
        }
        return new Object[] {hd, affine};
    }

    /**
     * Returns the coordinate system that crs describes on the datum given: long/lat, or
     * projected when it names a projection; null when it can't be built.
     */
    public static CoordSys createCoordSys(Element crs, HorizontalDatum datum, AffineTransform affine)
    {
        try
        {
            String unitCodeSpace = crs.getAttributeValue("unitCodeSpace");
            AngularUnit angularUnit = UnitFactory.createAngularUnit(crs.getAttributeValue("angularUnitCode"), unitCodeSpace);
            GeographicCoordinateSystem gcs = new GeographicCoordinateSystem(datum, angularUnit, PrimeMeridian.greenwich);
            String code = crs.getAttributeValue("code");
            String codeSpace = crs.getAttributeValue("codeSpace");
            String projectionName = crs.getAttributeValue("projection");
            if (projectionName == null)
            {
                return new CoordSys(gcs, affine, code, codeSpace);
            }

            LinearUnit linearUnit = UnitFactory.createLinearUnit(crs.getAttributeValue("linearUnitCode"), unitCodeSpace);
            Projection projection = CoordSysFactory.createProjection(projectionName, crs.getAttributeValue("projectionAuthority"));
            List children = crs.getChildren();
            MeasuredQuantity[] params = new MeasuredQuantity[children.size()];
            for (int i = 0; i < params.length; i++)
            {
                Element param = (Element) children.get(i);
                double value = Double.parseDouble(param.getTextTrim());
                // A scale factor is a plain number: only its scalar value is read.
                params[i] = param.getName().equals("Angle")
                    ? new Angle(value, angularUnit)
                    : new Distance(value, linearUnit);
            }
            projection.init(angularUnit, linearUnit, datum.getEllipsoid(), params);
            return new CoordSys(new ProjectedCoordinateSystem(gcs, linearUnit, projection), affine, code, codeSpace);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * @return {name, authority, full class name}
     */
    public static String[] getProjectionParams(Element projection)
    {
        return new String[] {
            projection.getAttributeValue("name"),
            projection.getAttributeValue("authority"),
            projection.getAttributeValue("class")};
    }

    /**
     * Returns the srsName of a predefined or coordsys.xml coordinate system equivalent to cs, or
     * null if there is none.
     */
    public static String getSrsName(CoordSys cs)
    {
        for (int i = 0; i < predefined.length; i++)
        {
            if (predefined[i].equivalent(cs))
            {
                return predefined[i].getSrsName();
            }
        }
        try
        {
            InputStream input = CoordSysXMLCreator.class.getResourceAsStream("/coordsys.xml");
            Iterator datums = XMLUtils.createSAXBuilder(false).build(input).getRootElement().getChildren().iterator();
            while (datums.hasNext())
            {
                Element crs = ((Element) datums.next()).getChild("CoordinateReferenceSystem");
                CoordSys candidate = CoordSysFactory.createCoordSys(
                    crs.getAttributeValue("code"), crs.getAttributeValue("codeSpace"));
                if (candidate != null && candidate.equivalent(cs))
                {
                    return candidate.getSrsName();
                }
            }
        }
        catch (Exception e)
        {
            // an unreadable coordsys.xml leaves only the predefined systems
        }
        return null;
    }

    /**
     * Returns the number in an attribute, 0 when it is absent.
     */
    private static double number(Element element, String attribute)
    {
        String value = element.getAttributeValue(attribute);
        return (value == null) ? 0.0 : Double.parseDouble(value);
    }
}
