/*
 * Starts a controller gateway on a free port in a temporary data folder and makes P1 an approved
 * agent. It then fills P1's archive folder with four dated backups and runs the archiver's purge
 * once, with a limit of three backups and thirty days. The count and age limits apply together, so
 * only the two recent backups remain. The gateway is stopped in a finally block, so a failed
 * assertion does not leave it running.
 */
package com.garvozo.eam.gateway.module.controller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord.PurgeTimeUnit;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.ignition.gateway.host.StandInGateway;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The controller's scheduled purge of archived agent backups, by count and by age. */
class ArchivePurgeTest {

    @TempDir
    Path data;

    @Test
    void backupsBeyondTheCountOrOlderThanTheAgeAreDeleted() throws Exception {
        // The install file selects the controller role, so the hook started below comes up as a
        // controller with an agent model and an archiver.
        Files.writeString(data.resolve("eam-install.properties"), "setup.installSelection=Controller\n");
        int port;
        // Port 0 lets the OS choose a free port, and the socket is closed before the gateway binds
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StandInGateway gateway = new StandInGateway("Ctrl", data.toFile(), port, List.of());
        gateway.start(EAMGatewayHook::new);
        try {
            ServerId agent = ServerId.fromString("P1");
            AgentModel model = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
            // Fetching with the flag set and then approving makes P1 an approved agent in the
            // model when the purge runs; the folder name matches the server id.
            model.getAgent(agent, true);
            model.approveAgent(agent);
            File agentFolder = new File(Archiver.getInstance().getArchivePath(), "P1");
            LocalDateTime now = LocalDateTime.now();
            // Backups are made at 0, 5, 40 and 200 days ago. The 30-day limit removes 40 and 200,
            // and the count of three alone would keep 0, 5 and 40, so together the limits leave 0
            // and 5.
            for (int daysAgo : new int[] {0, 5, 40, 200}) {
                Path folder = Files.createDirectories(agentFolder.toPath()
                    .resolve(now.minusDays(daysAgo).format(DateTimeFormatter.ofPattern(Archiver.FILEDATE_STR))));
                Files.writeString(folder.resolve(Archiver.BACKUP_GWBK), "gwbk");
                Files.writeString(folder.resolve(Archiver.MANIFEST), "<manifest/>");
            }

            Archiver.getInstance().getRunnableForJUnit(3, 30, PurgeTimeUnit.Days).run();

            // The expected names are in ascending date order and are compared with the sorted
            // folder names, so the test needs the date pattern to sort chronologically as text.
            assertEquals(List.of(now.minusDays(5), now).stream()
                    .map(d -> d.format(DateTimeFormatter.ofPattern(Archiver.FILEDATE_STR))).toList(),
                Files.list(agentFolder.toPath()).map(p -> p.getFileName().toString()).sorted().toList());
        } finally {
            gateway.stop();
        }
    }
}
