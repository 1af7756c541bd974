/*
 * Client module hook that, during script setup, creates a gateway RPC proxy for the module's
 * scripting functions and exposes it as the system.eam script module. At startup it registers the
 * scripting resource bundle and installs the query bindings in the vision module.
 */
package com.garvozo.eam;

import com.garvozo.eam.scripting.EAMScriptingFunctions;
import com.garvozo.eam.scripting.EAMScriptingProxy;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.vision.api.client.AbstractClientModuleHook;

public class EAMClientModuleHook extends AbstractClientModuleHook {

    public EAMClientModuleHook() {
        super();
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        EAMScriptingFunctions proxy = (EAMScriptingFunctions) ModuleRPCFactory.create("com.garvozo.eam", EAMScriptingFunctions.class);
        // When isController returns false, no system.eam module is added, so scripts in this
        // client cannot reach these functions.
        if (proxy.isController()) {
            manager.addScriptModule("system.eam", new EAMScriptingProxy(proxy));
        }
    }

    @Override
    public void startup(ClientContext context, LicenseState activationState) throws Exception {
        BundleUtil.get().addBundle(EAMScriptingFunctions.class);

        // A null lookup means the vision module is absent, and binding setup is skipped.
        Object visionModule = context.getModule("com.garvozo.vision");
        if (visionModule != null) {
            VisionFunctionBindingInit.setupBindings(visionModule);
        }
    }
}
