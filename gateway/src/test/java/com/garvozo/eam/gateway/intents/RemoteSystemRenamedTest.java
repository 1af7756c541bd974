/*
 * Starts one agent gateway in this JVM and feeds RemoteSystemRenamed a rename sent by a system
 * that is not its controller. It then checks that the stored controller name is still Ctrl1.
 */
package com.garvozo.eam.gateway.intents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.gateway.host.StandInGateway;
import com.garvozo.metro.api.ServerId;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rename announced to an agent by a system that is not its controller. */
class RemoteSystemRenamedTest {

    @TempDir
    Path data;

    @Test
    void anotherSystemsRenameLeavesTheController() throws Exception {
        // Written before start, so the gateway comes up as an agent whose controller is Ctrl1.
        Files.writeString(data.resolve("eam-install.properties"), "setup.installSelection=Agent\nagent.controllerServerName=Ctrl1\n");
        int port;
        // Port 0 lets the OS choose a free port, and the socket is closed so the gateway can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StandInGateway agent = new StandInGateway("Agent1", data.toFile(), port, List.of());
        try {
            agent.start(EAMGatewayHook::new);
            new RemoteSystemRenamed(EAMGatewayHook.getInstance().getInstallTypeHook())
                .receive(ServerId.fromString("Other"), "oldSystemName=Other,newSystemName=Other2");

            assertEquals("Ctrl1", EAMGatewayHook.getInstance().getAgentSettings().orElseThrow().getControllerServerId());
        } finally {
            // Stops the gateway even when an assertion fails.
            agent.stop();
        }
    }
}
