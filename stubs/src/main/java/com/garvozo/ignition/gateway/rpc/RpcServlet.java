// Stand-in for the platform's designer/client link on the gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.rpc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * POST ?module=&amp;interface=&amp;method= with the encoded arguments as body: the module's RPC implementation runs
 * the call; the answer is the encoded result, or status 500 with the failure's message.
 * GET ?license=&lt;module id&gt;: the module's licence state. GET: every tag provider's tags, nested under "tags".
 */
public class RpcServlet extends HttpServlet {
    private static final LoggerEx log = LoggerEx.newBuilder().build("RpcServlet");
    private static final Gson GSON = new Gson();

    private final GatewayContext context;

    public RpcServlet(GatewayContext context) {
        this.context = context;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String moduleId = req.getParameter("module");
        String method = req.getParameter("method");
        GatewayModule module = moduleId == null ? null : context.getModuleManager().getModule(moduleId);
        Optional<GatewayRpcImplementation> rpc = module == null || module.getHook() == null
            ? Optional.empty() : module.getHook().getRpcImplementation();
        if (rpc.isEmpty()) {
            answer(resp, 404, "No RPC implementation for module " + moduleId);
            return;
        }
        String args = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            answer(resp, 200, rpc.get().invoke(method, args));
        } catch (Throwable t) {
            log.warn("RPC call " + moduleId + "." + method + " failed", t);
            answer(resp, 500, t.getMessage() != null ? t.getMessage() : t.toString());
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String moduleId = req.getParameter("license");
        if (moduleId != null) {
            answer(resp, 200, GSON.toJson(context.getLicenseState(moduleId)));
            return;
        }
        JsonArray providers = new JsonArray();
        for (TagProvider provider : context.getTagManager().getTagProviders()) {
            provider.getTagConfigsAsync(List.of(new BasicTagPath(provider.getName())), true, false).join()
                .forEach(model -> providers.add(model.getConfig()));
        }
        answer(resp, 200, providers.toString());
    }

    private static void answer(HttpServletResponse resp, int status, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType(status == 200 ? "application/json" : "text/plain");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(body);
    }
}
