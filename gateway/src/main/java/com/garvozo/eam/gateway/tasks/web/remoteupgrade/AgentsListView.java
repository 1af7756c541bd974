/*
 * List view over one group's agents that shows each agent's descriptive server name and a status
 * line derived from its error reason. The list passed in is used directly as the model.
 */
package com.garvozo.eam.gateway.tasks.web.remoteupgrade;

import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.AgentUpgradeInfo;
import com.garvozo.metro.utils.StringUtils;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;

class AgentsListView extends ListView<AgentUpgradeInfo> {
    public AgentsListView(List<AgentUpgradeInfo> agents) {
        super("agents", agents);
    }

    @Override
    protected void populateItem(final ListItem<AgentUpgradeInfo> groupItem) {
        final AgentUpgradeInfo info = groupItem.getModelObject();
        final Label agentName = new Label("agentName", info.server.toDescriptiveString());
        groupItem.add(agentName);

        // A blank reason shows "Ready for upgrade"; otherwise a reason "X" shows "Cannot upgrade:
        // X".
        String status = "";
        if (StringUtils.isBlank(info.getErrorReason())) {
            status = "Ready for upgrade";
        } else {
            status = "Cannot upgrade: " + info.getErrorReason();
        }
        final Label errLbl = new Label("agentStatus", status);
        groupItem.add(errLbl);
    }
}
