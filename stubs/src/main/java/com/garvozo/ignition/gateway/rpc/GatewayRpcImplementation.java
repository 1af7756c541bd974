// Stand-in for the platform's gateway side of a module's RPC: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

/** Runs a call from a designer or client on the implementation, with arguments and result in the serializer's form. */
public class GatewayRpcImplementation {
    private final ProtoRpcSerializer serializer;
    private final Object implementation;

    private GatewayRpcImplementation(ProtoRpcSerializer serializer, Object implementation) {
        this.serializer = serializer;
        this.implementation = implementation;
    }

    public static GatewayRpcImplementation of(ProtoRpcSerializer serializer, Object implementation) {
        return new GatewayRpcImplementation(serializer, implementation);
    }

    /** Calls the named method with the encoded arguments (a JSON array) and returns the encoded result. */
    public String invoke(String methodName, String encodedArgs) throws Throwable {
        int argc = JsonParser.parseString(encodedArgs).getAsJsonArray().size();
        Method method = Arrays.stream(implementation.getClass().getMethods())
            .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == argc)
            .findFirst()
            .orElseThrow(() -> new NoSuchMethodException(methodName));
        try {
            Object result = method.invoke(implementation, serializer.decodeArgs(method, encodedArgs));
            return result == null ? "null" : serializer.encode(result, method.getGenericReturnType());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
