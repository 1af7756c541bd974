/*
 * Holds the upgrade-relevant state that one remote agent reports, parsed from a JSON object:
 * architecture, platform version, redundancy role and installed modules, each module parsed by
 * AgentModuleInfo. A second constructor builds an entry that carries only an error reason, with
 * the descriptive fields set to "N/A" and no modules. AgentModuleInfo reads a module's fields and
 * the agents it applies to, can gather more servers through addServer, and writes itself back to
 * JSON under the same keys it reads.
 */
package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.metro.api.ServerId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentUpgradeInfo implements Serializable {
    public final List<AgentModuleInfo> modules = new ArrayList<>();
    public final ServerId server;
    public final String arch;
    public final String platformVersion;
    public final String redundantRole;
    /**
     * Null for agents parsed from JSON; only the error constructor sets it, so a non-null value
     * marks an entry that has no real data.
     */
    private String errorReason;

    /**
     * arch, platformVersion, redundantRole and installedModules are all required, and org.json's
     * getters throw JSONException when a key is missing. A single malformed module aborts the
     * whole agent.
     */
    public AgentUpgradeInfo(JSONObject json, ServerId server) throws JSONException {
        this.server = server;
        this.arch = json.getString("arch");
        this.platformVersion = json.getString("platformVersion");
        this.redundantRole = json.getString("redundantRole");

        // installed modules
        JSONArray modulesArr = json.getJSONArray("installedModules");
        for (int i = 0; i < modulesArr.length(); i++) {
            JSONObject moduleJson = modulesArr.getJSONObject(i);
            AgentModuleInfo moduleInfo = new AgentModuleInfo(moduleJson);
            this.modules.add(moduleInfo);
        }
    }

    /**
     * The modules list stays empty here, so code that walks modules finds nothing for a failed
     * agent.
     */
    public AgentUpgradeInfo(String errorReason, ServerId server) {
        this.server = server;
        this.errorReason = errorReason;
        this.arch = "N/A";
        this.platformVersion = "N/A";
        this.redundantRole = "N/A";
    }

    public String getErrorReason() {
        return errorReason;
    }

    public static class AgentModuleInfo implements Serializable {
        public final String id;
        public final String name;
        public final String version;
        public final String desc;
        public final String vendor;

        /**
         * Mutable and not final: it starts empty, is filled from applicableAgents, and can grow
         * through addServer. getServers hands out this same list, so changes made by callers show
         * up here too.
         */
        private List<ServerId> servers = new ArrayList<>();

        public AgentModuleInfo(JSONObject json) throws JSONException {
            // moduleId is the only required key; the four descriptive keys below fall back to ""
            // when absent.
            this.id = json.getString("moduleId");

            // optional fields default to an empty string
            this.name = json.has("moduleName") ? json.getString("moduleName") : "";
            this.version = json.has("moduleVersion") ? json.getString("moduleVersion") : "";
            this.desc = json.has("moduleDesc") ? json.getString("moduleDesc") : "";
            this.vendor = json.has("moduleVendorName") ? json.getString("moduleVendorName") : "";

            if (json.has("applicableAgents")) {
                JSONArray serversJson = json.getJSONArray("applicableAgents");
                for (int i = 0; i < serversJson.length(); i++) {
                    String serverStr = serversJson.getString(i);
                    // Each array entry must be a string that ServerId.fromString can parse. asJson
                    // writes these entries with toEncodedString.
                    ServerId server = ServerId.fromString(serverStr);
                    this.servers.add(server);
                }
            }
        }

        public void addServer(ServerId server) {
            servers.add(server);
        }

        public List<ServerId> getServers() {
            return servers;
        }

        /**
         * Joins descriptive names with ", ": servers A and B give "A, B", one server gives "A",
         * and an empty list gives "".
         */
        public String getFormattedServers() {
            StringBuffer buffer = new StringBuffer();
            for (ServerId server : servers) {
                if(buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(server.toDescriptiveString());
            }
            return buffer.toString();
        }

        /**
         * With moduleIdOnly true the result is just {"moduleId": id}. Otherwise all four text
         * fields are written, and applicableAgents is left out when there are no servers, which
         * the constructor reads back as an empty list.
         */
        public JSONObject asJson(boolean moduleIdOnly) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("moduleId", id);
            if(!moduleIdOnly) {
                json.put("moduleName", name);
                json.put("moduleVersion", version);
                json.put("moduleDesc", desc);
                json.put("moduleVendorName", vendor);
                if(!servers.isEmpty()) {
                    JSONArray serversJson = new JSONArray();
                    servers.forEach(server -> serversJson.put(server.toEncodedString()));
                    json.put("applicableAgents", serversJson);
                }
            }
            return json;
        }
    }
}
