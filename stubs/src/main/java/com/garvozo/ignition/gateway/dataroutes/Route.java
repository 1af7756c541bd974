// Stand-in for the platform's mounted data route: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.model.GatewayContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * One mounted route. Path segments starting with ':' are path parameters. An item-list route
 * renders {"items":[...],"metadata":{"total":n,"matching":m}}, filtered by the "query" request
 * parameter over its search fields.
 */
public record Route(String path, HttpMethod method, RouteHandler handler, boolean itemList, Gson itemSerializer,
                    JsonObject itemSchema, List<String> searchFields, String mimeType, boolean nocache,
                    ResponseRenderer renderer, PermissionType permission, WicketAccessControl accessControl,
                    JsonObject openApi) {

    private static final Gson GSON = new Gson();

    /** The path parameters when method and path match, else null. */
    public Map<String, String> match(HttpMethod requestMethod, String requestPath) {
        if (requestMethod != method) {
            return null;
        }
        String[] pattern = segments(path);
        String[] parts = segments(requestPath);
        if (pattern.length != parts.length) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith(":")) {
                params.put(pattern[i].substring(1), parts[i]);
            } else if (!pattern[i].equals(parts[i])) {
                return null;
            }
        }
        return params;
    }

    private static String[] segments(String p) {
        String trimmed = p.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
    }

    /** Calls the handler and renders its result; a null result means the handler answered itself. */
    public void handle(GatewayContext context, HttpServletRequest request, HttpServletResponse response,
                       Map<String, String> pathParams) throws Exception {
        if (nocache) {
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        }
        if (mimeType != null) {
            response.setContentType(mimeType);
        }
        Object result = handler.handle(new RequestContext(context, request, pathParams), response);
        if (result == null || response.isCommitted()) {
            return;
        }
        String body;
        if (itemList) {
            body = renderItems((Collection<?>) result, request.getParameter("query"));
        } else if (renderer != null) {
            body = renderer.render(result);
        } else if (result instanceof String s) {
            body = s;
        } else {
            body = GSON.toJson(result);
        }
        if (mimeType == null) {
            response.setContentType("application/json");
        }
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body);
    }

    private String renderItems(Collection<?> items, String query) {
        Gson gson = itemSerializer != null ? itemSerializer : GSON;
        JsonArray matching = new JsonArray();
        for (Object item : items) {
            JsonElement json = gson.toJsonTree(item);
            if (query == null || query.isBlank() || searchFields.isEmpty() || matches(json, query.toLowerCase())) {
                matching.add(json);
            }
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("total", items.size());
        metadata.addProperty("matching", matching.size());
        JsonObject out = new JsonObject();
        out.add("items", matching);
        out.add("metadata", metadata);
        return gson.toJson(out);
    }

    private boolean matches(JsonElement item, String query) {
        if (!item.isJsonObject()) {
            return item.toString().toLowerCase().contains(query);
        }
        for (String field : searchFields) {
            JsonElement v = item.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull()
                && (v.isJsonPrimitive() ? v.getAsString() : v.toString()).toLowerCase().contains(query)) {
                return true;
            }
        }
        return false;
    }
}
