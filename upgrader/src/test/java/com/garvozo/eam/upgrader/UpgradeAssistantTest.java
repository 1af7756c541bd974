package com.garvozo.eam.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upgrades a stand-in installation (stubs/install) at 8.1.0 while its stand-in gateway runs.
 */
class UpgradeAssistantTest {
    /**
     * The build must set standin.install.dir; when it is unset, Path.of(null) throws and the class
     * fails to load.
     */
    private static final Path STANDIN = Path.of(System.getProperty("standin.install.dir"));

    /**
     * JUnit gives each test its own folder, so install, upgrade.zip and run.log never carry over
     * between tests.
     */
    @TempDir
    Path tmp;
    private Path install;
    private int port;

    @BeforeEach
    void startStandInGateway() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        install = tmp.resolve("install");
        run("sh", STANDIN.resolve("make-install.sh").toString(), "install", install.toString(), "8.1.0", String.valueOf(port));
        run(install.resolve("ignition.sh").toString(), "start");
    }

    /**
     * Runs even when a test fails; because run asserts exit code 0, a stop that fails also fails
     * the test.
     */
    @AfterEach
    void stopStandInGateway() throws Exception {
        run(install.resolve("ignition.sh").toString(), "stop");
    }

    @Test
    void upgradesInstallation() throws Exception {
        // An empty zip option builds the default zip.
        upgrade("8.3.0-rc1", "");

        assertEquals("SUCCESS", Files.readString(install.resolve("data/upgrade-assistant-status.txt")));
        assertEquals("RUNNING", AssistantUtils.getGatewayState(port));
        // The top level must hold exactly these names, so any leftover backup or temporary folder
        // inside the installation fails the test.
        assertEquals(Set.of("data", "ignition.sh", "lib", "logs", "user-lib", "webserver"), names(install));
        assertTrue(Files.exists(install.resolve("lib/core/common/common-8.3.0-rc1.jar")));
        assertEquals("gateway.version=8.3.0-rc1", Files.readString(install.resolve("lib/install-info.txt")).trim());
        assertTrue(Files.readString(install.resolve("data/ignition.conf")).contains("conf.version=8.3.0-rc1"));
        // The 8.1.0 installation holds Reporting and Tag Historian modules (see the rollback
        // test), so this checks that Tag Historian is gone and Historian, SQL Historian and MSSQL
        // JDBC were added.
        assertEquals(Set.of("Historian-module.modl", "Reporting-module.modl", "SQL Historian-module.modl", "MSSQL JDBC-module.modl"),
                names(install.resolve("user-lib/modules")));
        // modules.json must refer to the installed module by its absolute path under this
        // installation.
        assertTrue(Files.readString(install.resolve("data/modules.json")).contains(install.resolve("user-lib/modules/Historian-module.modl").toString()));
        assertEquals(Set.of(), names(install.resolve("user-lib/jdbc")));
    }

    @Test
    void rollsBackWhenGatewayFaults() throws Exception {
        upgrade("8.4.0", "nowebapp");

        String result = Files.readString(install.resolve("data/upgrade-assistant-status.txt"));
        // The status text is passed as the message so a failed assertion shows it.
        assertTrue(result.startsWith("FAILURE: ") && result.contains("FAULTED_GATEWAY"), result);
        assertTrue(result.endsWith("Rollback to pre-upgrade state is complete."), result);
        assertEquals("RUNNING", AssistantUtils.getGatewayState(port));
        // Only the 8.1.0 jar remains, so no jar of the failed version is left behind.
        assertEquals(Set.of("common-8.1.0.jar"), names(install.resolve("lib/core/common")));
        assertEquals(Set.of("Reporting-module.modl", "Tag Historian-module.modl"), names(install.resolve("user-lib/modules")));
        assertTrue(Files.exists(install.resolve("webserver/webapps/main/WEB-INF/web.xml")));
    }

    private void upgrade(String version, String zipOption) throws Exception {
        Path zip = tmp.resolve("upgrade.zip");
        run("sh", STANDIN.resolve("make-install.sh").toString(), "zip", zip.toString(), version, zipOption);
        // Arguments are key=value strings, the same form the constructor checks in
        // UpgraderRulesTest.
        new UpgradeAssistant(new String[] {"baseDir=" + install, "httpPort=" + port, "upgradeZip=" + zip}).executeFullUpgrade();
    }

    private static Set<String> names(Path folder) {
        // A missing folder makes listFiles return null and the stream call throw, which fails the
        // test.
        return Arrays.stream(folder.toFile().listFiles()).map(File::getName).collect(Collectors.toSet());
    }

    private void run(String... command) throws Exception {
        // Every run overwrites run.log; it is read only to explain a nonzero exit code.
        File output = tmp.resolve("run.log").toFile();
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.to(output));
        // Lets the scripts use the same Java as the JVM running the tests.
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        // waitFor has no timeout, so a script that never ends blocks the test.
        int exitCode = builder.start().waitFor();
        assertEquals(0, exitCode, String.join(" ", command) + ": " + Files.readString(output.toPath()));
    }
}
