/*
 * First step of the setup wizard. A required radio choice between "Agent" and "Controller" is
 * stored in installSelection of the shared SetupItem. next() reads that value back to branch:
 * "Controller" leads to AddControllerStep and anything else to AgentInstallModeStep, and both get
 * the same model.
 */
package com.garvozo.eam.gateway.module.setup;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.components.DescriptiveRadioChoice;
import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizardStep;
import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;

import java.util.Arrays;

import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class AgentOrControllerStep extends GatewayWizardStep
{
    private String agentDescr;
    private String controllerDescr;

    public AgentOrControllerStep(Model<SetupItem> model)
    {
        // A null previous step makes this the head of the wizard's step chain.
        super(null, BundleUtil.get().getString("eam.SetupWizard.agent.or.controller.step1"), model);

        agentDescr = BundleUtil.get().getString(getLocale(),"eam.SetupWizard.agent.or.controller.agentdesc");
        controllerDescr = BundleUtil.get().getString(getLocale(),"eam.SetupWizard.agent.or.controller.controllerdesc");

        // The Model.of("Agent") default is discarded by setModel below; the initial selection is
        // whatever installSelection already holds.
        DescriptiveRadioChoice choice = new DescriptiveRadioChoice("choice", Model.of("Agent"),
                Model.ofList(Arrays.asList("Agent", "Controller")), new SetupChoiceRenderer());
        choice.setNullValid(false);
        choice.setRequired(true);
        choice.setModel(new PropertyModel(model, "installSelection"));
        add(choice);
    }

    @Override
    public boolean isLastStep()
    {
        return false;
    }

    @Override
    public IDynamicWizardStep next()
    {
        Model<SetupItem> setupModel = (Model<SetupItem>) this.getDefaultModel();
        SetupItem userData = setupModel.getObject();

        // The literal is compared first, so a null selection does not throw and falls into the
        // agent branch.
        if ("Controller".equals(userData.getInstallSelection()))
        {
           return new AddControllerStep(this, setupModel);
        }
        else
        {
           return new AgentInstallModeStep(this, setupModel);
        }
    }

    private class SetupChoiceRenderer implements IDescriptiveChoiceRenderer<String>
    {
        @Override
        public String getDescriptionValue(String object)
        {
           // Anything other than "Controller" gets the agent description.
           String descr = "Controller".equals(object) ? controllerDescr : agentDescr;
           return descr;
        }

        @Override
        public String getDisplayValue(String object)
        {
            // The option label is the raw "Agent" or "Controller" string. Only the description
            // comes from the resource bundle.
            return object;
        }

        @Override
        public String getIdValue(String object, int index)
        {
            return object;
        }
    }
}
