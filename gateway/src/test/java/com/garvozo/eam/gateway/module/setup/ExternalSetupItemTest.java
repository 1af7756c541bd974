/*
 * Loads install-properties text into a Properties object and builds an ExternalSetupItem from it.
 * It checks how many lines the item accepts and the settings objects it produces for the agent
 * role and the controller role. Both tests convert with Optional.empty(), so the expected values
 * come only from the text and the settings' own defaults.
 */
package com.garvozo.eam.gateway.module.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.eam.gateway.module.agent.AgentSettings;
import com.garvozo.eam.gateway.module.controller.ControllerSettings;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord.ArchiveLocation;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord.PurgeTimeUnit;

import java.io.StringReader;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** data/eam-install.properties as the hook's initFromProperties reads it (no EAM_* variables set in the test JVM). */
class ExternalSetupItemTest {

    /**
     * The text block's lines become key=value entries, just as in the install file on disk.
     */
    private static ExternalSetupItem read(String file) throws Exception {
        Properties props = new Properties();
        props.load(new StringReader(file));
        return new ExternalSetupItem(props);
    }

    @Test
    void agentFileSetsAgentSettingsByCaseInsensitiveSetterNames() throws Exception {
        ExternalSetupItem item = read("""
            setup.installSelection=Agent
            agent.controllerServerName=Ctrl1
            agent.SENDSTATSINTERVAL=15
            agent.forwardLeasedLicense=true
            agent.noSuchSetting=1
            agent.remoteUpgradeHttpReadSeconds=soon
            comment.ignored=x
            """);

        // Four lines count: installSelection and the three agent keys whose names match a setter
        // when case is ignored. The unknown key, the unparsable value soon and the comment key do
        // not count.
        assertEquals(4, item.getValidPropsCount());
        assertEquals("Agent", item.getInstallSelection());
        AgentSettings settings = item.getAgentSetup().toAgentSettings(Optional.empty());
        // The file does not set the 10 or the 60, because its only other agent value could not be
        // parsed.
        assertEquals(new AgentSettings("Ctrl1", 15, 10, 60, true), settings);
    }

    @Test
    void controllerFileCarriesEveryAcceptedValueIntoControllerSettings() throws Exception {
        ExternalSetupItem item = read("""
            setup.installSelection=Controller
            controller.datasource=History
            controller.archiveLocation=Manual
            controller.archivePath=/var/eam
            controller.lowDiskThresholdMB=2048
            controller.maxRetainedBackupCount=3
            controller.maxRetainedBackupAge=30
            controller.maxRetainedBackupTimeUnit=Weeks
            """);

        // All eight lines count, installSelection included.
        assertEquals(8, item.getValidPropsCount());
        assertEquals("Controller", item.getInstallSelection());
        ControllerSettings settings = item.getControllerSetup().toControllerSettings(Optional.empty());
        // agent_events is not in the file, so it comes from the settings' own values.
        assertEquals(new ControllerSettings("agent_events", ArchiveLocation.Manual, "/var/eam", 2048, "History", 3, 30,
            PurgeTimeUnit.Weeks), settings);
    }
}
