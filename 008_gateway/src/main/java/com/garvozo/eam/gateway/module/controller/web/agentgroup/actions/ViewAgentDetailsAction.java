/*
 * Opens an AgentDetailsPanel for the agent record in the same config page and under the same
 * parent panel, with a link label taken from the agent-details resource key.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.actions;

import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.details.AgentDetailsPanel;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.model.IModel;

public class ViewAgentDetailsAction extends AbstractRecordInstanceAction<AgentRecord> {

    public ViewAgentDetailsAction(String id, IConfigPage configPage, ConfigPanel parentPanel, AgentRecord record) {
        super(id, configPage, parentPanel, record);
    }

    /**
     * Only builds the panel for this record; fetching and showing the details is left to
     * AgentDetailsPanel.
     */
    protected ConfigPanel createPanel(AgentRecord record) {
        return new AgentDetailsPanel(configPage, parentPanel, record);
    }

    @Override
    public IModel getLabel() {
        return new LenientResourceModel("eam.AgentDetails.Link.Title");
    }

    @Override
    protected String getCssClass() {
        return null;
    }
}
