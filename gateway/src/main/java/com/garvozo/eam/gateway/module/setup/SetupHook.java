/*
 * Install-type hook that only reports InstallType.Setup when asked for its install type.
 */
package com.garvozo.eam.gateway.module.setup;

import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.InstallTypeHook;

public class SetupHook extends InstallTypeHook {

    @Override
    public InstallType getInstallType() {
        return InstallType.Setup;
    }
}
