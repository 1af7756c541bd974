// Stand-in for the platform's group of a module's data routes: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.OpenApiOperationBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;

/** Records the mounted routes of one module, served under mountPath by the host's servlet. */
public class RouteGroup {
    private final GatewayContext context;
    private final String mountPath;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> openApiGroups = new LinkedHashMap<>();

    public RouteGroup(GatewayContext context, String mountPath) {
        this.context = context;
        this.mountPath = mountPath;
    }

    public GatewayContext getGatewayContext() {
        return context;
    }

    public String getMountPath() {
        return mountPath;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public RouteBuilder newRoute(String path) {
        return new RouteBuilder(path);
    }

    public void addOpenApiGroup(String name, String... tags) {
        openApiGroups.put(name, List.of(tags));
    }

    /** The matching route with the fewest path parameters; its parameters are put in pathParams. */
    public Route find(HttpMethod method, String path, Map<String, String> pathParams) {
        Route best = null;
        Map<String, String> bestParams = null;
        for (Route r : routes) {
            Map<String, String> params = r.match(method, path);
            if (params != null && (bestParams == null || params.size() < bestParams.size())) {
                best = r;
                bestParams = params;
            }
        }
        if (bestParams != null) {
            pathParams.putAll(bestParams);
        }
        return best;
    }

    /** The OpenAPI document of the mounted routes. */
    public JsonObject getOpenApi() {
        JsonObject paths = new JsonObject();
        for (Route r : routes) {
            String p = mountPath + r.path().replaceAll(":([^/]+)", "{$1}");
            JsonObject item = paths.has(p) ? paths.getAsJsonObject(p) : new JsonObject();
            item.add(r.method().name().toLowerCase(), r.openApi());
            paths.add(p, item);
        }
        JsonArray groups = new JsonArray();
        openApiGroups.forEach((name, tags) -> {
            JsonObject g = new JsonObject();
            g.addProperty("name", name);
            JsonArray t = new JsonArray();
            tags.forEach(t::add);
            g.add("tags", t);
            groups.add(g);
        });
        JsonObject info = new JsonObject();
        info.addProperty("title", mountPath);
        info.addProperty("version", "1");
        JsonObject doc = new JsonObject();
        doc.addProperty("openapi", "3.0.3");
        doc.add("info", info);
        doc.add("paths", paths);
        doc.add("x-tagGroups", groups);
        return doc;
    }

    public class RouteBuilder {
        private final String path;
        private HttpMethod method = HttpMethod.GET;
        private RouteHandler handler;
        private boolean itemList;
        private Gson itemSerializer;
        private JsonObject itemSchema;
        private List<String> searchFields = new ArrayList<>();
        private String mimeType;
        private boolean nocache;
        private ResponseRenderer renderer;
        private PermissionType permission;
        private WicketAccessControl accessControl;
        private JsonObject openApi = new JsonObject();

        private RouteBuilder(String path) {
            this.path = path;
        }

        public RouteBuilder handler(RouteHandler handler) {
            this.handler = handler;
            this.itemList = false;
            return this;
        }

        public RouteBuilder itemListHandler(RouteHandler handler) {
            this.handler = handler;
            this.itemList = true;
            return this;
        }

        public RouteBuilder itemSerializer(Gson gson) {
            this.itemSerializer = gson;
            return this;
        }

        public RouteBuilder itemSchema(JsonObject schema) {
            this.itemSchema = schema;
            return this;
        }

        public RouteBuilder searchFields(String... fields) {
            this.searchFields = List.of(fields);
            return this;
        }

        public RouteBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RouteBuilder type(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public RouteBuilder nocache() {
            this.nocache = true;
            return this;
        }

        public RouteBuilder renderer(ResponseRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public RouteBuilder requirePermission(PermissionType permission) {
            this.permission = permission;
            return this;
        }

        public RouteBuilder restrict(WicketAccessControl accessControl) {
            this.accessControl = accessControl;
            return this;
        }

        public RouteBuilder openApi(Consumer<OpenApiOperationBuilder> spec) {
            OpenApiOperationBuilder api = new OpenApiOperationBuilder();
            spec.accept(api);
            this.openApi = api.build();
            return this;
        }

        public void mount() {
            routes.add(new Route(path, method, handler, itemList, itemSerializer, itemSchema, searchFields, mimeType,
                nocache, renderer, permission, accessControl, openApi));
        }
    }
}
