// Stand-in for the platform's receiving end of the gateway network, served at /system/gan/*: not the platform's code.
package com.garvozo.ignition.gateway.gan;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.metro.api.ServerId;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * POST /hello: another gateway's hello ({"server", "port"}); the answer is this gateway's hello.
 * POST /request: a request of the gateway named by X-Gan-Source; the body is the request's JSON
 * (X-Gan-Request-Length bytes), then the bytes of its file when X-Gan-File is set.
 */
public class GanServlet extends HttpServlet {
    private final GatewayNetworkManagerImpl manager;

    public GanServlet(GatewayNetworkManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!(manager.getChannelMgr() instanceof HttpGatewayNetworkTransport transport)) {
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The gateway network is not running");
            return;
        }
        String reply;
        if ("/hello".equals(req.getPathInfo())) {
            JsonObject hello = JsonParser.parseReader(req.getReader()).getAsJsonObject();
            String host = req.getRemoteAddr().contains(":") ? "[" + req.getRemoteAddr() + "]" : req.getRemoteAddr();
            reply = transport.helloReceived(ServerId.fromString(hello.get("server").getAsString()),
                host + ":" + hello.get("port").getAsInt()).toString();
        } else if ("/request".equals(req.getPathInfo())) {
            InputStream in = req.getInputStream();
            String request = new String(in.readNBytes(req.getIntHeader("X-Gan-Request-Length")), StandardCharsets.UTF_8);
            reply = manager.handleRequest(ServerId.fromString(req.getHeader("X-Gan-Source")), request,
                req.getHeader("X-Gan-File") != null ? in : null);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(reply);
    }
}
