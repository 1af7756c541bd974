// Stand-in for the platform's resource signature (a digest of a resource's path and data): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

public record ResourceSignature(ResourceSignature.Digest signature) {
    public record Digest(String hex) {
        public String getAsHexString() {
            return hex;
        }
    }

    static ResourceSignature of(ResourcePath path, Map<String, byte[]> data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(String.valueOf(path).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> e : new TreeMap<>(data).entrySet()) {
                md.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                md.update(e.getValue());
            }
            return new ResourceSignature(new Digest(HexFormat.of().formatHex(md.digest())));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
