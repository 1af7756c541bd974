/*
 * Saves backups and agent files through a newly started archiver rooted in a temporary folder. It
 * checks where the files land and that names carrying parent-directory steps are refused. The
 * archive sits in a subfolder so that a save escaping into its parent can be detected.
 */
package com.garvozo.eam.gateway.module.controller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.eam.gateway.module.controller.ControllerSettings;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord.ArchiveLocation;
import com.garvozo.metro.api.ServerId;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiverTest {

    @TempDir
    Path dir;

    @Test
    void backupsAreFiledPerAgentAndRoleAndNoNameLeavesTheArchive() throws Exception {
        Archiver archiver = new Archiver();
        archiver.startup(null, new ControllerSettings().setArchiveLocationMode(ArchiveLocation.Manual)
            .setArchivePath(dir.resolve("archive").toString()).setLowDiskThresholdMB(0).setMaxRetainedBackupCount(0));
        ServerId backupNode = new ServerId("site1", ServerId.Role.Backup);

        File saved = new File(archiver.saveGwbk(backupNode, new ByteArrayInputStream(new byte[] {1, 2, 3}), "<manifest/>"));
        // The saved file sits two levels below a folder named from the server name and the role in
        // lower case, here site1_backup.
        assertEquals(dir.resolve("archive/site1_backup").toFile(), saved.getParentFile().getParentFile());
        assertEquals(saved, archiver.getAgentFiles(backupNode, Archiver.BACKUP_GWBK).get(0).getTheFile());
        // A server with the same name but another role finds none of these files, so backups are
        // kept apart by role.
        assertTrue(archiver.getAgentFiles(new ServerId("site1", ServerId.Role.Master), Archiver.BACKUP_GWBK).isEmpty());

        // Both a server name and a file name that climb out with ../ fail with IOException.
        assertThrows(IOException.class, () -> archiver.saveGwbk(new ServerId("../escaped", ServerId.Role.Unspecified),
            new ByteArrayInputStream(new byte[1]), "<manifest/>"));
        assertThrows(IOException.class, () -> archiver.saveAgentFile(new ByteArrayInputStream(new byte[1]), backupNode,
            Archiver.LICENSE_DIR, "../../../escaped.ipl", true));
        // Neither refused save left anything in the folder above the archive.
        assertFalse(Files.exists(dir.resolve("escaped")) || Files.exists(dir.resolve("escaped.ipl")));
    }
}
