/*
 * Groups agents that share one architecture, resolved from its string by ArchType.fromString at
 * construction, and holds the optional path of an upgrade zip for the group. getZipFilePath stays
 * empty until setZipFilePath stores a non-null path. The agents list is kept as the reference
 * passed in.
 */
package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.eam.upgrader.ArchType;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

public class ArchitectureGroup implements Serializable {
    public final ArchType archType;
    public final List<AgentUpgradeInfo> agents;
    private String zipFilePath;

    public ArchitectureGroup(String archTypeStr, List<AgentUpgradeInfo> agents) {
        this.archType = ArchType.fromString(archTypeStr);
        this.agents = agents;
    }

    public String humanArchtype() {
        return archType.getDescription();
    }

    public void setZipFilePath (String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public Optional<String> getZipFilePath() {
        return Optional.ofNullable(zipFilePath);
    }
}
