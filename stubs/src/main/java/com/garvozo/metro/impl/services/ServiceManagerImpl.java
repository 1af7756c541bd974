// Stand-in for the platform's service manager of the gateway network: written from the module's calls; not the platform's code.
package com.garvozo.metro.impl.services;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.metro.api.PartialFileInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.ex.ServiceException;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;
import com.garvozo.metro.api.versioning.VersionedEntity;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.PartialFileStream;

/**
 * Local services are kept by interface name. A call on another gateway's service travels as a
 * request naming the interface, the method and its arguments, serialized with the network's
 * serializer; the reply carries the serialized result.
 */
public class ServiceManagerImpl implements ServiceManager {
    private record Registered(Class<?> serviceInterface, Object implementation) {
    }

    private final GatewayNetworkManagerImpl network;
    private final Map<String, Registered> services = new ConcurrentHashMap<>();
    private final Map<List<Object>, RemoteService<?>> handles = new ConcurrentHashMap<>();

    public ServiceManagerImpl(GatewayNetworkManagerImpl network) {
        this.network = network;
    }

    @Override
    public <T> void registerService(Class<T> serviceInterface, T implementation) {
        services.put(serviceInterface.getName(), new Registered(serviceInterface, implementation));
    }

    @Override
    public void unregisterService(Class<?> serviceInterface) {
        services.remove(serviceInterface.getName());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Service<T> getService(ServerId server, Class<T> serviceInterface) {
        return (Service<T>) handles.computeIfAbsent(Arrays.asList(server, serviceInterface),
            k -> new RemoteService<>(server, serviceInterface));
    }

    @Override
    public ServiceState getRemoteServiceState(ServerId server, Class<?> serviceInterface) {
        return checkServiceAvailability(server, serviceInterface);
    }

    @Override
    public ServiceState checkServiceAvailability(ServerId server, Class<?> serviceInterface) {
        if (server == null || !network.getServerState(server).connected()) {
            return ServiceState.ServerUnavailable;
        }
        try {
            return remoteServices(server).has(serviceInterface.getName()) ? ServiceState.Available : ServiceState.NotDefined;
        } catch (Exception e) {
            return ServiceState.ServerUnavailable;
        }
    }

    @Override
    public Future<?> invokeAsync(ServerId server, Class<?> serviceInterface, String methodName, Object[] args,
                                 BiConsumer<Object, Throwable> callback) {
        CompletableFuture<Object> future = invoke(server, serviceInterface, methodName, args, null);
        future.whenComplete(callback);
        return future;
    }

    /** Like invokeAsync, for a PartialFileStream method: the file goes from the given offset into the given folder. */
    public Future<?> invokePartialFileXferAsync(ServerId server, Class<?> serviceInterface, String methodName,
                                                Object[] args, PartialFileInfo fileInfo,
                                                BiConsumer<Object, Throwable> callback) {
        CompletableFuture<Object> future = invoke(server, serviceInterface, methodName, args, fileInfo);
        future.whenComplete(callback);
        return future;
    }

    private CompletableFuture<Object> invoke(ServerId server, Class<?> serviceInterface, String methodName,
                                             Object[] args, PartialFileInfo fileInfo) {
        try {
            Object[] values = args == null ? new Object[0] : args;
            Method method = findMethod(serviceInterface, methodName, values.length);
            ProtoRpcSerializer serializer = network.getProtobufFactory().getSerializer();
            JsonObject request = new JsonObject();
            request.addProperty("kind", "service");
            request.addProperty("service", serviceInterface.getName());
            request.addProperty("method", methodName);
            request.addProperty("argc", values.length);
            request.addProperty("args", serializer.encodeArgs(method, values));
            File file = null;
            long startByte = 0;
            FileStream stream = method.getAnnotation(FileStream.class);
            PartialFileStream partial = method.getAnnotation(PartialFileStream.class);
            if (stream != null || partial != null) {
                int field = stream != null ? stream.filePathField() : partial.filePathField();
                file = new File(fileInfo != null ? fileInfo.localFilePath : (String) values[field]);
                request.addProperty("fileField", field);
                request.addProperty("fileName", file.getName());
                if (partial != null) {
                    startByte = fileInfo != null ? fileInfo.startByte : 0L;
                    request.addProperty("fileUuid", fileInfo != null ? fileInfo.fileUuid : UUID.randomUUID().toString());
                    request.addProperty("startByte", startByte);
                }
            }
            return GatewayNetworkManagerImpl.settled(network.request(server, request, file, startByte)
                .thenApply(json -> isVoid(method) ? null : serializer.decode(json, method.getGenericReturnType())));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e instanceof RuntimeException ? e : new ServiceException(e.getMessage(), e));
        }
    }

    /**
     * Runs a call that arrived from another gateway and returns its serialized result. An exception
     * the call raises comes wrapped in an InvocationTargetException.
     */
    public String handle(JsonObject request, File receivedFile) throws Throwable {
        Registered service = services.get(request.get("service").getAsString());
        if (service == null) {
            throw new IllegalStateException("Service " + request.get("service").getAsString() + " is not registered");
        }
        network.checkTrialPeriod(service.serviceInterface());
        Method method = findMethod(service.serviceInterface(), request.get("method").getAsString(), request.get("argc").getAsInt());
        ProtoRpcSerializer serializer = network.getProtobufFactory().getSerializer();
        Object[] args = serializer.decodeArgs(method, request.get("args").getAsString());
        if (receivedFile != null) {
            args[request.get("fileField").getAsInt()] = receivedFile.getAbsolutePath();
        }
        Object result = method.invoke(service.implementation(), args);
        return result == null ? "null" : serializer.encode(result, method.getGenericReturnType());
    }

    /** The local services by interface name, with their declared versions. */
    public JsonObject describeServices() {
        JsonObject list = new JsonObject();
        services.forEach((name, s) -> {
            VersionedEntity version = s.serviceInterface().getAnnotation(VersionedEntity.class);
            list.addProperty(name, version == null ? 0 : version.version());
        });
        return list;
    }

    /** Tells the listeners of the server's service handles about its new state. */
    public void serverStateChanged(ServerId server) {
        handles.values().stream().filter(h -> server.equals(h.server) && !h.listeners.isEmpty())
            .forEach(h -> network.getExecutor().execute(() -> {
                ServiceState state = h.getState();
                h.listeners.forEach(l -> l.serviceStateChanged(state));
            }));
    }

    private JsonObject remoteServices(ServerId server) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("kind", "services");
        return JsonParser.parseString(network.request(server, request, null, 0).get(30, TimeUnit.SECONDS)).getAsJsonObject();
    }

    private static boolean isVoid(Method method) {
        return method.getReturnType() == void.class || method.getReturnType() == Void.class;
    }

    private static Method findMethod(Class<?> serviceInterface, String name, int argc) throws NoSuchMethodException {
        return Arrays.stream(serviceInterface.getMethods())
            .filter(m -> m.getName().equals(name) && m.getParameterCount() == argc)
            .findFirst()
            .orElseThrow(() -> new NoSuchMethodException(serviceInterface.getName() + "." + name + " with " + argc + " arguments"));
    }

    private class RemoteService<T> implements Service<T> {
        private final ServerId server;
        private final Class<T> serviceInterface;
        private final List<ServiceStateListener> listeners = new CopyOnWriteArrayList<>();
        private final T proxy;

        RemoteService(ServerId server, Class<T> serviceInterface) {
            this.server = server;
            this.serviceInterface = serviceInterface;
            this.proxy = serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                new Class<?>[] {serviceInterface}, (p, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? p == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(p)
                            : "Remote " + serviceInterface.getSimpleName() + " on " + server;
                    }
                    try {
                        return invoke(server, serviceInterface, method.getName(), args, null).get();
                    } catch (ExecutionException e) {
                        throw e.getCause();
                    }
                }));
        }

        @Override
        public T get() {
            return proxy;
        }

        @Override
        public ServiceState getState() {
            return checkServiceAvailability(server, serviceInterface);
        }

        @Override
        public int getRemoteVersion() {
            try {
                JsonObject list = remoteServices(server);
                return list.has(serviceInterface.getName()) ? list.get(serviceInterface.getName()).getAsInt() : 0;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public void addStateChangeListener(ServiceStateListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeStateChangeListener(ServiceStateListener listener) {
            listeners.remove(listener);
        }
    }
}
