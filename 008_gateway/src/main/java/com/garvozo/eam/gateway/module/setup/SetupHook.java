/*
 * Install-type hook for setup mode. It reports InstallType.Setup and adds a single config tab,
 * "setup", under EAM_CATEGORY that opens SetupPanel.
 */
package com.garvozo.eam.gateway.module.setup;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import java.util.Collections;
import java.util.List;

public class SetupHook extends InstallTypeHook
{
    public SetupHook()
    {
        super(null);
    }

    @Override
    public InstallType getInstallType()
    {
        return InstallType.Setup;
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels()
    {
        // The Edge edition uses a different bundle key for the tab title. The tab id and the panel
        // stay the same in both cases.
        String setupKey =  PlatformEdition.isEdge() ? "eam.menu.setup.edge" :  "eam.menu.setup";
        return Collections.singletonList(new DefaultConfigTab(EAMGatewayHook.EAM_CATEGORY, "setup", setupKey, SetupPanel.class));
    }
}
