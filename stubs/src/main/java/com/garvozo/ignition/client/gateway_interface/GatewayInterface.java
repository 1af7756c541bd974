// Stand-in for the platform's client link to its gateway: one module RPC call, arguments and result
// as JSON. The host connects it to a running gateway. Not the platform's code.
package com.garvozo.ignition.client.gateway_interface;

public interface GatewayInterface {
    String invokeRpc(String moduleId, String interfaceName, String methodName, String argsJson) throws Exception;
}
