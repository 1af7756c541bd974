package com.garvozo.ignition.gateway.gan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.impl.services.annotations.FileStream;

class HttpGatewayNetworkTransportTest {
    public interface Greeter {
        String greet(String name);

        @FileStream(filePathField = 0)
        String read(String path) throws Exception;
    }

    private static final ServerId CONTROLLER = new ServerId("Controller", ServerId.Role.Unspecified);
    private static final ServerId AGENT = new ServerId("Agent", ServerId.Role.Unspecified);

    @TempDir
    Path dir;
    private final List<Server> servers = new CopyOnWriteArrayList<>();
    private final List<HttpGatewayNetworkTransport> transports = new CopyOnWriteArrayList<>();
    private GatewayNetworkManagerImpl controller;
    private GatewayNetworkManagerImpl agent;

    @BeforeEach
    void connect() throws Exception {
        controller = gateway(CONTROLLER, List.of());
        int port = ((ServerConnector) servers.get(0).getConnectors()[0]).getLocalPort();
        agent = gateway(AGENT, List.of(InetAddress.getLoopbackAddress().getHostAddress() + ":" + port));
        await(() -> controller.getServerState(AGENT).connected() && agent.getServerState(CONTROLLER).connected());
    }

    @AfterEach
    void stop() throws Exception {
        transports.forEach(HttpGatewayNetworkTransport::stop);
        for (Server server : servers) {
            server.stop();
        }
    }

    @Test
    void servicesIntentsAndFilesReachTheOtherGateway() throws Exception {
        controller.getServiceManager().registerService(Greeter.class, new Greeter() {
            public String greet(String name) {
                return "Hello " + name + " from Controller";
            }

            public String read(String path) throws Exception {
                return Files.readString(Path.of(path));
            }
        });
        agent.getServiceManager().registerService(Greeter.class, new Greeter() {
            public String greet(String name) {
                return "Hello " + name + " from Agent";
            }

            public String read(String path) {
                return path;
            }
        });
        Greeter remote = agent.getServiceManager().getService(CONTROLLER, Greeter.class).getChecked();
        assertEquals("Hello Agent from Controller", remote.greet("Agent"));
        assertEquals("Hello Controller from Agent",
            controller.getServiceManager().getService(AGENT, Greeter.class).getChecked().greet("Controller"));

        File file = dir.resolve("sent.txt").toFile();
        Files.writeString(file.toPath(), "file contents");
        assertEquals("file contents", remote.read(file.getAbsolutePath()));

        controller.registerIntent(new Intent<String, String>() {
            public String getName() {
                return "reverse";
            }

            public String receive(ServerId source, String data) {
                return source.getServerName() + ":" + new StringBuilder(data).reverse();
            }
        });
        Object reply = agent.getServer(CONTROLLER).call("reverse", "abc", (r, e) -> { }, 5000).get(10, TimeUnit.SECONDS);
        assertEquals("Agent:cba", reply);
    }

    @Test
    void aStoppedGatewayTurnsDisconnectedAndReconnects() throws Exception {
        List<ServerState> seen = new CopyOnWriteArrayList<>();
        controller.addServerListener(AGENT, (server, state) -> seen.add(state));
        ServerConnector connector = (ServerConnector) servers.get(1).getConnectors()[0];
        connector.setPort(connector.getLocalPort());
        transports.get(1).stop();
        servers.get(1).stop();
        await(() -> controller.getServerState(AGENT) == ServerState.Disconnected);
        assertEquals(List.of(ServerState.Disconnected), seen);
        servers.get(1).start();
        transports.get(1).start();
        await(() -> controller.getServerState(AGENT).connected());
        assertEquals(List.of(ServerState.Disconnected, ServerState.Connected), seen);
    }

    private GatewayNetworkManagerImpl gateway(ServerId id, List<String> peers) throws Exception {
        File data = dir.resolve(id.getServerName()).toFile();
        GatewayNetworkManagerImpl manager = new GatewayNetworkManagerImpl(id, new File(data, "files"),
            new LicenseManagerImpl(data, Duration.ofHours(2)));
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new GanServlet(manager)), "/system/gan/*");
        server.setHandler(context);
        server.start();
        servers.add(server);
        HttpGatewayNetworkTransport transport = new HttpGatewayNetworkTransport(manager, id.getServerName(),
            ((ServerConnector) server.getConnectors()[0]).getLocalPort(), peers);
        manager.setTransport(transport);
        transport.start();
        transports.add(transport);
        return manager;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
