package com.vallalor.hyperapi;

/**
 * A version of the Hyper service, the server a {@link Connection} talks to.
 */
public final class HyperServiceVersion {
    private final int major;
    private final int minor;

    /**
     * Creates a service version.
     *
     * @param major The major version.
     * @param minor The minor version.
     */
    public HyperServiceVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Returns the major version.
     *
     * @return The major version.
     */
    public int getMajor() {
        return major;
    }

    /**
     * Returns the minor version.
     *
     * @return The minor version.
     */
    public int getMinor() {
        return minor;
    }
}
