package com.zalberio.unit;

import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.UnitXmlCreator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class controls access to the pre-defined units.
 */
public class UnitFactory
{
    /* static variables */

    private static Hashtable angularUnitCache = null;

    /**
     * Filled lazily on the first failed lookup. A non-null but empty or partial table is never
     * reloaded.
     */
    private static Hashtable linearUnitCache = null;

    /**
     * Array to hold LinearUnit object.
     */
    private final static LinearUnit[] linearUnits =
    { 
        LinearUnit.mile,            //0
        LinearUnit.kilometer,       //1
        LinearUnit.inch,            //2
        LinearUnit.foot,            //3
        LinearUnit.yard,            //4
        LinearUnit.millimeter,      //5
        LinearUnit.centimeter,      //6
        LinearUnit.meter,           //7
        LinearUnit.surveyFoot,      //8
        LinearUnit.nauticalMile,    //9
        LinearUnit.twip,            //10
        LinearUnit.point,           //11
        LinearUnit.pica,            //12
        LinearUnit.meter,           //13
        LinearUnit.meter,           //14
        LinearUnit.meter,           //15
        LinearUnit.meter,           //16
        LinearUnit.meter,           //17
        LinearUnit.meter,           //18
        LinearUnit.meter,           //19
        LinearUnit.meter,           //20
        LinearUnit.meter,           //21
        LinearUnit.meter,           //22
        LinearUnit.meter,           //23
        LinearUnit.meter,           //24
        LinearUnit.meter,           //25
        LinearUnit.meter,           //26
        LinearUnit.meter,           //27
        LinearUnit.meter,           //28
        LinearUnit.meter,           //29
        LinearUnit.link,            //30
        LinearUnit.chain,           //31
        LinearUnit.rod              //32
    };

    /* constructors */

    /**
     * Private constructor, since this is a utility class.
     */
    private UnitFactory()
    {
    }

    /*
     * public methods
     */

    /**
     * Creates an AngularUnit object from an authority and an authority code.
     *
     * @param code the unit authority code
     * @param authority the unit authority
     */
    public static AngularUnit createAngularUnit(final String code,
                                                final String authority)
    {
        AngularUnit unit = null;
        // try to create with constructor defaults
        try
        {
            // The constructor is tried first; the XML table is used only when it throws
            // IllegalArgumentException.
            unit = new AngularUnit(code, authority);
        }
        catch(IllegalArgumentException e)
        {
            // The table is loaded at most once. If loading fails, later calls see the same
            // incomplete table and get null.
            if(angularUnitCache == null)
            {
                angularUnitCache = new Hashtable();
                loadUnitsFromXml("angularunits.xml", angularUnitCache);
            }
            StringBuffer key = new StringBuffer();
            // Keys are "authority:code" in lower case, so lookup ignores case. A null authority or
            // code throws NullPointerException here.
            key.append(authority.toLowerCase()).append(":");
            key.append(code.toLowerCase());

            // Returns null when no entry has this key.
            unit = (AngularUnit)angularUnitCache.get(key.toString());
        }
        return unit;
    }


    /**
     * Returns a predefined linear unit, identified by the index.
     *
     * @param index     The index of the linear unit to return.
     *
     * @return a LinearUnit, or meter if index is past the last
     * predefined unit.
     */
    public static LinearUnit createLinearUnit(final int index)
    {
        // Array position is the index. Slots 13 to 29 hold meter so that link, chain and rod stay
        // at 30 to 32.
        LinearUnit linearUnit;
        //check to make sure index is within range
        if (index >= linearUnits.length)
        {
            // Any index from 33 up yields meter. A negative index is not caught and throws
            // ArrayIndexOutOfBoundsException.
            linearUnit = LinearUnit.meter;
        }
        else
        {
            //return element at index
            linearUnit = linearUnits[index];
        }
        return linearUnit;
    }

    /**
     * Returns a predefined linear unit, identified by the
     * abbreviation.
     *
     * @param abbreviation     The abbreviation of the linear unit to return.
     *
     * @return a LinearUnit, or meter if no unit has the abbreviation.
     */
    public static LinearUnit createLinearUnit(final String abbreviation)
    {
        int len = linearUnits.length;
        // The first match wins. The many meter entries after slot 7 never change the result.
        for(int i = 0; i < len; i++)
        {
            LinearUnit linearUnit = linearUnits[i];

            // equalsIgnoreCase returns false for null, so a null abbreviation falls through to
            // meter.
            if(linearUnit.getAbbreviation().equalsIgnoreCase(abbreviation))
            {
                return linearUnit;
            }
        }
        // An unknown abbreviation also yields meter, so callers cannot tell it apart from a real
        // "meter" match.
        return LinearUnit.meter;
    }

    /**
     * Creates a linear unit from an authority and an authority code.
     *
     * @param code the unit authority code
     * @param authority the unit authority
     */
    public static LinearUnit createLinearUnit(final String code,
                                              final String authority)
    {
        LinearUnit unit = null;
        // try to create with constructor defaults
        try
        {
            unit = new LinearUnit(code, authority);
        }
        catch(IllegalArgumentException e)
        {
            if(linearUnitCache == null)
            {
                linearUnitCache = new Hashtable();
                loadUnitsFromXml("linearunits.xml", linearUnitCache);
            }
            StringBuffer key = new StringBuffer();
            key.append(authority.toLowerCase()).append(":");
            key.append(code.toLowerCase());

            unit = (LinearUnit)linearUnitCache.get(key.toString());
        }
        return unit;
    }

    /*
     * private methods
     */

    /**
     * Loads all the units in the xml file into the specified cache.
     * 
     * @param fileName the file name
     * @param cache    the cache to fill
     */
    private static void loadUnitsFromXml(final String fileName,
                                         final Hashtable cache)
    {
        String[] unit;
        LinearUnit lu;
        AngularUnit au;

        try
        {
            Element root = loadRootElement(fileName);
            List units = root.getChildren();
            Iterator iter = units.iterator();
            Element e;

            while(iter.hasNext())
            {
                e = (Element)iter.next();
                // The file name picks the parser. Any other name reads the file but stores
                // nothing.
                if(fileName.equals("linearunits.xml"))
                {
                    unit = UnitXmlCreator.getLinearUnitParams(e);
                    lu = new LinearUnit();
                    // unit[2] must parse as a double. A NumberFormatException ends the whole load
                    // through the catch below.
                    lu.initAll(unit[0], unit[1], Double.parseDouble(unit[2]),
                               unit[3], unit[4]);
                    // The key is the lower-cased srsName. A later element with the same name
                    // replaces the earlier one.
                    cache.put((lu.getSrsName()).toLowerCase(), lu);
                }
                else if(fileName.equals("angularunits.xml"))
                {
                    unit = UnitXmlCreator.getAngularUnitParams(e);
                    au = new AngularUnit();
                    au.initAll(unit[0], unit[1], Double.parseDouble(unit[2]),
                               unit[3], unit[4]);
                    cache.put((au.getSrsName()).toLowerCase(), au);
                }
            }
        }
        catch(Exception e)
        {
            // a failed load leaves the cache with whatever was read so far
        }
    }

    /**
     * Loads the XML file from the CLASSPATH and returns its root element.
     */
    private static Element loadRootElement(final String fileName)
        throws IOException, JDOMException 
    {
        // used throughout method
        Document doc = null;
        // open the xml resource
        InputStream openStream =
            UnitFactory.class.getResourceAsStream("/" + fileName);

        // create jdom Document
        SAXBuilder b = XMLUtils.createSAXBuilder(false);

        try
        {
            // A failed parse is only logged. doc stays null, so getRootElement below throws
            // NullPointerException, which the caller's catch (Exception) absorbs.
            doc = b.build(openStream);
        }
        catch(Exception e)
        {
            if(CsysLog.getLog().isErrorEnabled())
            {
                CsysLog.getLog().error(
                    "Unable to load " + fileName +
                    " from the CLASSPATH:", e);
            }
        }
        finally
        {
            if(openStream != null)
            {
                openStream.close();
            }
        }

        // get root element from xml file
        return doc.getRootElement();
    }

}
