/*
 * Holds one agent's upgrade details: its architecture, platform version, redundancy role,
 * installed modules and whether it accepts alternate zip URLs. An instance is built either from
 * the agent's JSON report or from an error reason alone. In a JSON report, missing optional keys
 * become "N/A" and each installed-module entry becomes a nested AgentModuleInfo. The error
 * constructor sets every descriptive field to "N/A" and leaves the module list empty.
 * AgentModuleInfo can also be built from ServerModuleData, collects the servers a module applies
 * to, and writes JSON under the same key names its JSON constructor reads.
 */
package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.eam.gateway.tasks.ServerModuleData;
import com.garvozo.metro.api.ServerId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentUpgradeInfo implements Serializable {
    public final String arch;
    public final String platformVersion;
    public final String redundantRole;
    public final List<AgentModuleInfo> modules;
    public final ServerId server;
    public static final String UNKNOWN = "Unknown";
    /**
     * Stays null for agents built from JSON unless setErrorReason is called later.
     */
    private String errorReason;
    private boolean supportsAlternateZipUrls = false;

    /**
     * The "arch" key is required, because getString throws JSONException when it is absent;
     * platformVersion and redundantRole are optional.
     */
    public AgentUpgradeInfo(JSONObject json, ServerId server) throws JSONException {
        this.modules = new ArrayList<>();
        this.server = server;
        this.arch = json.getString("arch");
        if (json.has("platformVersion")) {
            platformVersion = json.getString("platformVersion");
        } else {
            platformVersion = "N/A";
        }
        if (json.has("redundantRole")) {
            redundantRole = json.getString("redundantRole");
        } else {
            redundantRole = "N/A";
        }
        // Each array element must be a JSON object that carries "moduleId", or parsing stops with
        // a JSONException and no instance is created.
        if (json.has("installedModules")) {
            JSONArray modulesArr = json.getJSONArray("installedModules");

            for (int i = 0; i < modulesArr.length(); i++) {
                JSONObject moduleJson = modulesArr.getJSONObject(i);
                AgentModuleInfo moduleInfo = new AgentModuleInfo(moduleJson);
                modules.add(moduleInfo);
            }
        }
        // Only the presence of the key is checked, not its value, so "supportsAlternateZipUrl":
        // false still sets the flag to true.
        if (json.has("supportsAlternateZipUrl")) {
            supportsAlternateZipUrls = true;
        }
    }

    /**
     * Builds a placeholder for an agent that could not report. The alternate-URL flag stays false
     * until setSupportsAlternateZipUrls is called.
     */
    public AgentUpgradeInfo(String errorReason, ServerId server){
        this.modules = new ArrayList<>();
        this.server = server;
        this.errorReason = errorReason;
        this.arch = "N/A";
        this.platformVersion = "N/A";
        this.redundantRole = "N/A";
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String theReason) {
        this.errorReason = theReason;
    }

    public boolean supportsAlternateZipUrls() {
        return supportsAlternateZipUrls;
    }

    public void setSupportsAlternateZipUrls(boolean supportsAlternateZipUrls) {
        this.supportsAlternateZipUrls = supportsAlternateZipUrls;
    }

    public static class AgentModuleInfo implements Serializable {
        public final String id;
        public final String name;
        public final String version;
        public final String desc;
        public final String vendor;
        /**
         * Mutable even though the other fields are final: addServer appends without checking for
         * duplicates, and getServers returns this same list object, so changes made through it
         * show up here.
         */
        private List<ServerId> servers;

        public AgentModuleInfo(ServerModuleData module) {
            this.servers = new ArrayList<>();
            this.id = module.getModuleId();
            this.name = module.getName();
            this.version = module.getVersion();
            this.desc = module.getDesc();
            this.vendor = module.getVendor();
        }

        /**
         * Only "moduleId" is required; a missing name, version, description or vendor becomes an
         * empty string rather than null.
         */
        public AgentModuleInfo(JSONObject json) throws JSONException {
            this.servers = new ArrayList<>();
            this.id = json.getString("moduleId");
            this.name = json.has("moduleName") ? json.getString("moduleName") : "";
            this.version = json.has("moduleVersion") ? json.getString("moduleVersion") : "";
            this.desc = json.has("moduleDesc") ? json.getString("moduleDesc") : "";
            this.vendor = json.has("moduleVendorName") ? json.getString("moduleVendorName") : "";
            // Each entry must be a string, which is turned into a ServerId through
            // ServerId.fromString.
            if (json.has("applicableAgents")) {
                JSONArray serversJson = json.getJSONArray("applicableAgents");
                for (int i = 0; i < serversJson.length(); i++) {
                    String serverStr = serversJson.getString(i);
                    ServerId server = ServerId.fromString(serverStr);
                    servers.add(server);
                }
            }
        }

        public void addServer(ServerId server) {
            this.servers.add(server);
        }

        public List<ServerId> getServers() {
            return this.servers;
        }

        /**
         * Puts ", " before every entry except the first, found by the buffer still being empty.
         * For example, two servers give "A, B", one gives "A", and none gives an empty string.
         */
        public String getFormattedServers() {
            StringBuffer buffer = new StringBuffer();
            for (ServerId server : servers) {
                if (!buffer.isEmpty()) {
                    buffer.append(", ");
                }
                buffer.append(server.toDescriptiveString());
            }
            return buffer.toString();
        }

        /**
         * With moduleIdOnly true the result is just {"moduleId": id}. Otherwise the descriptive
         * fields are added, and "applicableAgents" appears only when at least one server is
         * present. Servers are written with toEncodedString, while the JSON constructor reads them
         * back with ServerId.fromString.
         */
        public JSONObject asJson(boolean moduleIdOnly) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("moduleId", id);
            if (!moduleIdOnly) {
                json.put("moduleName", name);
                json.put("moduleVersion", version);
                json.put("moduleDesc", desc);
                json.put("moduleVendorName", vendor);
                if (!this.servers.isEmpty()) {
                    JSONArray serversJson = new JSONArray();
                    servers.forEach(server -> {
                        serversJson.put(server.toEncodedString());
                    });
                    json.put("applicableAgents", serversJson);
                }
            }
            return json;
        }
    }
}
