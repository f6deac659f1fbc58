package com.zalberio.coordsys;

/**
 * Provides version information.<p>
 *
 * <i>These values are hardcoded.</i>
 */
public final class VersionInfo
{
	private static final int MAJOR_VERSION=2,
		MINOR_VERSION=0;

	private static final String BUILD_NUMBER="36";

	private VersionInfo(){}

	public static final int getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	public static final int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	/** Returns a single integer which represents the major version times one hundred plus the minor version.
	 * (i.e. 3 point 6 = (3 * 100) + 6) = 306) */
	public static final int getVersion()
	{
		// With major 2 and minor 0 this yields 200; a minor version of 100 or more would collide
		// with the next major version.
		return (MAJOR_VERSION*100)+MINOR_VERSION;
	}

	public static final String getBuildNumber()
	{
		return BUILD_NUMBER;
	}

	public static final String getFullVersion()
	{
		// Yields "2.0.36" from the current constants.
		return MAJOR_VERSION + "." + MINOR_VERSION + "." + BUILD_NUMBER;
	}
}
