// Stand-in for the platform's module manager: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.io.File;
import java.util.List;

public interface ModuleManager {
    /** Null if no module has this id. */
    GatewayModule getModule(String moduleId);

    List<GatewayModule> getModules();

    /** Installs (or replaces) a module from a .modl file; it takes effect on the next gateway start. */
    void installModule(String fileName, File moduleFile) throws Exception;

    void uninstallModule(String moduleId) throws Exception;

    /** Stops the module and starts it again. */
    void restartModule(String moduleId);
}
