/*
 * Offers a per-agent restart link in the gateway config UI, and after the user confirms, it
 * schedules a one-off restart job rather than acting directly. execute first refuses to run unless
 * this gateway is the redundancy master. It then saves a GatewayTaskRecord in immediate mode and a
 * BasicEAMTaskSettingsRecord tied to it that lists the single target agent, and finally announces
 * the task record. Confirming in the panel also swaps the config page to the scheduled task tab.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.actions;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.web.EAMTaskTabPage;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.cluster.ClusterNotMasterException;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.ScheduleMode;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Collections;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SRecordMeta;

public class RestartAgentAction extends AbstractRecordInstanceAction<AgentRecord> implements IConfirmedTask {

    /**
     * Formatted with the agent's descriptive server id and then HTML-escaped to give the task's
     * display name.
     */
    private static final String RESTART_TASK_TITLE = "Restart Agent %s";
    /**
     * Written into the task record's Type column to mark it as a restart task.
     */
    private static final String RESTART_EXTENSION_POINT = "eam_restart";

    /**
     * Resource keys for the link label and the confirmation panel; the panel falls back to
     * built-in English text when a key has no entry.
     */
    private static final String RESTART_LINK_LABEL_KEY = "eam.RestartAgentAction.Link";
    private static final String CONFIRMATION_PANEL_TITLE_KEY = "eam.RestartAgentAction.ConfirmTitle";
    private static final String CONFIRMATION_PANEL_LABEL_KEY = "eam.RestartAgentAction.ConfirmMessage";

    public RestartAgentAction(String id, IConfigPage configPage, ConfigPanel parentPanel, AgentRecord record) {
        super(id, configPage, parentPanel, record);
    }

    @Override
    public Class<? extends Page> execute(Component owner) throws Exception {
        // Throws ClusterNotMasterException on a non-master gateway before anything is written, so
        // no task records are created there.
        checkClusterStatus(((IgnitionWebApp) Application.get()).getContext());
        AgentRecord agentRecord = (AgentRecord) getModelObjectAsRecord();
        PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();

        String taskName = StringEscapeUtils.escapeHtml4(String.format(RESTART_TASK_TITLE,
                agentRecord.getServerId().toDescriptiveString()));
        String taskId = "restart";

        // create an immediate GatewayTaskRecord
        GatewayTaskRecord gwTask = (GatewayTaskRecord) pi.createNew(GatewayTaskRecord.META);
        gwTask.setName(taskName);
        gwTask.setMode(ScheduleMode.Immediate);
        gwTask.setOwnerId("eam");
        gwTask.setTaskId(taskId);
        gwTask.setString(GatewayTaskRecord.Type, RESTART_EXTENSION_POINT);
        // Saved before the settings record because its generated id, read on the next line,
        // becomes the settings record's ProfileId and links the two.
        pi.save(gwTask);
        Long gwRecordId = gwTask.getId();

        BasicEAMTaskSettingsRecord restartRecord = (BasicEAMTaskSettingsRecord) pi.createNew(BasicEAMTaskSettingsRecord.META);
        restartRecord.setLong(BasicEAMTaskSettingsRecord.ProfileId, gwRecordId);
        // The agent list holds only this one agent's record id.
        restartRecord.setAgents(Collections.singletonList(agentRecord.getId()));
        pi.save(restartRecord);

        try {
            // The task is announced only after both records are saved. A failure here is shown as
            // a page error rather than thrown, and both saved records stay in place.
            pi.notifyRecordAdded(gwTask);
        } catch (Exception e) {
            error("Could not create a new GatewayTask:" + e.getMessage());
        }

        // No page class is returned; the switch to the scheduled task tab is done by the
        // confirmation panel's onConfirm.
        return null;
    }

    @Override
    public ConfigPanel createPanel(AgentRecord record) {
        String noun = getRecordTypeNoun(this);
        String name = StringEscapeUtils.escapeHtml4(record.getServerId().toDescriptiveString());
        // Title and message patterns get the record-type noun first and the escaped agent name
        // second, and a pattern may use either. For example, the fallback "Restart %s" becomes
        // "Restart" plus the noun, and the extra name argument is ignored.
        String title = getString(CONFIRMATION_PANEL_TITLE_KEY, null, "Restart %s");

        title = String.format(title, noun, name);  
        String message = getString(CONFIRMATION_PANEL_LABEL_KEY, null,
                                   "Are you sure?");

        message = String.format(message, noun, name);  
        return new ConfirmationPanel(configPage, parentPanel, this, title, message){
            @Override
            public void onConfirm(ConfigPanel owner){
                // Runs when the user confirms and replaces the current panel with the task tab
                // opened on "scheduled".
                RestartAgentAction.this.configPage.setConfigPanel(new EAMTaskTabPage(RestartAgentAction.this.configPage, "scheduled"));
            }
        };
    }

    /**
     * Uses the meta's RECORD_NOUN_KEY user property as a localizer key. It falls back to the table
     * name both when the property is absent and when the key has no entry, and owner only serves
     * as the localization context.
     */
    private String getRecordTypeNoun(Component owner) {
        SRecordMeta<?> meta = ((AgentRecord) getModelObjectAsRecord()).getMeta();
        String nounKey = (String) meta.getUserProperty("RECORD_NOUN_KEY");
        if (nounKey != null) {
            return Application.get().getResourceSettings().getLocalizer().getString(nounKey, owner, meta.getTableName());
        }
        return meta.getTableName();
    }

    public IModel getLabel() {
        // Link text resolved from the link label key against the record's meta.
        return new RecordTypeNameModel(getModelObjectAsRecord().getMeta(), RESTART_LINK_LABEL_KEY);
    }


    @Override
    protected String getCssClass() {
        // No extra CSS class is applied to the action link.
        return null;
    }

    /**
     * Check to see if this record can be modified and throw if not.
     *
     * @throws ClusterNotMasterException - master status not satisfied to edit records.
     */
    private void checkClusterStatus(GatewayContext context) throws ClusterNotMasterException{
        if(!context.getRedundancyManager().isMaster())
            throw new ClusterNotMasterException(BundleUtil.i18n("NonMasterEdit"));
    }
}
