// Stand-in for the platform's script manager: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.script;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;

/** Script modules by their dotted path, e.g. "system.eam"; a script console binds them. */
public class ScriptManager {
    private final Map<String, Object> modules = new ConcurrentSkipListMap<>();

    public void addScriptModule(String path, Object module) {
        modules.put(path, module);
    }

    public void addScriptModule(String path, Object module, PropertiesFileDocProvider docProvider) {
        addScriptModule(path, module);
    }

    public Map<String, Object> getScriptModules() {
        return modules;
    }
}
