// Stand-in for the platform's module manager: the gateway's modules, and .modl files installed into its modules folder: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.modules;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.garvozo.catapult.util.FileUtil;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.ModuleState;

public class ModuleManagerImpl implements ModuleManager {
    private final File modulesDir;
    private final Map<String, GatewayModule> modules = new ConcurrentHashMap<>();

    /**
     * Modules of the installation's modules folder (absent when the gateway runs from no
     * installation), then those installed in the folder, are LOADED (they don't run in the stand-in).
     */
    public ModuleManagerImpl(File modulesDir, File installationModulesDir) {
        this.modulesDir = modulesDir;
        File[] installed = Stream.of(installationModulesDir, modulesDir).map(dir -> dir.listFiles((d, n) -> n.endsWith(".modl")))
            .filter(Objects::nonNull).flatMap(Arrays::stream).toArray(File[]::new);
        for (File f : installed) {
            try {
                ModuleInfo info = ModuleUtil.readModuleInfo(f);
                if (info != null) {
                    addLoaded(info);
                }
            } catch (IOException e) {
                // unreadable: not a module
            }
        }
    }

    /** Adds a running (or loaded) module; the gateway calls this as it starts modules. */
    public void addModule(GatewayModule module) {
        modules.put(module.getInfo().getId(), module);
    }

    @Override
    public GatewayModule getModule(String moduleId) {
        return modules.get(moduleId);
    }

    @Override
    public List<GatewayModule> getModules() {
        return new ArrayList<>(modules.values());
    }

    @Override
    public void installModule(String fileName, File moduleFile) throws IOException {
        installModule(fileName, Files.readAllBytes(moduleFile.toPath()));
    }

    /** Forgets the module and deletes its .modl. */
    @Override
    public void uninstallModule(String moduleId) throws IOException {
        GatewayModule old = modules.remove(moduleId);
        if (old != null && old.getInfo().getInstallPath() != null) {
            Files.deleteIfExists(new File(old.getInfo().getInstallPath()).toPath());
        }
    }

    /** The stand-in runs one module, so restarting it re-runs the gateway's module lifecycle. */
    @Override
    public void restartModule(String moduleId) {
        IgnitionGateway.get().restart();
    }

    /** Writes the .modl into the modules folder; the module is LOADED and runs after the next gateway start. */
    public void installModule(String fileName, byte[] moduleBytes) throws IOException {
        modulesDir.mkdirs();
        File target = new File(modulesDir, FileUtil.stripIllegalCharacters(fileName));
        Files.write(target.toPath(), moduleBytes);
        ModuleInfo info = ModuleUtil.readModuleInfo(target);
        if (info == null) {
            Files.delete(target.toPath());
            throw new IOException("'" + fileName + "' has no readable module.xml");
        }
        GatewayModule old = modules.get(info.getId());
        if (old != null && old.getInfo().getInstallPath() != null && !new File(old.getInfo().getInstallPath()).equals(target)) {
            Files.deleteIfExists(new File(old.getInfo().getInstallPath()).toPath());
        }
        addLoaded(info);
    }

    private void addLoaded(ModuleInfo info) {
        modules.put(info.getId(), new GatewayModule() {
            @Override
            public ModuleInfo getInfo() {
                return info;
            }

            @Override
            public ModuleState getState() {
                return ModuleState.LOADED;
            }

            @Override
            public AbstractGatewayModuleHook getHook() {
                return null;
            }
        });
    }
}
