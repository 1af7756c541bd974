// Stand-in for the platform's version value: major.minor.rev with build, beta/rc and flags.
// Not the platform's code.
package com.garvozo.ignition.common.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version>, Serializable {
    private static final Pattern FORMAT = Pattern.compile(
        "(\\d+)\\.(\\d+)\\.(\\d+)(?:-(beta|rc)(\\d+))?(-SNAPSHOT)?(?:\\s*\\(b(\\d+)\\))?(-dev)?");

    private final int major;
    private final int minor;
    private final int revision;
    private final int buildNumber;
    private final int beta;
    private final int rc;
    private final boolean dev;
    private final boolean snapshot;

    public Version(int major, int minor, int revision, int buildNumber, int beta, int rc, boolean dev, boolean snapshot) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.buildNumber = buildNumber;
        this.beta = beta;
        this.rc = rc;
        this.dev = dev;
        this.snapshot = snapshot;
    }

    public static Version parse(Object value) {
        return parse(String.valueOf(value));
    }

    public static Version parse(String value) {
        Matcher m = FORMAT.matcher(value == null ? "" : value.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a version: " + value);
        }
        int beta = "beta".equals(m.group(4)) ? Integer.parseInt(m.group(5)) : 0;
        int rc = "rc".equals(m.group(4)) ? Integer.parseInt(m.group(5)) : 0;
        int build = m.group(7) == null ? 0 : Integer.parseInt(m.group(7));
        return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
            build, beta, rc, m.group(8) != null, m.group(6) != null);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRevision() {
        return revision;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public int getBeta() {
        return beta;
    }

    public int getRc() {
        return rc;
    }

    public boolean isDev() {
        return dev;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public String getBasicString() {
        return major + "." + minor + "." + revision;
    }

    public String toParseableString() {
        StringBuilder sb = new StringBuilder(getBasicString());
        if (beta > 0) {
            sb.append("-beta").append(beta);
        } else if (rc > 0) {
            sb.append("-rc").append(rc);
        }
        if (snapshot) {
            sb.append("-SNAPSHOT");
        }
        if (buildNumber > 0) {
            sb.append(" (b").append(buildNumber).append(')');
        }
        if (dev) {
            sb.append("-dev");
        }
        return sb.toString();
    }

    public String getVerboseString() {
        return toParseableString();
    }

    public boolean isFutureVersion(String other) {
        return isFutureVersion(parse(other));
    }

    /** True when the given version is newer than this one. */
    public boolean isFutureVersion(Version other) {
        return other.compareTo(this) > 0;
    }

    @Override
    public int compareTo(Version o) {
        int c = Integer.compare(major, o.major);
        if (c == 0) c = Integer.compare(minor, o.minor);
        if (c == 0) c = Integer.compare(revision, o.revision);
        if (c == 0) c = Integer.compare(rank(), o.rank());
        if (c == 0) c = Integer.compare(buildNumber, o.buildNumber);
        return c;
    }

    private int rank() {
        // a beta comes before an rc, which comes before the release
        return beta > 0 ? beta : rc > 0 ? 1000 + rc : 10000;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version v && compareTo(v) == 0 && dev == v.dev && snapshot == v.snapshot;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, revision, buildNumber, beta, rc, dev, snapshot);
    }

    @Override
    public String toString() {
        return toParseableString();
    }
}
