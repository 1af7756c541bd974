package com.garvozo.eam.gateway.tasks.web.remoteupgrade;

import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.List;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

/**
 * Controls the display of wizard steps based on the upgrade source selected in {@link UpgradeSourceStep}.
 */
public class UpgradeWizardCondition implements WizardModel.ICondition {
    private final IModel<?> dataModel;
    private final String expectedUpgradeSource;

    /**
     * @param dataModel wizard data model holding the task settings
     * @param expectedUpgradeSource if the user's selected upgrade source is this value, then this condition will evaluate to true.
     */
    public UpgradeWizardCondition(IModel<?> dataModel, String expectedUpgradeSource) {
        this.dataModel = dataModel;
        this.expectedUpgradeSource = expectedUpgradeSource;
    }

    @Override
    public boolean evaluate() {
        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        // Settings are read from index 1 of the data model list, matching UpgradeSourceStep.
        JSONKeyValueSettings settings = (JSONKeyValueSettings) items.get(1);

        String upgradeSource = (String) settings.get("upgradeZipTransferType");
        // A missing setting evaluates to false. expectedUpgradeSource must not be null.
        return expectedUpgradeSource.equals(upgradeSource);
    }
}
