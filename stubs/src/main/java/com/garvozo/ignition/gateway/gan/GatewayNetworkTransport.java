// Stand-in for the platform's connections to the other gateways: the host's network implements it; not the platform's code.
package com.garvozo.ignition.gateway.gan;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.metro.api.ServerId;

/**
 * Carries requests to other gateways. The receiving gateway's network manager answers them with
 * {@link GatewayNetworkManagerImpl#handleRequest}, and the transport reports connections through
 * {@link GatewayNetworkManagerImpl#serverStateChanged}.
 */
public interface GatewayNetworkTransport {
    /** Sends the request, plus the file's bytes from startByte when a file is given; completes with the reply. */
    CompletableFuture<String> request(ServerId target, String request, File file, long startByte);

    NamedResourceHandler<WSConnectionSettingsResource> getOutgoingConnectionsHandler();
}
