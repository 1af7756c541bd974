// Stand-in for the platform's proof that a licence was unactivated on a machine: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.garvozo.ignition.common.licensing.CDKey;

public class UnactivationNotice {
    private final String cdKey;
    private final String systemId;
    private final String systemDetails;

    public UnactivationNotice(CDKey cdKey, String systemId, String systemDetails) {
        this.cdKey = cdKey.getCDKey();
        this.systemId = systemId;
        this.systemDetails = systemDetails;
    }

    /** Reads the form written by toBase64. */
    public UnactivationNotice(String base64) {
        String[] parts = new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8).split("\n", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not an unactivation notice");
        }
        this.cdKey = parts[0];
        this.systemId = parts[1];
        this.systemDetails = parts[2];
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(String.join("\n", cdKey, systemId, systemDetails)
            .getBytes(StandardCharsets.UTF_8));
    }
}
