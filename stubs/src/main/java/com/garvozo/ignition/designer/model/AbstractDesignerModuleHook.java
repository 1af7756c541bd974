// Stand-in for the designer's module hook base: the designer calls startup, then
// initializeScriptManager, and shutdown on exit. Not the platform's code.
package com.garvozo.ignition.designer.model;

import java.util.Map;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;

public abstract class AbstractDesignerModuleHook {
    static {
        BundleUtil.get().addBundle("Designer", AbstractDesignerModuleHook.class, "Designer");
    }

    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    public void notifyActivationStateChanged(LicenseState licenseState) {
    }

    public Map<String, String> createPermissionKeys() {
        return Map.of();
    }

    public void shutdown() {
    }
}
