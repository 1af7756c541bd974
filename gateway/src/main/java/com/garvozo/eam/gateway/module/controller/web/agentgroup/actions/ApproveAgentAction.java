/*
 * Marks a pending agent as approved from the gateway config UI after a confirmation panel. execute
 * refuses to run unless this gateway is the redundancy master. It sets the approved flag inside a
 * persistence session opened on the record's own data set, commits, and only then announces the
 * record update. The confirmation title and message come from resource patterns filled with the
 * record-type noun and the agent's escaped name.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.actions;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.cluster.ClusterNotMasterException;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SRecordMeta;

public class ApproveAgentAction extends AbstractRecordInstanceAction<AgentRecord> implements IConfirmedTask {

    private static final String APPROVE_LINK_LABEL_KEY = "eam.ApproveAgentAction.Link";
    private static final String CONFIRMATION_PANEL_TITLE_KEY = "eam.ApproveAgentAction.ConfirmTitle";
    private static final String CONFIRMATION_PANEL_LABEL_KEY = "eam.ApproveAgentAction.ConfirmMessage";

    public ApproveAgentAction(String id, IConfigPage configPage, ConfigPanel parentPanel, AgentRecord record) {
        super(id, configPage, parentPanel, record);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class<? extends Page> execute(Component owner) throws Exception {
        checkClusterStatus(((IgnitionWebApp) Application.get()).getContext());
        AgentRecord agentRecord = (AgentRecord) getModelObjectAsRecord();
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        // The session is bound to the record's own data set, so the commit below writes the flag
        // set on that record.
        PersistenceSession session = context.getPersistenceInterface().getSession(agentRecord.getDataSet());
        try {
            agentRecord.setApproved(true);
            // Commits and detaches the data set. On failure, the stack trace is printed and the
            // exception rethrown, and the finally block closes the session either way.
            session.commitAndDetachDataSet();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            session.close();
        }
        // Runs after the session is closed and after the try block, only when the commit
        // succeeded.
        context.getPersistenceInterface().notifyRecordUpdated(agentRecord);
        return null;
    }

    @Override
    public ConfigPanel createPanel(AgentRecord record) {
        String noun = getRecordTypeNoun(this);
        String name = StringEscapeUtils.escapeHtml4(record.getServerId().toDescriptiveString());
        // The fallback pattern uses only the first argument, so with a noun of Agent the title
        // reads "Approve Agent" and the name is dropped.
        String title = getString(CONFIRMATION_PANEL_TITLE_KEY, null, "Approve %s");

        title = String.format(title, noun, name);
        String message = getString(CONFIRMATION_PANEL_LABEL_KEY, null,
                "Are you sure?");

        message = String.format(message, noun, name);
        // No onConfirm override is added here, so unlike the restart action, confirming does not
        // switch to the task tab.
        return new ConfirmationPanel(configPage, parentPanel, this, title, message);
    }

    /**
     * Resolves the noun from the meta's RECORD_NOUN_KEY, with the table name as the fallback both
     * when the property is missing and when the localizer has no entry.
     */
    private String getRecordTypeNoun(Component owner) {
        SRecordMeta<?> meta = getModelObjectAsRecord().getMeta();
        String nounKey = (String) meta.getUserProperty("RECORD_NOUN_KEY");
        if (nounKey != null) {
            return Application.get().getResourceSettings().getLocalizer().getString(nounKey, owner, meta.getTableName());
        }
        return meta.getTableName();
    }

    public IModel getLabel() {
        return new RecordTypeNameModel(getModelObjectAsRecord().getMeta(), APPROVE_LINK_LABEL_KEY);
    }

    @Override
    protected String getCssClass() {
        return null;
    }

    /**
     * Check to see if this record can be modified and throw if not.
     *
     * @throws ClusterNotMasterException - master status not satisfied to edit records.
     */
    private void checkClusterStatus(GatewayContext context) throws ClusterNotMasterException {
        // Throwing here, before any change, leaves the record unapproved on a non-master gateway.
        if (!context.getRedundancyManager().isMaster()) {
            throw new ClusterNotMasterException(BundleUtil.i18n("NonMasterEdit"));
        }
    }
}
