/*
 * Supplies EAM rows for the gateway status overview. The systems section reports this gateway's
 * role, checking controller settings first and then agent settings. For a controller it also adds
 * a count of running tasks owned by "eam". The connections section shows connected and total agent
 * counts when a controller hook exists, or the controller status reported by an agent hook, and is
 * otherwise empty.
 */
package com.garvozo.eam.gateway.module.controller.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.eam.gateway.module.agent.AgentHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.TaskState;
import com.garvozo.ignition.gateway.tasks.TaskStatus;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.ConnectionsEntry;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.InfoLine;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.SystemsEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class EAMOverviewContributor implements OverviewContributor {

    @Override
    public Iterable<SystemsEntry> getSystemsEntries(GatewayContext context) {
        // Sized for the controller case, which adds the running-tasks entry before the role entry;
        // the other cases add only the role.
        List<SystemsEntry> entries = new ArrayList<>(2);

        SystemsEntry role;
        // Controller settings win when both controller and agent settings are present.
        if (EAMGatewayHook.getInstance().getControllerSettings().isPresent()) {
            role = new SystemsEntry(
                BundleUtil.get().getString("eam.status.overview.role.title"),
                new InfoLine(BundleUtil.get().getString("eam.status.overview.role.controller"), false),
                "/web/status/con.agents");

            // Counts the task statuses whose task type owner id is "eam" and whose state is
            // Running; with three such tasks, 3 is passed as the detail string's argument.
            List<TaskStatus> taskList = context.getTaskManager().getTaskStatus().stream()
                .filter(v -> v.getTaskType().ownerId().equals("eam"))
                .filter(v -> v.getState().equals(TaskState.Running))
                .collect(Collectors.toList());

            SystemsEntry runningTasks = new SystemsEntry(
                BundleUtil.get().getString("eam.status.overview.contributor.title"),
                new InfoLine(BundleUtil.get().getString("eam.status.overview.contributor.detail", taskList.size()), false),
                "/web/status/sys.tasks");

            entries.add(runningTasks);
        } else if(EAMGatewayHook.getInstance().getAgentSettings().isPresent()) {
            role = new SystemsEntry(
                BundleUtil.get().getString("eam.status.overview.role.title"),
                new InfoLine(BundleUtil.get().getString("eam.status.overview.role.agent"), false), null);
        } else {
            role = new SystemsEntry(
                BundleUtil.get().getString("eam.status.overview.role.title"),
                new InfoLine(BundleUtil.get().getString("eam.status.overview.role.unknown"), false), null);
        }
        entries.add(role);

        return entries;
    }

    @Override
    public Iterable<ConnectionsEntry> getConnectionsEntries(GatewayContext context) {
        ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();

        // Edge editions use the icon under the edge image folder; the path is shared by both
        // connection entries below.
        String iconPath = (PlatformEdition.isEdge()) ? "/res/eam/img/edge/c_eam-agents.png" : "/res/eam/img/c_eam-agents.png";

        if(hook != null) {
            int runningAgentCount = hook.getAgentModel().getConnectedAgentCount();
            int totalAgentCount = hook.getAgentModel().getAgentCount();

            // For example, 2 connected agents out of 5 known gives the line "*2 / 5* agents".
            ConnectionsEntry eam = new ConnectionsEntry(
                "EAM Agents",
                "/web/status/con.agents",
                iconPath).addLine(String.format("*%d / %d* agents", runningAgentCount, totalAgentCount), false);
            return Collections.singletonList(eam);
        } else {
            InstallTypeHook installTypeHook = EAMGatewayHook.getInstance().getInstallTypeHook();
            // Only an AgentHook gets a controller entry; its text and error flag come straight
            // from the agent's controller status.
            if(installTypeHook != null && installTypeHook instanceof AgentHook) {
                AgentHook agentHook = (AgentHook)installTypeHook;

                AgentHook.SimpleControllerStatus controller = agentHook.getControllerStatus();

                ConnectionsEntry eam = new ConnectionsEntry(
                    "EAM Controller",
                    "/web/config/eam.agent-settings",
                    iconPath)
                    .addLine(controller.controllerStatus, controller.isErrorCondition);

                return Collections.singletonList(eam);
            }

            // Neither a controller hook nor an agent hook is active, so no connection entry is
            // contributed.
            return Collections.emptyList();
        }
    }
}
