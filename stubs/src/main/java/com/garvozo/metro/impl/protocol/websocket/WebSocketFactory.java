// Stand-in for the platform's connection factory of the gateway network, as far as the module uses it (its HTTP client): written from the module's calls; not the platform's code.
package com.garvozo.metro.impl.protocol.websocket;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class WebSocketFactory {
    public static final String ID = "com.ia.websocket.factory";

    private CloseableHttpClient httpClient;

    public synchronized CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClients.createSystem();
        }
        return httpClient;
    }
}
