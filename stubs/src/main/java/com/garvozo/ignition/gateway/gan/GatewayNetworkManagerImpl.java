// Stand-in for the platform's gateway network implementation: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.ignition.gateway.gan.services.FileService;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.api.codecs.FileStreamAwareObject;
import com.garvozo.metro.api.ex.AccessDeniedException;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.impl.services.ServiceManagerImpl;

/**
 * Keeps this gateway's services and intents and its handles on the other gateways. Requests to
 * other gateways go through the transport the host sets; requests to this gateway itself are
 * answered in process. Received files are written below the file folder.
 */
public class GatewayNetworkManagerImpl extends GatewayAreaNetworkManagerImpl {
    private static final LoggerEx log = LoggerEx.newBuilder().build("GatewayNetwork");
    private static final String LONG_WAIT_QUEUE = "longWaitQueue";

    private volatile ServerId address;
    private final File fileFolder;
    private final LicenseManagerImpl licenseManager;
    private final MetroProtobufRegistry protobufRegistry = new MetroProtobufRegistry();
    private final ServiceManagerImpl serviceManager = new ServiceManagerImpl(this);
    private final Map<String, Intent<?, ?>> intents = new ConcurrentHashMap<>();
    private final Map<ServerId, Server> servers = new ConcurrentHashMap<>();
    private final List<RouteChangeListener> routeListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gateway-network");
        t.setDaemon(true);
        return t;
    });
    private volatile GatewayNetworkTransport transport;

    public GatewayNetworkManagerImpl(ServerId address, File fileFolder, LicenseManagerImpl licenseManager) {
        this.address = address;
        this.fileFolder = fileFolder;
        this.licenseManager = licenseManager;
        serviceManager.registerService(FileService.class, new FileService.Local(fileFolder));
    }

    /** The gateway's system name changed: the other gateways see this one under the new name from its next hello. */
    public void setServerName(String name) {
        address = new ServerId(name, address.getRole());
    }

    public void setTransport(GatewayNetworkTransport transport) {
        this.transport = transport;
    }

    /** The transport, which also holds the outgoing connection settings; null while there is none. */
    public GatewayNetworkTransport getChannelMgr() {
        return transport;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public ServerId getServerAddress() {
        return address;
    }

    @Override
    public ServiceManagerImpl getServiceManager() {
        return serviceManager;
    }

    @Override
    public MetroProtobufRegistry getProtobufFactory() {
        return protobufRegistry;
    }

    @Override
    public ServerInterface getServer(ServerId server) {
        return servers.computeIfAbsent(server, Server::new);
    }

    @Override
    public ServerInterface getServerIfKnown(ServerId server) {
        Server s = servers.get(server);
        return s == null || s.state == ServerState.Unknown ? null : s;
    }

    @Override
    public ServerState getServerState(ServerId server) {
        if (address.equals(server)) {
            return ServerState.Connected;
        }
        Server s = servers.get(server);
        return s == null ? ServerState.Unknown : s.state;
    }

    @Override
    public List<ServerStatus> getServerStatus() {
        List<ServerStatus> list = new ArrayList<>();
        servers.values().stream().filter(s -> s.state != ServerState.Unknown)
            .forEach(s -> list.add(new ServerStatus(s.id, s.state)));
        return list;
    }

    @Override
    public Optional<Date> getLastCommTime(ServerId server) {
        Server s = servers.get(server);
        return Optional.ofNullable(s == null || !s.state.connected() ? null : s.lastComm);
    }

    @Override
    public void addServerListener(ServerId server, ServerListener listener) {
        servers.computeIfAbsent(server, Server::new).listeners.add(listener);
    }

    @Override
    public void removeServerListener(ServerId server, ServerListener listener) {
        Server s = servers.get(server);
        if (s != null) {
            s.listeners.remove(listener);
        }
    }

    @Override
    public void addRouteChangeListener(RouteChangeListener listener) {
        routeListeners.add(listener);
    }

    @Override
    public void removeRouteChangeListener(RouteChangeListener listener) {
        routeListeners.remove(listener);
    }

    @Override
    public void registerIntent(Intent<?, ?> intent) {
        intents.put(intent.getName(), intent);
    }

    @Override
    public void unregisterIntent(String intentName) {
        intents.remove(intentName);
    }

    @Override
    public Optional<Intent> retrieveIntent(String intentName) {
        return Optional.ofNullable(intents.get(intentName));
    }

    /** Called by the transport when a server connects or drops. */
    public void serverStateChanged(ServerId server, ServerState state) {
        Server s = servers.computeIfAbsent(server, Server::new);
        ServerState old = s.state;
        s.state = state;
        if (state == ServerState.Connected && old != state) {
            s.lastComm = new Date();
        }
        if (old != state) {
            log.debugf("Server '%s' is now %s", server.toDescriptiveString(), state);
            s.listeners.forEach(l -> l.serverStateChanged(server, state));
            serviceManager.serverStateChanged(server);
            routeListeners.forEach(RouteChangeListener::routesChanged);
        }
    }

    /** Throws when the class is trial protected and the module's trial has expired on this gateway. */
    public void checkTrialPeriod(Class<?> type) {
        TrialPeriodProtected protection = type.getAnnotation(TrialPeriodProtected.class);
        if (protection != null && licenseManager.getLicenseState(protection.moduleId()).isTrialExpired()) {
            throw new AccessDeniedException("The trial period of module '" + protection.moduleId() + "' has expired");
        }
    }

    /** Sends a request to the server and completes with the serialized result of its reply. */
    public CompletableFuture<String> request(ServerId target, JsonObject request, File file, long startByte) {
        CompletableFuture<String> reply;
        if (address.equals(target)) {
            reply = CompletableFuture.supplyAsync(() -> {
                try (InputStream in = file == null ? null : new FileInputStream(file)) {
                    if (in != null) {
                        in.skipNBytes(startByte);
                    }
                    return handleRequest(address, request.toString(), in);
                } catch (Exception e) {
                    throw new CompletionException(new RemoteException(e.getMessage(), e));
                }
            }, executor);
        } else if (transport == null || target == null || !getServerState(target).connected()) {
            return CompletableFuture.failedFuture(new ServiceUnavailableException(
                "Server '" + (target == null ? "Unknown" : target.toDescriptiveString()) + "' is not connected"));
        } else {
            reply = transport.request(target, request.toString(), file, startByte);
        }
        CompletableFuture<String> result = new CompletableFuture<>();
        reply.whenComplete((text, error) -> {
            if (error != null) {
                Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                result.completeExceptionally(cause instanceof RuntimeException ? cause : new RemoteException(cause.getMessage(), cause));
                return;
            }
            servers.computeIfAbsent(target, Server::new).lastComm = new Date();
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            if (json.has("error")) {
                result.completeExceptionally(remoteError(json));
            } else {
                result.complete(json.get("result").getAsString());
            }
        });
        return result;
    }

    /**
     * Answers a request from the source server: runs the service call or intent it names, with the
     * request's file (if any) saved in a folder of its own below the file folder. The reply holds the
     * result or the error, and an exception the service call raised also goes whole, so the caller
     * gets its own type.
     */
    public String handleRequest(ServerId source, String request, InputStream file) {
        JsonObject reply = new JsonObject();
        SecurityContextThreadLocal.instance().set(new SecurityContext(source));
        File received = null;
        try {
            JsonObject json = JsonParser.parseString(request).getAsJsonObject();
            if (!address.equals(source)) {
                servers.computeIfAbsent(source, Server::new).lastComm = new Date();
            }
            received = file == null ? null : receiveFile(json, file);
            String kind = json.get("kind").getAsString();
            String result = switch (kind) {
                case "service" -> serviceManager.handle(json, received);
                case "services" -> serviceManager.describeServices().toString();
                case "intent" -> receiveIntent(source, json, received);
                default -> throw new IllegalArgumentException("Unknown request kind " + kind);
            };
            reply.addProperty("result", result);
        } catch (Throwable t) {
            Throwable raised = t instanceof InvocationTargetException ? t.getCause() : t;
            log.debug("Request from '" + source.toDescriptiveString() + "' failed", raised);
            reply.addProperty("error", raised.getClass().getSimpleName() + ": " + raised.getMessage());
            if (raised != t) {
                reply.addProperty("raised", serialized(raised));
            }
        } finally {
            SecurityContextThreadLocal.instance().remove();
            if (received != null) {
                received.getParentFile().delete(); // the transfer's folder, once the call has taken its file away
            }
        }
        return reply.toString();
    }

    /** The exception Java-serialized in Base64, or null if it can't be serialized. */
    private static String serialized(Throwable t) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(t);
        } catch (IOException e) {
            return null;
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The exception the service call raised on the other gateway, else a RemoteException with the reply's error. */
    private static Throwable remoteError(JsonObject reply) {
        if (reply.get("raised") instanceof JsonPrimitive raised) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(raised.getAsString())))) {
                return (Throwable) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                log.debug("The remote exception could not be read", e);
            }
        }
        return new RemoteException(reply.get("error").getAsString());
    }

    @SuppressWarnings("unchecked")
    private String receiveIntent(ServerId source, JsonObject request, File received) throws Exception {
        String name = request.get("intent").getAsString();
        Intent<Object, Object> intent = (Intent<Object, Object>) intents.get(name);
        if (intent == null) {
            throw new IllegalStateException("No intent named '" + name + "' is registered");
        }
        checkTrialPeriod(intent.getClass());
        Object data = protobufRegistry.getSerializer().decode(request.get("data").getAsString(), intentDataType(intent.getClass()));
        if (data instanceof FileStreamAwareObject streamed && received != null) {
            streamed.setFilePath(received.getAbsolutePath());
        }
        try {
            Object result = intent.receive(source, data);
            return result == null ? "null" : protobufRegistry.getSerializer().encode(result, result.getClass());
        } catch (Exception e) {
            intent.failed(source, e);
            throw e;
        }
    }

    private CompletableFuture<Object> deliver(ServerId target, String queue, Message message) {
        JsonObject request = new JsonObject();
        request.addProperty("kind", "intent");
        request.addProperty("intent", message.getIntentName());
        request.addProperty("queue", queue);
        Object data = message.getData();
        request.addProperty("data", protobufRegistry.getSerializer().encode(data, data == null ? Object.class : data.getClass()));
        File file = null;
        if (data instanceof FileStreamAwareObject streamed && streamed.getFilePath() != null) {
            file = new File(streamed.getFilePath());
            request.addProperty("fileName", file.getName());
        }
        CompletableFuture<Object> result = request(target, request, file, 0)
            .thenApply(json -> protobufRegistry.getSerializer().decode(json, Object.class));
        return settled(message.getTimeoutMs() > 0 ? result.orTimeout(message.getTimeoutMs(), TimeUnit.MILLISECONDS) : result);
    }

    /** A future that completes like the given one, but with the cause itself instead of a CompletionException. */
    public static <T> CompletableFuture<T> settled(CompletableFuture<T> future) {
        CompletableFuture<T> result = new CompletableFuture<>();
        future.whenComplete((value, error) -> {
            if (error == null) {
                result.complete(value);
            } else {
                result.completeExceptionally(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
            }
        });
        return result;
    }

    private File receiveFile(JsonObject request, InputStream in) throws Exception {
        File dir = new File(fileFolder, request.has("fileUuid") ? request.get("fileUuid").getAsString() : UUID.randomUUID().toString());
        long startByte = request.has("startByte") ? request.get("startByte").getAsLong() : 0L;
        dir.mkdirs();
        File target = new File(dir, new File(request.get("fileName").getAsString()).getName());
        try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
            out.setLength(Math.min(startByte, out.length()));
            out.seek(out.length());
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    private static Type intentDataType(Class<?> intentClass) {
        for (Class<?> c = intentClass; c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType p && p.getRawType() == Intent.class) {
                    Type data = p.getActualTypeArguments()[0];
                    return data instanceof Class || data instanceof ParameterizedType ? data : Object.class;
                }
            }
        }
        return Object.class;
    }

    private class Server implements ServerInterface {
        private final ServerId id;
        private final Set<String> queues = ConcurrentHashMap.newKeySet();
        private final List<ServerListener> listeners = new CopyOnWriteArrayList<>();
        private volatile ServerState state = ServerState.Unknown;
        private volatile Date lastComm;

        @Override
        public ServerState getState() {
            return state;
        }

        Server(ServerId id) {
            this.id = id;
            queues.add(LONG_WAIT_QUEUE);
        }

        @Override
        public void createQueue(Properties properties) {
            queues.add(properties.getProperty("name"));
        }

        @Override
        public Optional<MessageQueue> getQueue(String name) {
            return queues.contains(name) ? Optional.of(message -> GatewayNetworkManagerImpl.this.deliver(id, name, message)) : Optional.empty();
        }

        @Override
        public CompletableFuture<Object> deliver(Message message) {
            return GatewayNetworkManagerImpl.this.deliver(id, null, message);
        }
    }
}
