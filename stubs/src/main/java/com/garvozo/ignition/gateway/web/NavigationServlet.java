// Stand-in for the platform's gateway web page: shows the navigation model and mounts the chosen component; not the platform's code.
package com.garvozo.ignition.gateway.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.garvozo.ignition.gateway.model.GatewayContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** GET /web/&lt;mount path&gt;: the navigation of enabled and disabled pages, and the chosen page's component. */
public class NavigationServlet extends HttpServlet {
    private final GatewayContext context;

    public NavigationServlet(GatewayContext context) {
        this.context = context;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String chosen = req.getPathInfo() == null ? "/" : req.getPathInfo();
        String base = req.getContextPath() + req.getServletPath();
        NavigationModel.Mount mount = null;
        String note = "Choose a page.";
        StringBuilder nav = new StringBuilder();
        NavigationModel.Section section = context.getWebResourceManager().getNavigationModel().getNetwork();
        for (NavigationModel.Category c : section.getCategories()) {
            nav.append("<h3>").append(esc(c.getLabel())).append("</h3><ul>");
            for (NavigationModel.Page p : c.getPages()) {
                boolean enabled = p.isEnabled(context);
                nav.append("<li class=").append(enabled ? "on" : "off").append('>')
                    .append(link(base, p.getMount(), p.getTitle(), enabled, chosen));
                for (NavigationModel.Tab t : p.getTabs()) {
                    nav.append("<br>&nbsp; ").append(link(base, t.getMount(), t.getName(), enabled, chosen));
                }
                nav.append("</li>");
                for (NavigationModel.Mount m : mounts(p)) {
                    if (m.path().equals(chosen)) {
                        mount = enabled ? m : null;
                        note = enabled ? note : p.getTitle() + " is not enabled on this gateway.";
                    }
                }
            }
            nav.append("</ul>");
        }
        String name = context.getSystemPropertiesManager().getSystemName();
        String serverId = context.getGatewayNetworkManager().getServerAddress().toEncodedString();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=utf-8><title>")
            .append(esc(name)).append("</title><style>body{font:14px sans-serif;margin:0;display:flex}"
                + "nav{width:220px;min-height:100vh;padding:8px;background:#eef}nav ul{padding-left:14px}li{list-style:none;margin:3px 0}"
                + ".off{color:#999}.sel{font-weight:bold}main{flex:1;padding:8px 16px}"
                + "table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:2px 6px;text-align:left}"
                + "</style></head><body data-server=\"").append(esc(serverId)).append("\"><nav><b>")
            .append(esc(name)).append("</b><br><small>").append(esc(serverId)).append("</small>").append(nav)
            .append("</nav><main id=view");
        if (mount == null) {
            html.append("><p>").append(esc(note)).append("</p></main>");
        } else {
            html.append(" data-js=\"").append(esc(mount.module().jsPath())).append("\" data-component=\"")
                .append(esc(mount.componentName())).append("\"></main><script>const v = document.getElementById('view');"
                    + " import(v.dataset.js).then(m => m[v.dataset.component](v)).catch(e => v.textContent = e);</script>");
        }
        html.append("</body></html>");
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write(html.toString());
    }

    private static List<NavigationModel.Mount> mounts(NavigationModel.Page p) {
        List<NavigationModel.Mount> all = new ArrayList<>();
        if (p.getMount() != null) {
            all.add(p.getMount());
        }
        p.getTabs().stream().map(NavigationModel.Tab::getMount).filter(Objects::nonNull).forEach(all::add);
        return all;
    }

    private static String link(String base, NavigationModel.Mount m, String label, boolean enabled, String chosen) {
        if (m == null || !enabled) {
            return esc(label);
        }
        return "<a href=\"" + esc(base + m.path()) + "\"" + (m.path().equals(chosen) ? " class=sel" : "") + ">"
            + esc(label) + "</a>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
