// Stand-in for the platform's list of leased licences configured on this gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing;

import java.lang.reflect.Type;
import java.util.List;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

public class LeasedActivationStrategyConfig {
    private final List<LeasedLicenseConfig> licenses;

    public LeasedActivationStrategyConfig(List<LeasedLicenseConfig> licenses) {
        this.licenses = List.copyOf(licenses);
    }

    public List<LeasedLicenseConfig> getLicenses() {
        return licenses;
    }

    public static class LeasedLicenseConfig {
        private final String licenseKey;
        private final String activationToken;

        public LeasedLicenseConfig(String licenseKey, String activationToken) {
            this.licenseKey = licenseKey;
            this.activationToken = activationToken;
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public String getActivationToken() {
            return activationToken;
        }
    }

    /** JSON form {"licenseKey": ..., "activationToken": ...}; the token is written only when asked. */
    public static class GsonAdapter implements JsonSerializer<LeasedLicenseConfig>, JsonDeserializer<LeasedLicenseConfig> {
        private final boolean writeToken;

        public GsonAdapter(boolean writeToken) {
            this.writeToken = writeToken;
        }

        @Override
        public JsonElement serialize(LeasedLicenseConfig config, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("licenseKey", config.getLicenseKey());
            if (writeToken) {
                json.addProperty("activationToken", config.getActivationToken());
            }
            return json;
        }

        @Override
        public LeasedLicenseConfig deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            JsonObject json = element.getAsJsonObject();
            JsonElement token = json.get("activationToken");
            return new LeasedLicenseConfig(json.get("licenseKey").getAsString(),
                token == null || token.isJsonNull() ? null : token.getAsString());
        }
    }
}
