package com.zalberio.xmlprot.csys;

import org.jdom.Element;

/**
 * Reads the unit definitions of linearunits.xml and angularunits.xml. Each unit is one element
 * whose attributes give its name, abbreviation, size and SRS code and authority.
 */
public final class UnitXmlCreator
{
    private UnitXmlCreator()
    {
    }

    /**
     * @return {name, abbreviation, meters per unit, code, authority}
     */
    public static String[] getLinearUnitParams(Element unit)
    {
        return getParams(unit, "metersPerUnit");
    }

    /**
     * @return {name, abbreviation, radians per unit, code, authority}
     */
    public static String[] getAngularUnitParams(Element unit)
    {
        return getParams(unit, "radiansPerUnit");
    }

    private static String[] getParams(Element unit, String factor)
    {
        return new String[] {
            unit.getAttributeValue("name"),
            unit.getAttributeValue("abbreviation"),
            unit.getAttributeValue(factor),
            unit.getAttributeValue("code"),
            unit.getAttributeValue("authority")};
    }
}
