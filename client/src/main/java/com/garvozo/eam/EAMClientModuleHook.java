/*
 * Fetches one shared RPC proxy for the gateway's EAM functions and hands it to the client. It
 * exposes the proxy to scripting as system.eam only when RPC.isController() returns true. At
 * startup it registers the EAMScriptingFunctions message bundle and, if the vision module is
 * loaded, sets up function bindings on it.
 */
package com.garvozo.eam;

import com.garvozo.eam.scripting.EAMScriptingFunctions;
import com.garvozo.eam.scripting.EAMScriptingProxy;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.vision.api.client.AbstractClientModuleHook;

public class EAMClientModuleHook extends AbstractClientModuleHook {

    /**
     * Created once when the class loads and shared by everything in the client; both bindings call
     * it directly rather than using the GatewayInterface they are given.
     */
    public static final EAMScriptingFunctions RPC = GatewayConnection.getRpcInterface(EAMScriptingFunctions.SERIALIZER, "com.garvozo.eam", EAMScriptingFunctions.class);

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        if (RPC.isController()) {
            manager.addScriptModule("system.eam", new EAMScriptingProxy(RPC));
        }
    }

    @Override
    public void startup(ClientContext context, LicenseState activationState) throws Exception {
        BundleUtil.get().addBundle(EAMScriptingFunctions.class);

        // The module arrives as a plain Object, and binding setup runs only when it is present;
        // without it, startup ends after registering the bundle.
        Object visionModule = context.getModule("com.garvozo.vision");
        if (visionModule != null) {
            VisionFunctionBindingInit.setupBindings(visionModule);
        }
    }

}
