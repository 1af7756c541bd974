/*
 * Deletes an agent record through the generic delete-record action and does related cleanup.
 * doDeleteRelatedRecords, given the delete's persistence session, clears the agent from any
 * license that references it and moves the agent's folder in the archive. It also schedules a
 * sysinfo request to the agent five seconds later, sent only if the gateway network still knows
 * that server. The confirmation panel text is built the same way as in the other agent actions.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.actions;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.intents.AgentSystemInfoRequest;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.web.licensing.LicenseRecord;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.actions.DeleteRecordAction;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

import simpleorm.dataset.SQuery;

public class DeleteAgentAction extends DeleteRecordAction<AgentRecord> {

    private static final LoggerEx logger = new LoggerEx (Logger.getLogger("EAM.web.DeleteAgentAction"));

    public DeleteAgentAction(String id, IConfigPage configPage, ConfigPanel parentPanel, AgentRecord record) {
        super(id, configPage, parentPanel, record);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected void doDeleteRelatedRecords(PersistenceSession session, AgentRecord record) {

        // Set any license that references this agent as "unassigned",
        // and move the agent's folder in the archive.
        ServerId serverId = record.getServerId();
        // Finds the license whose AgentId equals this record's id, through the same session as the
        // delete; null means no license references the agent.
        LicenseRecord license = (LicenseRecord) session.queryOne(new SQuery(LicenseRecord.META).eq(LicenseRecord.AgentId, record.getId()));
        if(license != null) {
            license.clearAgentId();
        }

        try{
            // A failure to move the archive folder is only logged, so the delete still goes ahead.
            EAMGatewayHook.getInstance().getControllerHook().getArchiveManager().moveDeletedAgent(serverId);
        }
        catch(IOException e){
            logger.error("Could not move agent folder in the archive",e);
        }

        // After a short delay, send the agent a system info request if it is still known.
        Runnable runLater = () ->{
            // The server is looked up when the task runs, not when it is scheduled; if it is no
            // longer known, nothing is sent.
            ServerInterface server = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager().getServerIfKnown(serverId);
            if(server != null){
                // Posts on the agent's "EAM" queue when it has one, and otherwise on the server
                // interface itself.
                MessageQueue queue = server.getQueue("EAM").orElse(server);
                EAMHelper.queuePost("AGENT_SYSINFO_REQ", AgentSystemInfoRequest.class, queue, null);
            }
        };

        // Runs once, five seconds after scheduling, on the gateway's execution manager, so the
        // delete itself does not wait for it.
        EAMGatewayHook.getInstance().getContext().getExecutionManager().executeOnce(runLater, 5, TimeUnit.SECONDS);
    }

    @Override
    public ConfigPanel createPanel(AgentRecord record) {
        String noun = getRecordTypeNoun(this);
        String name = StringEscapeUtils.escapeHtml4(record.getServerId().toDescriptiveString());
        // The fallback "Delete %s" receives both the noun and the name, so it renders as "Delete"
        // followed by the noun.
        String title = getString("eam.DeleteAgentAction.ConfirmTitle", null, "Delete %s");

        title = String.format(title, noun, name);
        String message = getString("eam.DeleteAgentAction.ConfirmMessage", null,
                                   "Are you sure?");

        message = String.format(message, noun, name);
        return new ConfirmationPanel(configPage, parentPanel, this, title, message);
    }
}
