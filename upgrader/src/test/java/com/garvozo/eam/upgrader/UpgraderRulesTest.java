/*
 * Unit tests of single upgrader rules: zip entry names that leave the base folder are refused,
 * module.xml gives a trimmed id, runExternalProcess returns for a process with long output, and
 * the UpgradeAssistant constructor refuses arguments lacking baseDir.
 */
package com.garvozo.eam.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class UpgraderRulesTest {

    @Test
    void escapingZipEntryIsRefused() {
        // The folder need not exist, since resolvePath only normalises and compares paths.
        Path base = Path.of("/tmp/upgradeassist_1");
        assertEquals(base.resolve("lib/core/common/common.jar"), SecurePathUtils.resolvePath(base, "lib/core/common/common.jar"));
        // The first two normalise to /tmp/evil.sh, outside the base; the third is absolute, and
        // resolving an absolute path returns it unchanged.
        for (String name : List.of("../evil.sh", "lib/../../evil.sh", "/etc/cron.d/evil")) {
            assertThrows(IllegalArgumentException.class, () -> SecurePathUtils.resolvePath(base, name));
        }
    }

    @Test
    void moduleXmlGivesModuleId() throws Exception {
        String xml = "<modules><module><id> com.garvozo.historian </id><version>8.3.0</version></module></modules>";
        ModuleXmlParser.AssistantModuleInfo info = ModuleXmlParser.parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), LoggerFactory.getLogger("test"));
        assertEquals("com.garvozo.historian", info.moduleId);
    }

    @Test
    void externalProcessWithLongOutputEnds() {
        // The command writes 100000 bytes and ends; the test fails if the call has not returned
        // within 60 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> AssistantUtils.runExternalProcess(
            List.of("sh", "-c", "yes | head -c 100000"), new File("."), AssistantUtils.ExternalProcessType.StopGateway));
    }

    @Test
    void missingBaseDirIsRefused() {
        // Only httpPort is given, and the message must start with MISSING_PROPERTY.
        UpgradeException e = assertThrows(UpgradeException.class, () -> new UpgradeAssistant(new String[] {"httpPort=8088"}));
        assertTrue(e.getMessage().startsWith("MISSING_PROPERTY"));
    }
}
