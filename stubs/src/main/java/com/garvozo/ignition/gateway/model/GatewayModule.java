// Stand-in for the platform's installed module: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.modules.ModuleInfo;

public interface GatewayModule {
    ModuleInfo getInfo();

    ModuleState getState();

    /** Null while the module is not running. */
    AbstractGatewayModuleHook getHook();
}
