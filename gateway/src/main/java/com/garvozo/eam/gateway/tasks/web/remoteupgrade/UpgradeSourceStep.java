/*
 * Builds the wizard step that asks how the upgrade zip reaches the agents: "Send over Gateway
 * Network" or "Alternate URL". The radio choice is bound to uploadModeSelection. It is filled
 * before each render from the saved "upgradeZipTransferType" setting and written back to that
 * setting by applyState. UpgradeWizardCondition reads that setting to decide which later steps to
 * show.
 */
package com.garvozo.eam.gateway.tasks.web.remoteupgrade;

import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.DescriptiveRadioChoice;
import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class UpgradeSourceStep extends WizardStep {
    private final JSONKeyValueSettings settings;
    private final DescriptiveRadioChoice<String> choice;

    private String uploadModeSelection;

    private static final String UPLOAD_TO_CONTROLLER_TITLE =
            BundleUtil.i18n("eam.tasks.remoteUpgrade.upgradeZipSource.uploadToController.title");
    private static final String UPLOAD_TO_CONTROLLER_DESCR =
            BundleUtil.i18n("eam.tasks.remoteUpgrade.upgradeZipSource.uploadToController.descr");

    private static final String ALTERNATE_URL_TITLE =
            BundleUtil.i18n("eam.tasks.remoteUpgrade.upgradeZipSource.alternateUrl.title");
    private static final String ALTERNATE_URL_DESCR =
            BundleUtil.i18n("eam.tasks.remoteUpgrade.upgradeZipSource.alternateUrl.descr");

    /**
     * The gateway-network value maps to its own title and description, and any other value,
     * including "Alternate URL", gets the alternate-URL texts; the value itself serves as the id.
     */
    static private class SetupChoiceRenderer implements IDescriptiveChoiceRenderer<String> {
        @Override
        public String getDisplayValue(String choice) {
            return "Send over Gateway Network".equals(choice) ? UPLOAD_TO_CONTROLLER_TITLE : ALTERNATE_URL_TITLE;
        }

        @Override
        public String getDescriptionValue(String choice) {
            return "Send over Gateway Network".equals(choice) ? UPLOAD_TO_CONTROLLER_DESCR : ALTERNATE_URL_DESCR;
        }

        @Override
        public String getIdValue(String choice, int i) {
            return choice;
        }
    }

    public UpgradeSourceStep(IModel<?> dataModel) {
        super(new LenientResourceModel("eam.tasks.remoteUpgrade.upgradeZipSource.title"), null, dataModel);

        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        // Settings are the second record in the data model list, the same index
        // UpgradeWizardCondition reads.
        settings = (JSONKeyValueSettings) items.get(1);

        choice = new DescriptiveRadioChoice("choice",
            new PropertyModel(this,"uploadModeSelection"),
            Model.ofList(List.of(
                "Send over Gateway Network",
                "Alternate URL"
            )),
            new SetupChoiceRenderer()
        );

        // With no null option and the field required, a submit without a selection fails
        // validation.
        choice.setNullValid(false);
        choice.setRequired(true);
        add(choice);
    }

    @Override
    protected void onBeforeRender() {
        super.onBeforeRender();

        // The saved transfer type is reapplied on every render, falling back to the
        // gateway-network value when it is blank or missing.
        String selectedSrc = (String) settings.get("upgradeZipTransferType");
        if (!StringUtils.isBlank(selectedSrc)) {
            choice.setDefaultModelObject(selectedSrc);
        } else {
            choice.setDefaultModelObject("Send over Gateway Network");
        }
    }

    @Override
    public void applyState() {
        super.applyState();
        settings.set("upgradeZipTransferType", uploadModeSelection);
    }
}
