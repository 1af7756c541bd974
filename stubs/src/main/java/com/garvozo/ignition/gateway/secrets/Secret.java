// Stand-in for the platform's secret: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;

public final class Secret<T> {
    private final SystemEncryptionService service;
    private final SecretConfig config;

    private Secret(SystemEncryptionService service, SecretConfig config) {
        this.service = service;
        this.config = config;
    }

    public static Secret<?> create(GatewayContext context, SecretConfig config) throws SecretException {
        if (config == null) {
            throw new SecretException("No secret configured", null);
        }
        return new Secret<>(IgnitionGateway.get().getSystemEncryptionService(), config);
    }

    public Plaintext getPlaintext() throws SecretException {
        try {
            return service.decryptFromJson(config.getCiphertext());
        } catch (SystemEncryptionServiceException e) {
            throw new SecretException("Could not decrypt secret", e);
        }
    }
}
