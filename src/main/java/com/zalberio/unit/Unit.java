package com.zalberio.unit;

import java.io.Serializable;

/**
 * Base class of all units of measure: a name, an abbreviation and an SRS code and authority.
 * None of these is ever null; a null argument to a setter is kept as the empty string.
 */
public abstract class Unit implements Serializable
{
    protected String name = "";
    protected String abbreviation = "";
    protected String srsCode = "";
    protected String srsAuthority = "";

    public Unit()
    {
    }

    public Unit(String name)
    {
        setName(name);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = (name == null) ? "" : name;
    }

    public String getAbbreviation()
    {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation)
    {
        this.abbreviation = (abbreviation == null) ? "" : abbreviation;
    }

    public void setSrs(String code, String authority)
    {
        srsCode = (code == null) ? "" : code;
        srsAuthority = (authority == null) ? "" : authority;
    }

    /**
     * Returns the SRS name of this unit, authority:code.
     */
    public String getSrsName()
    {
        return srsAuthority + ":" + srsCode;
    }

    /**
     * Converts value, expressed in unit, into this unit.
     */
    public abstract double convert(double value, Unit unit);
}
