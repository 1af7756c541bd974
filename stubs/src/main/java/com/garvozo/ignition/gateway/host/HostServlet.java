// Stand-in for the platform's own web routes (not the platform's code): the module's data routes and mounted files, the generic config route and the gateway info; no permission checks (loopback only).
package com.garvozo.ignition.gateway.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ResourceCodec;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.Route;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * /data/&lt;alias&gt;/... the module's routes; /res/&lt;alias&gt;/... its mounted folder; /system/gwinfo;
 * /data/api/v1/resources/&lt;module&gt;/&lt;type&gt;[/&lt;name&gt;]: GET lists or reads, POST creates, PUT updates
 * (or creates a singleton; renames first when the body holds another name), DELETE removes a config
 * resource. Bodies: {"name", "enabled", "description", "config"}; a singleton has the name "". Writes go
 * through the configuration manager, whose listeners are the module's resource handlers.
 */
class HostServlet extends HttpServlet {
    private static final LoggerEx log = LoggerEx.newBuilder().build("StandInGateway.Http");
    private static final String RESOURCES = "/api/v1/resources/";
    private static final String COLLECTION = "core";

    private final StandInGateway gateway;

    HostServlet(StandInGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        gateway.getAuditManager().setAuditContext(new AuditContext("anonymous", req.getRemoteAddr()));
        try {
            switch (req.getServletPath()) {
                case "/system/gwinfo" -> text(resp, 200, "text/plain", "ContextStatus=" + (gateway.getHook() == null ? "STOPPED" : "RUNNING")
                    + ";Version=" + gateway.getVersion().toParseableString() + ";SystemName=" + gateway.getSystemPropertiesManager().getSystemName());
                case "/res" -> serveFile(path, resp);
                default -> {
                    if (path.startsWith(RESOURCES)) {
                        config(req, resp, path.substring(RESOURCES.length()).split("/", 3));
                    } else {
                        route(req, resp, path);
                    }
                }
            }
        } catch (BadRequest e) {
            text(resp, e.status, "text/plain", e.getMessage());
        } catch (Exception e) {
            log.error("Request " + req.getMethod() + " " + req.getRequestURI() + " failed", e);
            if (!resp.isCommitted()) {
                text(resp, 500, "text/plain", e.toString());
            }
        } finally {
            gateway.getAuditManager().setAuditContext(null);
        }
    }

    private void route(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        RouteGroup routes = gateway.getRoutes();
        String prefix = routes == null ? null : routes.getMountPath().substring("/data".length());
        if (prefix == null || !(path + "/").startsWith(prefix + "/")) {
            throw new BadRequest(404, "No module is mounted at " + path);
        }
        HttpMethod method;
        try {
            method = HttpMethod.valueOf(req.getMethod());
        } catch (IllegalArgumentException e) {
            throw new BadRequest(405, req.getMethod() + " is not served here");
        }
        Map<String, String> params = new HashMap<>();
        Route route = routes.find(method, path.substring(prefix.length()), params);
        if (route == null) {
            throw new BadRequest(404, "No route " + method + " " + path);
        }
        route.handle(gateway, req, resp, params);
    }

    private void serveFile(String path, HttpServletResponse resp) throws IOException, BadRequest {
        AbstractGatewayModuleHook hook = gateway.getHook();
        String[] parts = path.replaceFirst("^/", "").split("/", 2);
        if (hook == null || parts.length < 2 || parts[1].contains("..") || hook.getMountedResourceFolder().isEmpty()
            || !parts[0].equals(hook.getMountPathAlias().orElse(StandInGateway.MODULE_ID))) {
            throw new BadRequest(404, "Not found: " + path);
        }
        try (InputStream in = hook.getClass().getClassLoader().getResourceAsStream(hook.getMountedResourceFolder().get() + "/" + parts[1])) {
            if (in == null) {
                throw new BadRequest(404, "Not found: " + path);
            }
            String type = getServletContext().getMimeType(parts[1]);
            resp.setContentType(type == null ? "application/octet-stream" : type);
            in.transferTo(resp.getOutputStream());
        }
    }

    @SuppressWarnings("unchecked")
    private void config(HttpServletRequest req, HttpServletResponse resp, String[] parts) throws Exception {
        if (parts.length < 2) {
            throw new BadRequest(404, "Use " + RESOURCES + "<module>/<type>[/<name>]");
        }
        ResourceType type = new ResourceType(parts[0], parts[1]);
        ResourceTypeMeta<Object> meta = (ResourceTypeMeta<Object>) gateway.getConfigurationManager().getResourceTypeMetaRegistry()
            .get(type).orElseThrow(() -> new BadRequest(404, "Unknown resource type " + type));
        ConfigurationManager configs = gateway.getConfigurationManager();
        String name = parts.length > 2 ? parts[2] : meta.isSingleton() ? "" : null;
        JsonObject body = req.getMethod().equals("POST") || req.getMethod().equals("PUT") ? body(req) : new JsonObject();
        if (name == null && body.has("name") && !req.getMethod().equals("GET")) {
            name = body.get("name").getAsString();
        }
        if (name == null && !req.getMethod().equals("GET")) {
            throw new BadRequest(400, "The resource needs a name");
        }
        if (name != null) {
            checkName(meta, name);
        }
        ResourcePath path = name == null ? null : type.subPath(name);
        Resource existing = path == null ? null : configs.getResource(path).orElse(null);
        switch (req.getMethod()) {
            case "GET" -> {
                if (path == null) {
                    JsonArray list = new JsonArray();
                    configs.getResources(type).forEach(r -> list.add(describe(r)));
                    json(resp, 200, list);
                } else if (existing != null) {
                    json(resp, 200, describe(existing));
                } else if (meta.isSingleton() && meta.getDefaultConfig() != null) {
                    json(resp, 200, describe(write(meta, Resource.newBuilder().setResourceCollectionName(COLLECTION)
                        .setResourcePath(path).putAttribute("enabled", true), meta.getDefaultConfig())));
                } else {
                    throw new BadRequest(404, "No resource " + path);
                }
            }
            case "POST", "PUT" -> {
                boolean create = existing == null;
                if (req.getMethod().equals("POST") && !create) {
                    throw new BadRequest(409, "Resource " + path + " already exists");
                }
                if (create && req.getMethod().equals("PUT") && !meta.isSingleton()) {
                    throw new BadRequest(404, "No resource " + path);
                }
                if (!create && body.has("name") && !body.get("name").getAsString().equals(name)) {
                    checkName(meta, body.get("name").getAsString());
                    try {
                        configs.rename(path, body.get("name").getAsString());
                    } catch (PushException e) {
                        throw new BadRequest(409, e.getMessage());
                    }
                    path = type.subPath(body.get("name").getAsString());
                    existing = configs.getResource(path).orElseThrow();
                }
                ResourceBuilder b = create
                    ? Resource.newBuilder().setResourceCollectionName(COLLECTION).setResourcePath(path).putAttribute("enabled", true)
                    : existing.toBuilder();
                if (body.has("enabled")) {
                    b.putAttribute("enabled", body.get("enabled").getAsBoolean());
                }
                if (body.has("description")) {
                    b.putAttribute("description", body.get("description").getAsString());
                }
                Object config = body.has("config") ? decode(meta, path, body.get("config"))
                    : create ? meta.getDefaultConfig() : meta.getCodec().decode(existing);
                if (config == null) {
                    throw new BadRequest(400, "The resource needs a config");
                }
                Resource written = write(meta, b, config);
                try {
                    if (create) {
                        configs.create(written);
                    } else {
                        configs.modify(written);
                    }
                } catch (PushConflictException e) {
                    throw new BadRequest(409, e.getMessage());
                }
                json(resp, create ? 201 : 200, describe(written));
            }
            case "DELETE" -> {
                try {
                    configs.delete(path);
                } catch (PushException e) {
                    throw new BadRequest(404, e.getMessage());
                }
                resp.setStatus(204);
            }
            default -> throw new BadRequest(405, req.getMethod() + " is not served here");
        }
    }

    /** A named type's resource needs a folder inside the type's folder; a singleton's is the type's folder. */
    private static void checkName(ResourceTypeMeta<Object> meta, String name) throws BadRequest {
        Path type = Path.of("type");
        Path folder = type.resolve(name).normalize();
        if (!folder.startsWith(type) || folder.equals(type) && !meta.isSingleton()) {
            throw new BadRequest(400, "The resource needs a name inside its type's folder, not '%s'".formatted(name));
        }
    }

    private static Object decode(ResourceTypeMeta<Object> meta, ResourcePath path, JsonElement config) throws BadRequest {
        try {
            return meta.getCodec().decode(Resource.newBuilder().setResourceCollectionName(COLLECTION).setResourcePath(path)
                .putData(ResourceCodec.CONFIG_FILE, config.toString()).build());
        } catch (RuntimeException e) {
            throw new BadRequest(400, "Bad config: " + e.getMessage());
        }
    }

    private static Resource write(ResourceTypeMeta<Object> meta, ResourceBuilder b, Object config) throws BadRequest {
        ValidationErrors errors = meta.validate(config);
        if (!errors.isEmpty()) {
            throw new BadRequest(400, "Invalid config: " + errors);
        }
        meta.getCodec().encode(config, b);
        return b.build();
    }

    private static JsonObject describe(Resource r) {
        JsonObject out = new JsonObject();
        out.addProperty("name", r.getResourcePath().getName());
        out.add("enabled", r.getAttribute("enabled").orElse(new JsonPrimitive(true)));
        r.getAttribute("description").ifPresent(d -> out.add("description", d));
        byte[] config = r.getData(ResourceCodec.CONFIG_FILE);
        out.add("config", config == null ? JsonNull.INSTANCE : JsonParser.parseString(new String(config, StandardCharsets.UTF_8)));
        return out;
    }

    private static JsonObject body(HttpServletRequest req) throws IOException, BadRequest {
        String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new BadRequest(400, "The body is not a JSON object: " + e.getMessage());
        }
    }

    private static void json(HttpServletResponse resp, int status, JsonElement json) throws IOException {
        text(resp, status, "application/json", json.toString());
    }

    private static void text(HttpServletResponse resp, int status, String type, String text) throws IOException {
        resp.setStatus(status);
        resp.setContentType(type);
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(text);
    }

    private static final class BadRequest extends Exception {
        private final int status;

        BadRequest(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
