/*
 * Groups the agents that share one architecture together with the upgrade package meant for them,
 * held as a local zip path or a download URL. Static helpers fill these groups from settings. One
 * maps each architecture name to a local file that exists. Two build groups from URL settings,
 * given either as JSON or as InstallData, and mark every agent in them as supporting alternate zip
 * URLs. Another opens a zip and infers the architecture it targets from its native wrapper
 * library.
 */
package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.eam.gateway.tasks.InstallData;
import com.garvozo.eam.gateway.tasks.ServerData;
import com.garvozo.eam.upgrader.ArchType;
import com.garvozo.eam.upgrader.AssistantUtils;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchitectureGroup implements Serializable {
    public final List<AgentUpgradeInfo> agents;
    public final ArchType archType;
    private String zipFilePath;
    private String zipUrl = "";


    /**
     * The given agents list is stored as the same object, so later changes to it by the caller
     * show up in this group.
     */
    public ArchitectureGroup(String archTypeStr, List<AgentUpgradeInfo> agents) {
        this.archType = ArchType.fromString(archTypeStr);
        this.agents = agents;
    }

    public String humanArchtype() {
        return archType.getDescription();
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    /**
     * Empty until setZipFilePath is called with a non-null path.
     */
    public Optional<String> getZipFilePath() {
        return Optional.ofNullable(zipFilePath);
    }

    public void setZipUrl(String newUrl) {
        this.zipUrl = newUrl;
    }

    public @Nullable
    String getZipUrl() {
        return zipUrl;
    }

    /**
     * Entries whose filePath does not exist on disk are skipped without any error. When two
     * entries name the same arch, the later existing file replaces the earlier one in uploadMap.
     */
    public static void processZipFileSettings(JSONArray items, Map<String, File> uploadMap) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject archInfo = items.getJSONObject(i);
            String arch = archInfo.getString("arch");
            String filePath = archInfo.getString("filePath");
            File theFile = new File(filePath);
            if(theFile.exists()) {
                uploadMap.put(arch, new File(filePath));
            }
        }
    }

    /**
     * Each item needs "arch", "zipUrl" and a "servers" array of objects that each hold "serverId".
     * The whole item, not a per-server object, is parsed as the agent report, so all agents in a
     * group share its platform version, role and modules. If an item fails, the groups built
     * before it are already in destination.
     */
    public static void processZipUrlSettings(JSONArray items, List<ArchitectureGroup> destination) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject archInfo = items.getJSONObject(i);
            JSONArray servers = archInfo.getJSONArray("servers");
            List<AgentUpgradeInfo> agents = new ArrayList<>();

            for (int j = 0; j < servers.length(); j++) {
                JSONObject serverIdJson = servers.getJSONObject(j);
                ServerId serverId = ServerId.fromString(serverIdJson.getString("serverId"));
                AgentUpgradeInfo upgradeInfo = new AgentUpgradeInfo(archInfo, serverId);
                // Forced to true whatever the item contains, since these agents were chosen for
                // URL-based delivery.
                upgradeInfo.setSupportsAlternateZipUrls(true);
                agents.add(upgradeInfo);
            }

            ArchitectureGroup ag = new ArchitectureGroup(archInfo.getString("arch"), agents);
            ag.setZipUrl(archInfo.getString("zipUrl"));
            destination.add(ag);
        }
    }

    /**
     * Reads the same data as the JSON overload but from InstallData objects: one group per entry,
     * with the group's ArchType parsed from the entry's arch string and its zip URL taken from the
     * entry.
     */
    public static void processZipUrlSettings(List<InstallData> installSettings, List<ArchitectureGroup> destination) {
        for(InstallData installData : installSettings) {
            String arch = installData.getArch();
            List<AgentUpgradeInfo> agents = new ArrayList<>();

            for(ServerData server : installData.getServers()) {
                ServerId serverId = ServerId.fromString(server.getServerId());
                AgentUpgradeInfo upgradeInfo = new AgentUpgradeInfo(arch, serverId);
                upgradeInfo.setSupportsAlternateZipUrls(true);
                agents.add(upgradeInfo);
            }

            ArchitectureGroup ag = new ArchitectureGroup(arch, agents);
            ag.setZipUrl(installData.getZipUrl());
            destination.add(ag);
        }
    }

    /**
     * Reads the entries in order and stops at the first match; the zip stream is closed by
     * try-with-resources. The result is ArchType.Unknown when no entry matches.
     */
    public static ArchType getZipArchitecture(File theZip) throws IOException {
        ArchType arch = ArchType.Unknown;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(theZip))) {
            ZipEntry entry;
            String name;
            while ((entry = zis.getNextEntry()) != null) {
                name = entry.getName();
                // An entry qualifies only if its path contains "wrapper" and it ends in .dll, .so
                // or .dylib.
                if (!name.contains("wrapper") || !(name.endsWith(".dll") || name.endsWith(".so") || name.endsWith(".dylib"))) {
                    continue;
                }
                // Keeps only the text after the last '/', for example "a/b/libwrapper.so" becomes
                // "libwrapper.so". A name with no '/' is kept whole, because lastIndexOf returns
                // -1.
                String filename = name.substring(name.lastIndexOf('/') + 1, name.length());
                arch = AssistantUtils.getArchitectureByName(filename);
                break;
            }
        }
        return arch;
    }
}
