/*
 * Shared state and grouping for upgrade-zip wizard steps. The constructor takes the second record
 * of the wizard model's list as the task settings. onConfigure calls refreshList, which reads the
 * target gateways from those settings. Only when that set differs from the last one seen does
 * refreshList rebuild groupsList by architecture. Subclasses bind their views to groupsList and
 * call hasFailedAgents to block submission.
 */
package com.garvozo.eam.gateway.tasks.web.remoteupgrade;

import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.AgentUpgradeInfo;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.ArchitectureGroup;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.model.IModel;

/**
 * Class that has common functionality for upgrade zip wizard steps such as
 * {@link AlternateUrlStep}
 */
public class BaseSelectUpgradeZip extends WizardStep {
    /**
     * It is cast to BasicEAMTaskSettingsRecord in refreshList, so the record must be both types.
     */
    protected final JSONKeyValueSettings settings;
    /**
     * It starts empty, so an empty gateway selection on the first configure leaves groupsList as
     * the subclass constructor filled it.
     */
    protected Set<ServerId> selectedServers = new HashSet<>();
    protected List<ArchitectureGroup> groupsList = new ArrayList<>();

    public BaseSelectUpgradeZip(String title, String summary, IModel<?> dataModel) {
        super(title, summary, dataModel);

        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        // The model list must hold at least two records, and index 1 is the settings record.
        settings = (JSONKeyValueSettings) items.get(1);
    }

    @Override
    protected void onConfigure() {
        super.onConfigure();
        refreshList();
    }

    protected void refreshList() {
        BasicEAMTaskSettingsRecord record = (BasicEAMTaskSettingsRecord) settings;
        Set<ServerId> newSelectedServers = record.getTargetGateways();

        // Comparing sets means an unchanged selection keeps the existing groups and any URLs
        // entered in them.
        if (!newSelectedServers.equals(selectedServers)) {
            // clear the 'agents' list in all of the ArchitectureGroups
            groupsList.forEach(architectureGroup -> architectureGroup.agents.clear());
            selectedServers = newSelectedServers;
            List<AgentUpgradeInfo> upgradeList = AgentUpgradeInfo.getArchitectures(selectedServers);

            Map<String, ArchitectureGroup> groupsMap = new HashMap<>();
            // Keying by architecture name lets a new agent join the existing group for its
            // architecture, which keeps that group's zipUrl.
            groupsList.forEach(ag -> groupsMap.put(ag.archType.name(), ag));

            upgradeList.forEach(agent -> {
                // The exact class check flags only AlternateUrlStep itself, not its subclasses.
                if (AlternateUrlStep.class.equals(this.getClass()) && (!agent.supportsAlternateZipUrls())) {
                    agent.setErrorReason(BundleUtil.i18n("eam.tasks.remoteUpgrade.alternateUrlNotSupportedError"));
                }

                groupsMap.computeIfAbsent(agent.arch, arch -> new ArchitectureGroup(arch, new ArrayList<>())).agents
                         .add(agent);
            });

            // refill groupsList in place instead of replacing the list itself
            groupsList.clear();
            // Groups with no agents left are dropped, along with their URL, e.g. when every agent
            // of one architecture is deselected. HashMap order is unspecified, so group order may
            // differ from one rebuild to the next.
            groupsMap.values().forEach(ag -> {
                if (!ag.agents.isEmpty()) {
                    groupsList.add(ag);
                }
            });
        }
    }

    /**
     * Returns true at the first group containing an agent with a non-blank error reason; an empty
     * groupsList gives false.
     */
    protected boolean hasFailedAgents() {
        boolean failedAgents = false;

        for (ArchitectureGroup group : groupsList) {
            failedAgents = group.agents
                                .stream()
                                .anyMatch(agent -> !StringUtils.isBlank(agent.getErrorReason()));
            if (failedAgents) {
                break;
            }
        }

        return failedAgents;
    }
}
