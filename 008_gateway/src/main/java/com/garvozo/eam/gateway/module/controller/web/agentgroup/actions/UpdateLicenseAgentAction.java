/*
 * Lets a user schedule an immediate license update for one agent after confirming. createPanel
 * returns a ConfirmationPanel that is handed this action as its IConfirmedTask. execute creates
 * and saves a gateway task record, then a settings record that points at that task and names the
 * agent, and only then notifies record listeners. On confirm the panel switches the page to the
 * scheduled-tasks tab so the new task can be seen.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.actions;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.web.EAMTaskTabPage;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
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

public class UpdateLicenseAgentAction extends AbstractRecordInstanceAction<AgentRecord> implements IConfirmedTask {

    /**
     * The %s receives the agent's descriptive server id, and the finished title is HTML-escaped
     * before it becomes the task name.
     */
    private static final String UPDATE_LICENSE_TASK_TITLE = "Update Agent %s License";
    /**
     * Written into the task's Type column; it is not the task id.
     */
    private static final String UPDATE_LICENSE_EXTENSION_POINT = "eam_updateLicense";

    private static final String UPDATE_LICENSE_LINK_LABEL_KEY = "eam.UpdateLicenseAgentAction.Link";

    private static final String CONFIRMATION_PANEL_TITLE_KEY = "eam.UpdateLicenseAgentAction.ConfirmTitle";
    private static final String CONFIRMATION_PANEL_LABEL_KEY = "eam.UpdateLicenseAgentAction.ConfirmMessage";

    public UpdateLicenseAgentAction(String id, IConfigPage configPage, ConfigPanel parentPanel, AgentRecord record) {
        super(id, configPage, parentPanel, record);
    }

    @Override
    public Class<? extends Page> execute(Component owner) throws Exception {

        AgentRecord agentRecord = (AgentRecord) getModelObjectAsRecord();

        PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();

        //create a new immediate update license task
        String taskName =  StringEscapeUtils.escapeHtml4(String.format(UPDATE_LICENSE_TASK_TITLE, agentRecord.getServerId().toDescriptiveString()));
        // Every task created here has this same task id, so tasks for different agents are told
        // apart by record id and name.
        String taskId = "updateLicense";

        GatewayTaskRecord gwTask = (GatewayTaskRecord) pi.createNew(GatewayTaskRecord.META);
        gwTask.setName(taskName);
        gwTask.setMode(ScheduleMode.Immediate);
        gwTask.setOwnerId("eam");
        gwTask.setTaskId(taskId);
        gwTask.setString(GatewayTaskRecord.Type,UPDATE_LICENSE_EXTENSION_POINT);
        pi.save(gwTask);

        // This id goes into the settings record's ProfileId, which is the only link between the
        // settings record and this task.
        Long gwRecordId = gwTask.getId();

        // attach the agent to the update license task
        BasicEAMTaskSettingsRecord restartRecord = (BasicEAMTaskSettingsRecord) pi.createNew(BasicEAMTaskSettingsRecord.META);
        restartRecord.setLong(BasicEAMTaskSettingsRecord.ProfileId, gwRecordId);
        // A singleton list, so each task created here targets exactly one agent.
        restartRecord.setAgents(Collections.singletonList(agentRecord.getId()));
        pi.save(restartRecord);

        //  notify listeners that the task record was added.
        try {
            // Listeners are told only after both saves, so the task's settings record with its
            // agent list is already stored when they react.
            pi.notifyRecordAdded(gwTask);
        } catch (Exception e) {
            // A failed notification is only shown as an error; the two records saved above stay in
            // place.
            error("Could not create a new GatewayTask:" + e.getMessage());
        }

        return null;
    }

    @Override
    public ConfigPanel createPanel(AgentRecord record) {
        String noun = getRecordTypeNoun(this);
        String name = record.getServerId().toDescriptiveString();

        // The localized text is a format string given the noun and the agent name; String.format
        // ignores extra arguments, so the fallback with a noun of "Agent" gives "Approve Agent".
        String title = getString(CONFIRMATION_PANEL_TITLE_KEY, null, "Approve %s");
        title = String.format(title, noun, name);

        // The fallback has no format specifiers, so both arguments are ignored and it stays "Are
        // you sure?".
        String message = getString(CONFIRMATION_PANEL_LABEL_KEY, null, "Are you sure?");
        message = String.format(message, noun, name);

        return new ConfirmationPanel(configPage, parentPanel, this, title, message) {
            @Override
            public void onConfirm(ConfigPanel owner) {
                UpdateLicenseAgentAction.this.configPage.setConfigPanel(new EAMTaskTabPage(UpdateLicenseAgentAction.this.configPage, "scheduled"));
            }
        };
    }

    /**
     * Prefers a localized noun from the record meta's RECORD_NOUN_KEY user property, with the
     * table name as the localizer default, and falls back to the table name when no key is set.
     */
    private String getRecordTypeNoun(Component owner) {
        SRecordMeta<?> meta = getModelObjectAsRecord().getMeta();
        String nounKey = (String) meta.getUserProperty("RECORD_NOUN_KEY");
        if (nounKey != null) {
            return Application.get().getResourceSettings().getLocalizer().getString(nounKey, owner, meta.getTableName());
        }
        return meta.getTableName();
    }

    @Override
    public IModel getLabel() {
        // The link label is built from the agent record type's meta together with this action's
        // link key.
        return new RecordTypeNameModel(((AgentRecord) getModelObjectAsRecord()).getMeta(), UPDATE_LICENSE_LINK_LABEL_KEY);
    }

    @Override
    protected String getCssClass() {
        return null;
    }
}
