// Stand-in for the platform's gateway-network server address: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

import java.util.Objects;

/** A gateway's system name plus its redundancy role. Encoded as "_&lt;role ordinal&gt;:0:&lt;name&gt;". */
public final class ServerId {
    public enum Role {
        Unspecified, Master, Backup;

        public boolean isRedundant() {
            return this != Unspecified;
        }

        public static Role fromIntValue(int value) {
            return values()[value];
        }
    }

    private final String serverName;
    private final Role role;

    public ServerId(String serverName, Role role) {
        this.serverName = serverName;
        this.role = role == null ? Role.Unspecified : role;
    }

    /** Reads the encoded form; any other text is taken as a plain server name. */
    public static ServerId fromString(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(":", 3);
        if (parts.length == 3 && parts[0].matches("_[0-2]")) {
            return new ServerId(parts[2], Role.values()[Integer.parseInt(parts[0].substring(1))]);
        }
        return new ServerId(value.trim(), Role.Unspecified);
    }

    public String getServerName() {
        return serverName;
    }

    public Role getRole() {
        return role;
    }

    public String toEncodedString() {
        return "_" + role.ordinal() + ":0:" + serverName;
    }

    public String toDescriptiveString() {
        return role.isRedundant() ? serverName + " (" + role + ")" : serverName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerId other && serverName.equals(other.serverName) && role == other.role;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverName, role);
    }

    @Override
    public String toString() {
        return toEncodedString();
    }
}
