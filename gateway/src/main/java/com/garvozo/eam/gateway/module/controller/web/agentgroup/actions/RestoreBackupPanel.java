/*
 * Asks the user to confirm restoring an agent backup and collects two restore options before it
 * runs. Both checkboxes are bound through PropertyModel to properties of the confirmed task, so
 * when the form is submitted Wicket writes the chosen options into that task before
 * onSubmitInternal calls its execute. Cancel returns to the parent panel without running the task.
 * The backup timestamp shown comes from parsing parentPath as an archive name.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.actions;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;

public class RestoreBackupPanel extends ConfigPanel {

    private IConfigPage configPage;
    private ConfigPanel parentPanel;

    private IConfirmedTask executeAction;

    private String backupLbl;

    /**
     * Archive names are eight date digits, an underscore, then six time digits, as read by
     * parentPath below.
     */
    private static final DateTimeFormatter ARCHIVE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    public RestoreBackupPanel(IConfigPage configPage,
                              ConfigPanel parentPanel,
                              IConfirmedTask executeAction,
                              String agentName,
                              String parentPath) {

        this.configPage = configPage;
        this.parentPanel = parentPanel;
        this.executeAction = executeAction;

        String title = BundleUtil.get().getString("eam.RestoreBackupPanel.Title");
        Label titleLbl = new Label("title", title);
        add(titleLbl);

        String confirmMsg = BundleUtil.get().getString("eam.RestoreBackupPanel.Confirm", agentName);
        Label confirmLbl = new Label("confirmMsg", confirmMsg);
        add(confirmLbl);

        Form form = new CsrfPreventingForm("form") {
            @Override
            public void onSubmitInternal() {
                try {
                    // Exceptions from the task are reported to the session instead of escaping the
                    // form submission.
                    executeAction.execute(parentPanel);
                } catch (Exception e) {
                    IgnitionSession.get().error(e);
                }
            }
        };
        add(form);

        // parentPath must match ARCHIVE_FORMAT exactly; any other text throws
        // DateTimeParseException and the panel is never built.
        LocalDateTime archiveDate = LocalDateTime.parse(parentPath, ARCHIVE_FORMAT);

        String backupLblText = BundleUtil.get().getString("eam.RestoreBackupPanel.Backup.Detail");
        // The detail text gets two arguments, the date part first and the time part second.
        Label backupLbl = new Label("backupLbl", String.format(backupLblText, archiveDate.toLocalDate(), archiveDate.toLocalTime()));
        form.add(backupLbl);

        // The task must expose a restoreDisabled property readable and writable by PropertyModel,
        // or binding fails at runtime.
        CheckBox restoreDisabledChk = new CheckBox("restoreDisabled", new PropertyModel(executeAction, "restoreDisabled"));
        form.add(restoreDisabledChk);

        CheckBox installModulesChk = new CheckBox("installModules", new PropertyModel(executeAction, "installModules"));
        form.add(installModulesChk);

        SubmitLink confirm = new SubmitLink("confirm");
        confirm.add(new AttributeModifier("value", new ResourceModel("words.confirm")));
        form.add(confirm);

        Link cancel = new Link("cancel") {
            @Override
            public void onClick() {
                // Returns to the panel this one was opened from, leaving the task unexecuted.
                configPage.setConfigPanel(parentPanel);
            }
        };
        form.add(cancel);
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Uses the parent's menu location so the menu stays where the user came from.
        return parentPanel.getMenuLocation();
    }
}
