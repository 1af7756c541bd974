/*
 * Wizard step for the backup task that copies the force-backup flag from the settings record into
 * a field, binds a checkbox to that field by property name, and writes the field back to the
 * record in applyState.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewaybackup;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class GatewayBackupSettingsStep extends WizardStep {

    GatewayBackupSettingsRecord settings;
    private boolean forceBackup;

    public GatewayBackupSettingsStep(IModel dataModel) {
        super("", null, dataModel);

        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        // The settings record is taken as the second entry of the data model's list.
        settings = (GatewayBackupSettingsRecord) items.get(1);

        forceBackup = settings.isForceBackup();

        CheckBox forceBackupChk = new CheckBox("forceBackup", new PropertyModel(this, "forceBackup"));
        add(new Component[]{forceBackupChk});
    }


    @Override
    public void applyState() {
        settings.setForceBackup(forceBackup);
    }
}
