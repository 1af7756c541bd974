/*
 * Runs the client's EAM bindings end to end without a gateway. A dynamic proxy stands in for
 * EAMScriptingFunctions and is wrapped in a GatewayRpcImplementation built with the shared
 * SERIALIZER. GatewayConnection's gateway interface is pointed at that wrapper, so client calls
 * travel through encoding and decoding before they reach the proxy. EAMClientModuleHook.startup
 * registers the binding types on a VisionClientInterface. The test then runs the status and
 * history bindings and checks two things: the argument arrays the proxy recorded, and the Dataset
 * columns built from the returned records. Finally it swaps in a gateway interface that always
 * throws and expects a BindingException with Error_IO quality.
 */
package com.garvozo.eam.binding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.garvozo.eam.EAMClientModuleHook;
import com.garvozo.eam.scripting.EAMScriptingFunctions;
import com.garvozo.eam.scripting.EAMScriptingFunctions.AgentHistoryInfo;
import com.garvozo.eam.scripting.EAMScriptingFunctions.AgentStatusInfo;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.vision.api.client.VisionClientInterface;
import com.garvozo.vision.api.client.binding.BindingException;
import com.garvozo.vision.api.client.binding.BindingType;

class BindingsRpcTest {

    @Test
    void bindingsReturnDatasetsThroughTheRpc() throws Exception {
        // Each argument array the proxy receives is appended in call order, so calls.get(0)
        // belongs to the status binding and calls.get(1) to the history binding.
        List<Object[]> calls = new ArrayList<>();
        // The proxy implements only EAMScriptingFunctions and answers just the two query methods.
        // Any other method throws UnsupportedOperationException, so a binding that made an
        // unexpected extra call would fail the test.
        Object gateway = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EAMScriptingFunctions.class}, (p, m, a) -> {
            calls.add(a);
            return switch (m.getName()) {
                // The record's fields line up one to one with the status columns asserted below.
                // The -1 sits in the LastCommunication position, and the test expects it to read
                // back as null.
                case "queryAgentStatus" -> List.of(new AgentStatusInfo("Site1", "Agent", "G1", -1, true, true, "Running", 1, "", "8.3.0"));
                // Fields map in order onto the history columns. The 1000 in the event_time
                // position is expected back as new Date(1000).
                case "queryAgentHistory" -> List.of(new AgentHistoryInfo(7, "Site1", "Agent", 1000, "Status", "Connect", "gan", "WARNING", 1, "up"));
                default -> throw new UnsupportedOperationException(m.getName());
            };
        });
        GatewayRpcImplementation rpc = GatewayRpcImplementation.of(EAMScriptingFunctions.SERIALIZER, gateway);
        // The lambda ignores the module id and interface and forwards only the method and
        // arguments to rpc. Any Throwable is rethrown as IllegalStateException carrying just its
        // message.
        GatewayConnection.setGatewayInterface((moduleId, iface, method, args) -> {
            try {
                return rpc.invoke(method, args);
            } catch (Throwable t) {
                throw new IllegalStateException(t.getMessage());
            }
        });
        VisionClientInterface vision = new VisionClientInterface();
        // The module lookup returns the Vision interface only for the "com.garvozo.vision" id and
        // null for every other id.
        new EAMClientModuleHook().startup(id -> "com.garvozo.vision".equals(id) ? vision : null, null);

        BindingType statusBinding = vision.getBindingType("EAMScriptingFunctions.agent.status");
        // "Site1,Site2" is expected to arrive at the proxy as List.of("Site1", "Site2"), and the
        // empty groupName as null, per the assertion that follows.
        Map<String, Object> values = new HashMap<>(Map.of("agentName", "Site1,Site2", "groupName", "", "connected", true));
        Dataset status = (Dataset) statusBinding.execute(null, null, values);
        // Expected argument order for the status query: group list, agent list, connected flag.
        assertArrayEquals(new Object[] {null, List.of("Site1", "Site2"), true}, calls.get(0));
        assertEquals(List.of("AgentName", "NodeRole", "AgentGroup", "LastCommunication", "IsConnected", "IsRunning",
            "RunningState", "RunningStateInt", "LicenseKey", "Version"), status.getColumnNames());
        assertEquals("Site1", status.getValueAt(0, "AgentName"));
        assertNull(status.getValueAt(0, "LastCommunication"));
        assertEquals("8.3.0", status.getValueAt(0, "Version"));

        Date start = new Date(0);
        Date end = new Date(5000);
        // Expected translation: the empty agentName becomes null, "G1" becomes a one-element list,
        // the dates pass through unchanged, limit stays 0, and eventLevel "WARNING" is the only
        // input left to account for the trailing 1.
        values = new HashMap<>(Map.of("startDate", start, "endDate", end, "agentName", "", "groupName", "G1", "eventLevel", "WARNING", "limit", 0));
        Dataset history = (Dataset) vision.getBindingType("EAMScriptingFunctions.agent.history").execute(null, null, values);
        assertArrayEquals(new Object[] {List.of("G1"), null, start, end, 0, 1}, calls.get(1));
        assertEquals(List.of("id", "agent_name", "agent_role", "event_time", "event_category", "event_type", "event_source",
            "event_level", "event_level_int", "message"), history.getColumnNames());
        assertEquals(7, history.getValueAt(0, "id"));
        assertEquals(new Date(1000), history.getValueAt(0, "event_time"));
        assertEquals("WARNING", history.getValueAt(0, "event_level"));

        // From here on every RPC fails, as if the call were made away from a controller.
        GatewayConnection.setGatewayInterface((moduleId, iface, method, args) -> {
            throw new IllegalStateException("Function can only be called on Controller!");
        });
        // The status binding is expected to turn the transport failure into a BindingException
        // rather than let the IllegalStateException escape.
        BindingException failure = assertThrows(BindingException.class, () -> statusBinding.execute(null, null, Map.of("agentName", "")));
        assertEquals(QualityCode.Error_IO, failure.getQuality());
    }
}
