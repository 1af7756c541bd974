/*
 * Builds the setup page panel. It prepares a SetupItem holding default agent and controller
 * settings, wraps it in a Wicket Model and hands it to a SetupWizard, which it adds as its only
 * child. The panel reports its menu location under the EAM category as "setup".
 */
package com.garvozo.eam.gateway.module.setup;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSettingsRecord;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.model.Model;

public class SetupPanel extends ConfigPanel
{
    IConfigPage configPage;

    public SetupPanel(IConfigPage eamConfigPage)
    {
        super("eam.SetupPage.Title");
        this.configPage = eamConfigPage;

        // createRecords runs before the wizard is built, so every wizard step sees one shared
        // model that already holds agent and controller settings instead of empty fields.
        SetupWizard wizard = new SetupWizard("setupWizard", eamConfigPage, new Model<SetupItem>(createRecords()));
        add(new Component[]{wizard});
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "setup");
    }

    private SetupItem createRecords() {
        SetupItem UserData = new SetupItem();
        UserData.setAgentSetup(AgentSettingsRecord.defaultPojo());
        UserData.setControllerSetup(ControllerSettingsRecord.defaultPojo());

        // System name defaults to the gateway's system name
        String systemName = EAMGatewayHook.getInstance().getContext().getSystemProperties().getSystemName();
        // This overwrites the system name in the default agent settings, so a wizard finished
        // without edits keeps the gateway's current name.
        UserData.getAgentSetup().setSystemName(systemName);

        return UserData;
    }

}
