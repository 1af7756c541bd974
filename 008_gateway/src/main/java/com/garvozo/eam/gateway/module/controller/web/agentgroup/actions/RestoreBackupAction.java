/*
 * Schedules a restore of a gateway backup onto one agent as an immediate task, after the user
 * confirms in a RestoreBackupPanel. execute copies the chosen backup file into a new EAM temp
 * folder and saves an immediate GatewayTaskRecord. It then saves a RestoreBackupSettingsRecord
 * that points at the task by id and carries the copy's path, the target agent, the restore options
 * and a manifest path beside the original backup. Finally it announces the task and switches the
 * page to the scheduled task tab.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.actions;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.tasks.impl.gatewayrestore.RestoreBackupSettingsRecord;
import com.garvozo.eam.gateway.tasks.web.EAMTaskTabPage;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.ScheduleMode;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.model.IModel;

public class RestoreBackupAction extends AbstractRecordInstanceAction<AgentRecord> implements IConfirmedTask {
    private static final String RESTORE_BACKUP_TASK_TITLE = "Restore Agent %s Backup";
    private static final String RESTORE_BACKUP_EXTENSION_POINT = "eam_restoreBackup";

    private static final String RESTORE_BACKUP_LINK_LABEL_KEY = "eam.RestoreBackupAction.Link";
    private static final String CONFIRMATION_PANEL_TITLE_KEY = "eam.RestoreBackupAction.ConfirmTitle";
    private static final String CONFIRMATION_PANEL_LABEL_KEY = "eam.RestoreBackupAction.ConfirmMessage";

    /**
     * Backup chosen by the user; the name of its parent folder is shown in the panel, and the
     * manifest path is built from that folder.
     */
    private File backupFile;
    private boolean restoreDisabled ;
    private boolean installModules = false;

    public RestoreBackupAction(String id, IConfigPage configPage, ConfigPanel parentPanel, AgentRecord record, File backupFile) {
        super(id, configPage, parentPanel, record);
        this.backupFile = backupFile;
    }

    @Override
    public Class<? extends Page> execute(Component owner) throws Exception {
        AgentRecord agentRecord = (AgentRecord) getModelObjectAsRecord();
        PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();

        // Copy the backup file into a new temp folder for the scheduled task to use
        File tempFolder = EAMHelper.newEAMTempFolder();
        // The copy keeps the original file name, and the copy's absolute path, not the original's,
        // is what goes into the settings record.
        File tempFile = new File(tempFolder.getPath() + File.separator + backupFile.getName());
        // If copying throws, the exception leaves execute before any record is saved.
        FileUtils.copyFile(backupFile, tempFile);

        String taskName = StringEscapeUtils.escapeHtml4(String.format(RESTORE_BACKUP_TASK_TITLE,
                agentRecord.getServerId().toDescriptiveString()));
        String taskId = "restoreBackup";

        // create an immediate GatewayTaskRecord
        GatewayTaskRecord gwTask = (GatewayTaskRecord) pi.createNew(GatewayTaskRecord.META);
        gwTask.setName(taskName);
        gwTask.setMode(ScheduleMode.Immediate);
        gwTask.setOwnerId("eam");
        gwTask.setTaskId(taskId);
        gwTask.setString(GatewayTaskRecord.Type, RESTORE_BACKUP_EXTENSION_POINT);
        // Saved first so that its generated id can be stored as the settings record's ProfileId.
        pi.save(gwTask);
        Long gwRecordId = gwTask.getId();

        RestoreBackupSettingsRecord restoreRecord = (RestoreBackupSettingsRecord) pi.createNew(RestoreBackupSettingsRecord.META);
        restoreRecord.setLong(RestoreBackupSettingsRecord.ProfileId, gwRecordId);
        restoreRecord.setAgents(Collections.singletonList(agentRecord.getId()));
        restoreRecord.setGwbkPath(tempFile.getAbsolutePath());
        restoreRecord.setRestoreDisabled(restoreDisabled);
        restoreRecord.setShouldInstallModules(installModules);
        // Built from the original backup's folder, not the temp copy; for example, a backup at
        // /b/x/gw.gwbk gives /b/x/manifest.xml.
        restoreRecord.setManifestPath(backupFile.getParent() + File.separator + "manifest.xml");
        pi.save(restoreRecord);

        try {
            pi.notifyRecordAdded(gwTask);
        } catch (Exception e) {
            // The exception message is HTML-escaped and reported through the session's feedback;
            // the records already saved are not removed.
            IgnitionSession.get().error("Could not create a new GatewayTask:" + StringEscapeUtils.escapeHtml4(e.getMessage()));
        }

        // The switch to the scheduled task tab happens whether or not announcing the task failed.
        configPage.setConfigPanel(new EAMTaskTabPage(configPage, "scheduled"));
        return null;
    }

    @Override
    public ConfigPanel createPanel(AgentRecord record) {
        // The panel only gets display text: the agent's descriptive name and the name of the
        // folder that holds the backup.
        RestoreBackupPanel panel = new RestoreBackupPanel(configPage, parentPanel, this, record.getServerId().toDescriptiveString(), backupFile.getParentFile().getName());
        return panel;
    }

    public IModel getLabel() {
        return new RecordTypeNameModel(getModelObjectAsRecord().getMeta(), RESTORE_BACKUP_LINK_LABEL_KEY);
    }

    @Override
    protected String getCssClass() {
        return null;
    }
}
