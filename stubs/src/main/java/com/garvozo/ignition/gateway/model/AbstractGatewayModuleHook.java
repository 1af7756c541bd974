// Stand-in for the platform's base class of a gateway module's hook: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.util.List;
import java.util.Optional;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.metro.api.MetroProtobufRegistry;

/** The gateway calls setup, then startup; shutdown when the module stops. The other methods are optional contributions. */
public abstract class AbstractGatewayModuleHook {
    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    /** Routes mounted under /data/&lt;mount path alias or module id&gt;. */
    public void mountRouteHandlers(RouteGroup routes) {
    }

    /** A folder of the module's jar served under /res/&lt;mount path alias or module id&gt;. */
    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.empty();
    }

    /** Strategies that move the module's old internal-database records into resources. */
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return List.of();
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    protected abstract MetroProtobufRegistry getMetroProtobufRegistry();

    protected void registerProtobufClasses() {
    }
}
