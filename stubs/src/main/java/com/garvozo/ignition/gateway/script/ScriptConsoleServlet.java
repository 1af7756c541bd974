// Stand-in for the platform's gateway script console (not the platform's code): Jython with the script manager's modules bound, and the System tags' values.
package com.garvozo.ignition.gateway.script;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.gateway.tags.TagManager;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * POST a script as the body: it runs in a fresh interpreter where each module of the script manager is
 * bound by its dotted path (e.g. system.eam); the answer is what it printed, or the error.
 * GET ?tags=&lt;folder&gt;: "path = value (quality)" for each tag of the System provider under the folder.
 */
public class ScriptConsoleServlet extends HttpServlet {
    private final ScriptManager scripts;
    private final TagManager tags;

    public ScriptConsoleServlet(ScriptManager scripts, TagManager tags) {
        this.scripts = scripts;
        this.tags = tags;
    }

    public String run(String script) {
        Properties props = new Properties();
        props.setProperty("python.import.site", "false");
        props.setProperty("python.cachedir.skip", "true");
        PythonInterpreter.initialize(System.getProperties(), props, new String[0]);
        StringWriter out = new StringWriter();
        try (PythonInterpreter py = new PythonInterpreter()) {
            py.setOut(out);
            py.setErr(out);
            for (Map.Entry<String, Object> e : scripts.getScriptModules().entrySet()) {
                String[] names = e.getKey().split("\\.");
                PyObject parent = py.get(names[0]);
                if (parent == null) {
                    parent = new PyModule(names[0]);
                    py.set(names[0], parent);
                }
                for (int i = 1; i < names.length - 1; i++) {
                    PyObject child = parent.__findattr__(names[i]);
                    if (child == null) {
                        child = new PyModule(names[i]);
                        parent.__setattr__(names[i], child);
                    }
                    parent = child;
                }
                parent.__setattr__(names[names.length - 1], Py.java2py(e.getValue()));
            }
            py.exec(script);
        } catch (PyException e) {
            out.write(e.toString());
        }
        return out.toString();
    }

    public String readTags(String folder) {
        TagProvider provider = tags.getTagProvider(TagManager.SYSTEM_PROVIDER);
        StringBuilder sb = new StringBuilder();
        provider.getTagConfigsAsync(List.of(BasicTagPath.of(TagManager.SYSTEM_PROVIDER, folder)), true, false).join()
            .forEach(m -> list(provider, folder, m.getConfig(), sb));
        return sb.toString();
    }

    private static void list(TagProvider provider, String path, JsonObject cfg, StringBuilder sb) {
        if (!"Folder".equals(cfg.get("tagType").getAsString())) {
            BasicQualifiedValue v = provider.readValue(path);
            sb.append(path).append(" = ").append(v.getValue()).append(" (").append(v.getQuality()).append(")\n");
            return;
        }
        for (JsonElement child : cfg.has("tags") ? cfg.getAsJsonArray("tags") : new JsonArray()) {
            String name = child.getAsJsonObject().get("name").getAsString();
            list(provider, path.isEmpty() ? name : path + "/" + name, child.getAsJsonObject(), sb);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        answer(resp, run(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        answer(resp, readTags(req.getParameter("tags") == null ? "" : req.getParameter("tags")));
    }

    private static void answer(HttpServletResponse resp, String body) throws IOException {
        resp.setContentType("text/plain");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(body);
    }
}
