/*
 * Sends the browser to an agent's own web address instead of opening a panel. createPanel reads
 * the address through AgentUrlModel, which asks the controller's agent model for the agent's
 * BrowserURL property. A non-null address is followed by throwing Wicket's RedirectToUrlException;
 * when there is none, no panel is returned.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.actions;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.flow.RedirectToUrlException;

public class VisitAgentAction extends AbstractRecordInstanceAction<AgentRecord> {

    public VisitAgentAction(String id, IConfigPage configPage, ConfigPanel parentPanel, AgentRecord agentRecord) {
        super(id, configPage, parentPanel, agentRecord);
    }

    protected ConfigPanel createPanel(AgentRecord record) {
        ServerId agentId = record.getServerId();
        AgentUrlModel urlModel = new AgentUrlModel(agentId);
        // getObject calls load once and keeps the value until the model is detached.
        String url = urlModel.getObject();
        if(url!=null) {
            // Throwing this exception is how Wicket ends the request with a redirect to the given
            // address.
            throw new RedirectToUrlException(url);
        }
        // Reached only when the agent has no BrowserURL, in which case no panel is returned.
        return null;
    }

    @Override
    public IModel getLabel() {
        return new LenientResourceModel("eam.AgentDetails.VisitAgent.Link");
    }

    @Override
    protected String getCssClass() {
        return null;
    }

    private class AgentUrlModel extends LoadableDetachableModel<String> {

        private ServerId serverId;

        public AgentUrlModel(ServerId serverId) {
            this.serverId = serverId;
        }

        @Override
        protected String load() {
            ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();
            Agent agent = hook.getAgentModel().getAgent(serverId, false);
            // The BrowserURL property is the address used for the redirect; it is null when the
            // agent has no such value.
            return agent.getProperty(AgentProperty.BrowserURL);
        }
    }
}
