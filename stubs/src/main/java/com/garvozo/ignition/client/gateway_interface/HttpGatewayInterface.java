// Stand-in for the platform's client link to its gateway over loopback HTTP (the gateway's /system/rpc). Not the platform's code.
package com.garvozo.ignition.client.gateway_interface;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.licensing.LicenseState;

public class HttpGatewayInterface implements GatewayInterface {
    private final HttpClient http = HttpClient.newHttpClient();
    private final String url;

    /** The gateway's HTTP address, "127.0.0.1:8088". */
    public HttpGatewayInterface(String address) {
        this.url = "http://" + address + "/system/rpc";
    }

    @Override
    public String invokeRpc(String moduleId, String interfaceName, String methodName, String argsJson) throws Exception {
        String query = "?module=" + encode(moduleId) + "&interface=" + encode(interfaceName) + "&method=" + encode(methodName);
        return send(HttpRequest.newBuilder(URI.create(url + query))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(argsJson, StandardCharsets.UTF_8)));
    }

    public LicenseState getLicenseState(String moduleId) throws Exception {
        return new Gson().fromJson(send(HttpRequest.newBuilder(URI.create(url + "?license=" + encode(moduleId)))), LicenseState.class);
    }

    /** The gateway's tag providers as a JSON array of folders, children nested under "tags". */
    public String browseTags() throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)));
    }

    private String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IllegalStateException(response.body());
        }
        return response.body();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
