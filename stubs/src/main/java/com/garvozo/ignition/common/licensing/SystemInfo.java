// Stand-in for the platform's identity of this machine for licensing: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.licensing;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SystemInfo {
    private static final SystemInfo INSTANCE = new SystemInfo();

    private final String systemDetails;
    private final String systemId;

    private SystemInfo() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        systemDetails = String.format("host=%s; os=%s %s; arch=%s", host, System.getProperty("os.name"),
            System.getProperty("os.version"), System.getProperty("os.arch"));
        systemId = UUID.nameUUIDFromBytes(systemDetails.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static SystemInfo get() {
        return INSTANCE;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getSystemDetails() {
        return systemDetails;
    }
}
