// Stand-in for the Vision client's module hook base: the client calls startup, then
// initializeScriptManager. Not the platform's code.
package com.garvozo.vision.api.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;

public abstract class AbstractClientModuleHook {
    public void startup(ClientContext context, LicenseState activationState) throws Exception {
    }

    public void initializeScriptManager(ScriptManager manager) {
    }
}
