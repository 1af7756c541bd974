/*
 * Builds the controller branch's wizard step. It shows a ControllerSettingsPanel bound to the
 * shared SetupItem model, and the wizard has no steps after it.
 */
package com.garvozo.eam.gateway.module.setup;

import com.garvozo.eam.gateway.module.controller.web.ControllerSettingsPanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizardStep;

import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.model.Model;

public class AddControllerStep extends GatewayWizardStep
{
    public AddControllerStep(DynamicWizardStep previousStep, Model<SetupItem> model)
    {
        super(previousStep, BundleUtil.get().getString("eam.SetupWizard.controller.step2"), model);

        // The panel gets the same model instance as the step, so its edits land in the SetupItem
        // that the earlier steps filled in.
        add(new ControllerSettingsPanel("controllerSettingsPanel", model));
    }

    @Override
    public boolean isLastStep()
    {
        // True makes this the final step, so next() has no step to return and gives null.
        return true;
    }

    @Override
    public IDynamicWizardStep next() {
        return null;
    }
}
