package com.zalberio.coordsys;

import java.io.Serializable;

/**
 * An abstract base class encapsulating basic information about a
 * MapInfo spatial reference object.
 *
 */
public abstract class SpatialReferenceInfo implements Serializable
{
	protected static final String EPSG_AUTHORITY = "epsg";
	protected static final String MAPINFO_AUTHORITY = "mapinfo";
	protected static final short defaultId = 100;
	/**
	 * Default for optional text. Since setCode and setCodeSpace ignore null, code and codeSpace
	 * never hold null.
	 */
	private static final String empty = "";

	/**
	 * Fixed so previously serialized instances still deserialize. Changing it breaks them.
	 */
	static final long serialVersionUID = 5636113093503027267L;

	protected String name;
	protected String alias;
	protected String abbreviation;
	protected String remarks;
	protected String codeSpace = empty;
	protected String code = empty;

	/**
	 * Creates a new <code>SpatialReference</code> with the specified attributes.
	 *
	 * @param name the name of the spatial reference object; must not be <code>null</code>
	 * @param code the authority code of the spatial reference object; may be <code>null</code>
	 * @param codeSpace the authority codespace of the spatial reference object; may be <code>null</code>
	 * @param alias the alias of the spatial reference object; may be <code>null</code>
	 * @param abbreviation the abbreviation of the spatial reference object; may be <code>null</code>
	 * @param remarks the remarks of the spatial reference object; may be <code>null</code>
	 */
	public SpatialReferenceInfo(String name, String code, String codeSpace,
		String alias, String abbreviation, String remarks)
	{
		this.name = name;
		this.alias = alias;
		this.abbreviation = abbreviation;
		this.remarks = remarks;
		// Code and codespace are stored lowercase; a null argument keeps the empty default.
		setCode(code);
		setCodeSpace(codeSpace);
	}

	/**
	 * Creates a new <code>SpatialReference</code> with the specified <code>name</code>.
	 *
	 * @param name the name of the spatial reference object; must not be <code>null</code>
	 */
	public SpatialReferenceInfo(String name)
	{
		// Optional fields get empty strings rather than null.
		this(name, empty, empty, empty, empty, empty);
	}

	/**
	 * Creates a new <code>SpatialReference</code> with the specified attributes.
	 *
	 * @param name      the name of the spatial reference object; must not be <code>null</code>
	 * @param code      the authority code of the spatial reference object; may be <code>null</code>
	 * @param codeSpace the authority codespace of the spatial reference object; may be <code>null</code>
	 */
	public SpatialReferenceInfo(String name, String code, String codeSpace)
	{
		this(name, code, codeSpace, "", "", "");
	}

	/**
	 * Creates a new <code>SpatialReference</code>.
	 */
	public SpatialReferenceInfo() { this(empty); }

	/**
	 * Returns the name of the spatial reference object.
	 *
	 * @return the name of the spatial reference object
	 */
	public String getName() { return name; }

	/** Sets the name of the spatial reference object.
	 *
	 * @param name the spatial reference name; may not be <code>null</code>
	 */
	protected void setName(String name) { this.name = name; }

	/**
	 * Returns the alias of the spatial reference object.
	 *
	 * @return the alias of the spatial reference object
	 */
	public String getAlias() { return alias; }

	/**
	 * Returns the abbreviation of the spatial reference object.
	 *
	 * @return the abbreviation of the spatial reference object
	 */
	public String getAbbreviation() { return abbreviation; }

	/**
	 * Returns the remarks for the spatial reference object.
	 *
	 * @return the remarks for the spatial reference object
	 */
	public String getRemarks() { return remarks; }

	/**
	 * Returns the OGC Well-Known Text for this spatial reference object.
	 *
	 * @return the OGC Well-Known Text for this spatial reference object
	 */
	public abstract String getWellKnownText();

	/**
	 * Returns a case-insensitive string identifying the authority
	 * codespace of the spatial reference object. The string returned is in
	 * all lowercase.
	 *
	 */
	public String getCodeSpace() { return codeSpace; }

	/**
	 * Sets the codespace for this object. The codespace is stored in
	 * all lowercase.
	 *
	 * @param codeSpace the authority codespace of the spatial reference object; if <code>null</code>, the codespace is left unchanged
	 */
	protected void setCodeSpace(String codeSpace)
	{
		if (codeSpace != null)
		{
			this.codeSpace = codeSpace.toLowerCase();
		}
	}

	/**
	 * Returns a case-insensitive string identifying the spatial reference
	 * object within the codespace.  The code is in all lowercase.
	 *
	 */
	public String getCode() { return code; }

	/**
	 * Sets the authority code for this object. The authority code identifies
	 * the spatial reference object by unique identifier.
	 *
	 * @param code the authority code; if <code>null</code>, the code is left unchanged
	 */
	protected void setCode(String code)
	{
		if (code != null)
		{
			this.code = code.toLowerCase();
		}
	}

    /**
     * Returns the identifier for this object.
     *
     * A srsName of the form Authority:Code is returned.
     * If either the code space or code for this object is not provided, the empty string is
     * returned.
     *
     * @return srsName attribute for this object or the empty string if no code
     * system or code are available.
     *
     */
	public String getSrsName()
	{
		String srsName;

		// Both parts must be non-empty. Example: codespace "epsg" and code "4326" give
		// "epsg:4326".
		if (codeSpace.length() != 0 && code.length() != 0)
		{
			srsName = codeSpace + ":" + code;
		}
		else
		{
			srsName = empty;
		}

		return srsName;
	}
}
