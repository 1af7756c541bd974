/*
 * Starts a gateway in this JVM with EAMGatewayHook on a free loopback port and fetches the
 * module's JavaScript bundle over HTTP. It then walks every category and page of the network
 * navigation model and checks two things about each mount: it points at that bundle, and it names
 * a function the bundle exports. It then checks that the rendered pages follow the install mode.
 * In NotInstalled mode the configure page mounts its component and the agents page shows a notice;
 * after the settings are switched to Controller, the agents page mounts and configure is turned
 * off.
 */
package com.garvozo.eam.gateway.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import com.garvozo.ignition.gateway.host.StandInGateway;
import com.garvozo.ignition.gateway.web.NavigationModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gateway's navigation page over the model the hook builds, and the module script it mounts. */
class NavigationPageTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path data;

    /**
     * Set by the test before the gateway starts, and read by send for every request.
     */
    private int port;

    /**
     * Sends to the chosen port on loopback; a null body is sent as no body, and the response body
     * is read as a string.
     */
    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pagesFollowTheInstallModeAndMountTheModuleScript() throws Exception {
        // Binding port 0 lets the operating system pick a free port, which is closed again here so
        // the gateway can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StandInGateway gateway = new StandInGateway("Gw", data.toFile(), port, List.of());
        gateway.start(EAMGatewayHook::new);
        try {
            String script = send("GET", "/res/eam/js/web-ui/eam.js", null).body();
            for (NavigationModel.Category c : gateway.getWebResourceManager().getNavigationModel().getNetwork().getCategories()) {
                for (NavigationModel.Page p : c.getPages()) {
                    // A page carries either one mount of its own or none, in which case each of
                    // its tabs carries one, so both shapes become one list.
                    List<NavigationModel.Mount> mounts = p.getMount() != null ? List.of(p.getMount())
                        : p.getTabs().stream().map(NavigationModel.Tab::getMount).toList();
                    for (NavigationModel.Mount m : mounts) {
                        assertEquals("/res/eam/js/web-ui/eam.js", m.module().jsPath());
                        // Matching "export function Name(" means a component exported in any other
                        // form would fail this check; the component name is the failure message.
                        assertTrue(script.contains("export function " + m.componentName() + "("), m.componentName());
                    }
                }
            }
            String configure = send("GET", "/web/network/eam/configure", null).body();
            assertTrue(configure.contains("data-js=\"/res/eam/js/web-ui/eam.js\" data-component=\"Configure\""), configure);
            assertTrue(send("GET", "/web/network/eam/agents", null).body().contains("Agents is not enabled on this gateway."));

            String settings = "/data/api/v1/resources/com.garvozo.eam/module-settings";
            // Reads the current settings and rewrites the NotInstalled text to Controller before
            // putting them back, so the rest of the settings are kept.
            send("PUT", settings, send("GET", settings, null).body().replace("NotInstalled", "Controller"));
            String agents = send("GET", "/web/network/eam/agents", null).body();
            assertTrue(agents.contains("data-component=\"Agents\""), agents);
            // In Controller mode the configure entry is still listed but rendered with the off
            // class, and the next request shows it no longer mounts a component.
            assertTrue(agents.contains("<li class=off>Configure"), agents);
            assertFalse(send("GET", "/web/network/eam/configure", null).body().contains("data-component"));
        } finally {
            // Stopping in finally releases the port and the hook even when an assertion fails.
            gateway.stop();
        }
    }
}
