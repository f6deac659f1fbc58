package com.zalberio.coordsys;

/**
 * The VersionInfo class contains information about the version of this release.
 * 
 * <p>
 * Title: MapXtreme CoordSys
 * </p>
 * 
 */

public final class VersionInfo {
    private static final int MAJOR_VERSION = 2;
    private static final int MINOR_VERSION = 0;
    private static final String BUILD_NUMBER = "27";

    /**
     * Private so the class is never instantiated; all access is through the static methods.
     */
    private VersionInfo() {
    }

    /**
     * Returns the CoordSys major version.
     * 
     * @return Major Version number.
     */
    public final static int getMajorVersion() {
        return 2;
    }

    /**
     * Returns the CoordSys minor version.
     * 
     * @return Minor Version number.
     */
    public final static int getMinorVersion() {
        return 0;
    }

    /**
     * Returns the CoordSys version. This is the major version number times
     * 100 plus the minor version number.
     * ie if the major version is 3 and the minor version is 5
     * then this function will return 305.
     * 
     * @return Version number.
     */
    public final static int getVersion() {
        // With major 2 and minor 0 this gives 200. A minor version above 99 would collide with the
        // next major's range.
        return getMajorVersion() * 100 + getMinorVersion();
    }
    
    /**
     * Returns the CoordSys Build Number.
     * 
     * @return Build Number
     */
    public final static String getBuildNumber() {
        return "27";
    }
    
    /**
     * Returns the CoordSys full version. this is a combination of
     * the major, minor and build numbers.
     *
     * @return MajorNumber.MinorNumber.BuildNumber
     */
    public final static String getFullVersion() {
        // The leading empty string makes every + a string concatenation rather than integer
        // addition, so this yields "2.0.27" instead of a sum.
        return "" + getMajorVersion() + "." + getMinorVersion() + "." + getBuildNumber();
    }
}
