// Stand-in for the platform's client gateway connection: module RPC interfaces as proxies that
// carry each call through the module's serializer over the GatewayInterface. Not the platform's code.
package com.garvozo.ignition.client.gateway_interface;

import java.lang.reflect.Proxy;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

public class GatewayConnection {
    private static volatile GatewayInterface gatewayInterface;

    public static void setGatewayInterface(GatewayInterface gi) {
        gatewayInterface = gi;
    }

    public static GatewayInterface getGatewayInterface() {
        return gatewayInterface;
    }

    public static <R> R getRpcInterface(ProtoRpcSerializer serializer, String moduleId, Class<R> rpcInterface) {
        Object proxy = Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[] {rpcInterface}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> rpcInterface.getName() + "@" + moduleId;
                };
            }
            GatewayInterface gi = gatewayInterface;
            if (gi == null) {
                throw new IllegalStateException("Not connected to a gateway");
            }
            String result = gi.invokeRpc(moduleId, rpcInterface.getName(), method.getName(), serializer.encodeArgs(method, args));
            return serializer.decode(result, method.getGenericReturnType());
        });
        return rpcInterface.cast(proxy);
    }
}
