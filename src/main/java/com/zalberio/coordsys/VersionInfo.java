package com.zalberio.coordsys;

/**
 * Stores version and build number information for the Coordinate System Core
 *
 */
public final class VersionInfo
{
	private static final int MAJOR_VERSION = 2;
	private static final int MINOR_VERSION = 0;
	private static final String BUILD_NUMBER = "21";

	/**
	 * Holds only static values; no instances.
	 */
	private VersionInfo()
	{
	}

	/**
	 * Returns the major product release number of the coordinate system core
	 * @return the major product release number
	 */
	public static final int getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	/**
	 *  Returns the minor product release number of the coordinate system core
	 */
	public static final int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	/**
	 * Returns the version number of the coordinate system core as an integer
	 * @return the version number
	 */
	public static final int getVersion()
	{
		// Example: 2 * 100 + 0 = 200. This ordering holds only while the minor version stays below
		// 100.
		return (MAJOR_VERSION * 100 + MINOR_VERSION);
	}

	/**
	 * Returns the build number of the coordinate system core
	 * @return the build number
	 */
	public static final String getBuildNumber()
	{
		return BUILD_NUMBER;
	}

	/**
	 * Returns the full version string of the coordinate system core
	 * @return The full version string
	 */
	public static final String getFullVersion()
	{
		// Example: "2.0.21".
		return (MAJOR_VERSION + "." + MINOR_VERSION + "." + BUILD_NUMBER);
	}
}
