package com.garvozo.eam.gateway.module;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.garvozo.ignition.gateway.host.StandInGateway;

/** An agent gateway in a child JVM (the hook keeps one instance per JVM), joined to a controller on this machine. */
public final class AgentProcess {

    private AgentProcess() {
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the agent in workDir with its output in log; jvmArgs come before the class path. */
    public static Process start(String name, Path data, int httpPort, int controllerPort, File workDir, Path log,
                                String... jvmArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmArgs));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), StandInGateway.class.getName(),
            "--name=" + name, "--data=" + data, "--http=" + httpPort, "--connect=127.0.0.1:" + controllerPort));
        return new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    /** Stops it as a user would (its shutdown hook stops the gateway), then forcibly if it hangs. */
    public static void stop(Process agent) throws InterruptedException {
        if (agent != null) {
            agent.destroy();
            if (!agent.waitFor(10, TimeUnit.SECONDS)) {
                agent.destroyForcibly();
            }
        }
    }
}
