/*
 * Second step of the agent branch. A required radio choice between "NewAgentMode" and
 * "AgentRecoveryMode" is stored in agentSetup.agentInstallMode of the shared SetupItem, and next()
 * always leads to AgentSettingsStep with the same model. The inner renderer maps each mode string
 * to a localized title and description that the constructor loads into the four fields.
 */
package com.garvozo.eam.gateway.module.setup;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.components.DescriptiveRadioChoice;
import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizardStep;
import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;

import java.util.Arrays;

import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class AgentInstallModeStep extends GatewayWizardStep
{
    /**
     * The four text fields are filled once in the constructor for the step's locale and are only
     * read by SetupChoiceRenderer when the choice renders.
     */
    private String newAgentTitle;
    private String newAgentDescr;

    private String agentRecoveryTitle;
    private String agentRecoveryDescr;

    public AgentInstallModeStep(DynamicWizardStep previousStep, Model<SetupItem> model)
    {
        super(previousStep, BundleUtil.get().getString("eam.SetupWizard.agent.step2"), model);

        newAgentTitle = BundleUtil.get().getString(getLocale(),"eam.SetupWizard.agent.step2.newagent.title");
        newAgentDescr = BundleUtil.get().getString(getLocale(),"eam.SetupWizard.agent.step2.newagent.desc");
        agentRecoveryTitle = BundleUtil.get().getString(getLocale(),"eam.SetupWizard.agent.step2.agentrecovery.title");
        agentRecoveryDescr = BundleUtil.get().getString(getLocale(),"eam.SetupWizard.agent.step2.agentrecovery.desc");

        // The initial Model.of("NewAgentMode") is replaced by setModel below, so the preselected
        // mode comes from agentInstallMode in the SetupItem, not from this default.
        DescriptiveRadioChoice choice = new DescriptiveRadioChoice("choice", Model.of("NewAgentMode"),
                Model.ofList(Arrays.asList("NewAgentMode", "AgentRecoveryMode")), new SetupChoiceRenderer());
        choice.setNullValid(false);
        // With null not offered and the choice required, the wizard cannot move on until one of
        // the two modes is chosen.
        choice.setRequired(true);
        choice.setModel(new PropertyModel(model, "agentSetup.agentInstallMode"));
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
        // The unchecked cast relies on the default model being the Model<SetupItem> given to the
        // constructor; AgentSettingsStep edits that same object.
        Model<SetupItem> setupModel = (Model<SetupItem>) this.getDefaultModel();

        return new AgentSettingsStep(this, setupModel);
    }

    private class SetupChoiceRenderer implements IDescriptiveChoiceRenderer<String>
    {
        @Override
        public String getDescriptionValue(String object)
        {
           // Any value other than "AgentRecoveryMode", null included, gets the new-agent text. The
           // same fallback applies to titles below.
           String descr = "AgentRecoveryMode".equals(object) ? agentRecoveryDescr : newAgentDescr;
           return descr;
        }

        @Override
        public String getDisplayValue(String object)
        {
            String title = "AgentRecoveryMode".equals(object) ? agentRecoveryTitle : newAgentTitle;
            return title;
        }

        @Override
        public String getIdValue(String object, int index)
        {
            // The mode string itself serves as the HTML option id, so the submitted id converts
            // straight back to the value stored in agentInstallMode.
            return object;
        }
    }
}
