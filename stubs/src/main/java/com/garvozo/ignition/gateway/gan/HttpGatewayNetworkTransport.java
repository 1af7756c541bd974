// Stand-in for the platform's gateway-network connections, carried over plain HTTP between stand-in gateways: not the platform's code.
package com.garvozo.ignition.gateway.gan;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.api.ex.ServiceUnavailableException;

/**
 * Every few seconds this gateway says hello (its server id and HTTP port) to each outgoing connection
 * and to each gateway that said hello to it; an answer means Connected, none means Disconnected.
 * Requests go as POST /system/gan/request to the address the target said hello from, or answered
 * from. Outgoing connections are the "host:port" peers, kept as resources of the gateway's
 * configuration when there is a gateway.
 */
public class HttpGatewayNetworkTransport implements GatewayNetworkTransport {
    public static final ResourceTypeMeta<WSConnectionSettingsResource> OUTGOING_CONNECTION =
        ResourceTypeMeta.newBuilder(WSConnectionSettingsResource.class)
            .resourceType(new ResourceType("ignition", "gateway-network-outgoing")).build();
    private static final LoggerEx log = LoggerEx.newBuilder().build("GatewayNetwork.Http");
    private static final long HEARTBEAT_MS = 2000;

    private final GatewayNetworkManagerImpl manager;
    private final String localServerName;
    private final int localHttpPort;
    private final List<String> peers;
    private final Map<ServerId, String> addresses = new ConcurrentHashMap<>();
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofMillis(HEARTBEAT_MS)).build();
    private NamedResourceHandler<WSConnectionSettingsResource> outgoingHandler;
    private ScheduledExecutorService heartbeat;

    public HttpGatewayNetworkTransport(GatewayNetworkManagerImpl manager, String localServerName, int localHttpPort,
                                       List<String> peers) {
        this.manager = manager;
        this.localServerName = localServerName;
        this.localHttpPort = localHttpPort;
        this.peers = peers;
    }

    public synchronized void start() {
        log.infof("Gateway network of '%s' on HTTP port %d, outgoing connections: %s", localServerName, localHttpPort, peers);
        if (IgnitionGateway.get() != null) {
            IgnitionGateway.get().getConfigurationManager().getResourceTypeMetaRegistry().register(OUTGOING_CONNECTION);
            outgoingHandler = NamedResourceHandler.newBuilder(OUTGOING_CONNECTION)
                .configurationManager(IgnitionGateway.get().getConfigurationManager()).build();
            for (String peer : peers) {
                String name = peer.replace(':', '_');
                int colon = peer.lastIndexOf(':');
                WSConnectionSettingsResource settings = new WSConnectionSettingsResource(peer.substring(0, colon),
                    Integer.valueOf(peer.substring(colon + 1)));
                try {
                    if (outgoingHandler.findResource(name).isEmpty()) {
                        outgoingHandler.create(name, settings);
                        outgoingHandler.modify(name, settings, null, b -> b.putAttribute("description", "Connection to " + peer));
                    }
                } catch (PushException e) {
                    log.warn("Could not keep the outgoing connection to " + peer, e);
                }
            }
        }
        heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gateway-network-heartbeat");
            t.setDaemon(true);
            return t;
        });
        heartbeat.scheduleWithFixedDelay(this::sayHello, 0, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
        addresses.keySet().forEach(id -> manager.serverStateChanged(id, ServerState.Disconnected));
        addresses.clear();
    }

    @Override
    public NamedResourceHandler<WSConnectionSettingsResource> getOutgoingConnectionsHandler() {
        return outgoingHandler;
    }

    /** The hello of another gateway, from the given address: it is connected now. Returns this gateway's hello. */
    public JsonObject helloReceived(ServerId server, String address) {
        addresses.put(server, address);
        manager.serverStateChanged(server, ServerState.Connected);
        return hello();
    }

    @Override
    public CompletableFuture<String> request(ServerId target, String request, File file, long startByte) {
        String address = addresses.get(target);
        if (address == null) {
            return CompletableFuture.failedFuture(new ServiceUnavailableException(
                "No address for server '" + target.toDescriptiveString() + "'"));
        }
        byte[] json = request.getBytes(StandardCharsets.UTF_8);
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://" + address + "/system/gan/request"))
            .header("X-Gan-Source", manager.getServerAddress().toEncodedString())
            .header("X-Gan-Request-Length", String.valueOf(json.length));
        if (file == null) {
            b.POST(HttpRequest.BodyPublishers.ofByteArray(json));
        } else {
            b.header("X-Gan-File", "true").POST(HttpRequest.BodyPublishers.ofInputStream(() -> {
                try {
                    InputStream in = new FileInputStream(file);
                    in.skipNBytes(startByte);
                    return new SequenceInputStream(new ByteArrayInputStream(json), in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }));
        }
        return client.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() != 200) {
                throw new RemoteException("HTTP " + response.statusCode() + " from " + address + ": " + response.body());
            }
            return response.body();
        });
    }

    private JsonObject hello() {
        JsonObject hello = new JsonObject();
        hello.addProperty("server", manager.getServerAddress().toEncodedString());
        hello.addProperty("port", localHttpPort);
        return hello;
    }

    private void sayHello() {
        Set<String> outgoing = new HashSet<>(peers);
        if (outgoingHandler != null) {
            outgoing.clear();
            outgoingHandler.getResources().stream().filter(DecodedResource::enabled)
                .forEach(r -> outgoing.add(r.config().host() + ":" + r.config().port()));
        }
        Set<String> targets = new HashSet<>(outgoing);
        targets.addAll(addresses.values());
        for (String address : targets) {
            try {
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("http://" + address + "/system/gan/hello"))
                    .timeout(Duration.ofMillis(HEARTBEAT_MS))
                    .POST(HttpRequest.BodyPublishers.ofString(hello().toString())).build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    throw new IOException("HTTP " + response.statusCode());
                }
                ServerId server = ServerId.fromString(JsonParser.parseString(response.body()).getAsJsonObject().get("server").getAsString());
                addresses.put(server, address);
                manager.serverStateChanged(server, ServerState.Connected);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                log.debugf("No answer from %s: %s", address, e);
                addresses.forEach((server, a) -> {
                    if (a.equals(address)) {
                        manager.serverStateChanged(server, ServerState.Disconnected);
                        if (!outgoing.contains(address)) {
                            addresses.remove(server);
                        }
                    }
                });
            }
        }
    }
}
