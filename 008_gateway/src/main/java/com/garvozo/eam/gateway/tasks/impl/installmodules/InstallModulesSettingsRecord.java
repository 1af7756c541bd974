/*
 * Persists the settings of a module-install task in a local database table keyed by the owning
 * task profile id, and builds a text summary of the chosen modules. Module file paths are stored
 * as one comma-joined string, and module details as JSON text that getModuleInfo parses and caches
 * and get turns into the summary. Separately, in-memory maps group modules by license CRC, by
 * certificate thumbprint, or as unsigned; each map is created on first use and emptied by
 * clearMaps.
 */
package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.eam.gateway.tasks.AbstractEAMTaskSettings;
import com.garvozo.eam.gateway.tasks.impl.ReadValueSettings;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class InstallModulesSettingsRecord extends AbstractEAMTaskSettings implements ReadValueSettings {

    public static final String SUMMARY_WITHDATE = "%s (%s)";
    public static final String SUMMARY_NODATE = "%s";

    public static final RecordMeta<InstallModulesSettingsRecord> META = new RecordMeta<>(
            InstallModulesSettingsRecord.class, "eaminstallmodulesettings")
            .setNounKey("InstallModulesSettingsRecord.Noun")
            .setNounPluralKey("InstallModulesSettingsRecord.PluralNoun");

    /**
     * Mandatory primary key, and also the scalar column behind the Profile reference below, so
     * each task profile has at most one settings row.
     */
    public static final LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SMANDATORY,
            SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(META, GatewayTaskRecord.META,
            "profile", new SFieldScalar[]{ProfileId});

    public static final StringField TargetGateways = new StringField(META, "targetGateways");

    public static final StringField TargetGroups = new StringField(META, "targetGroups");

    public static final StringField ModulePaths = new StringField(META, "modulepaths", SFieldFlags.SMANDATORY);

    public static final StringField ModuleInfo = new StringField(META, "moduleinfo");

    public LongField getProfileIdFld() {
        return ProfileId;
    }

    public ReferenceField<GatewayTaskRecord> getProfileRefFld() {
        return Profile;
    }

    public StringField getTargetGatewaysFld() {
        return TargetGateways;
    }

    public StringField getTargetGroupsFld() {
        return TargetGroups;
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Transient, so it is left out of Java serialization, unlike the three maps below.
     */
    private transient JSONArray cache = null;

    private HashMap<Long, ModuleLicense> licenseMap = null;
    private HashMap<String, ModuleCert> certMap = null;
    private HashMap<String, String> unsignedModules = null;

    /**
     * Empties the maps but keeps their instances, so references handed out earlier by the getters
     * see the cleared contents.
     */
    public void clearMaps() {
        if (licenseMap != null) {
            licenseMap.clear();
        }
        if (certMap != null) {
            certMap.clear();
        }
        if (unsignedModules != null) {
            unsignedModules.clear();
        }
    }


    public HashMap<Long, ModuleLicense> getLicenseMap() {
        if (licenseMap == null) {
            licenseMap = new HashMap<>();
        }
        return licenseMap;
    }


    public void addToLicenseMap(String moduleId, String moduleName, String licenseText, long licenseCrc) {
        if (licenseMap == null) {
            licenseMap = new HashMap<>();
        }
        // Groups modules that share a license: two calls with CRC 42 yield one ModuleLicense whose
        // moduleMap holds both ids. The text passed on the later call is ignored because the
        // stored entry keeps the first text.
        ModuleLicense ml = licenseMap.getOrDefault(licenseCrc, new ModuleLicense(licenseText, licenseCrc));
        ml.moduleMap.put(moduleId, moduleName);
        licenseMap.put(licenseCrc, ml);
    }


    public HashMap<String, ModuleCert> getCertMap() {
        if (certMap == null) {
            certMap = new HashMap<>();
        }
        return certMap;
    }


    public void addToCertMap(String moduleId, String moduleName, byte[] thumbprint, String thumbprintStr, List<X509Certificate> chain) {
        if (certMap == null) {
            certMap = new HashMap<>();
        }
        // Same grouping as the license map, keyed by thumbprintStr; the chain and byte thumbprint
        // from the first call for a given key are kept.
        ModuleCert mc = certMap.getOrDefault(thumbprintStr, new ModuleCert(chain, thumbprint, thumbprintStr));
        mc.moduleMap.put(moduleId, moduleName);
        certMap.put(thumbprintStr, mc);
    }


    public HashMap<String, String> getUnsignedModules() {
        if (unsignedModules == null) {
            unsignedModules = new HashMap<>();
        }
        return unsignedModules;
    }


    public void addUnsignedModule(String moduleId, String moduleName) {
        if (unsignedModules == null) {
            unsignedModules = new HashMap<>();
        }
        unsignedModules.put(moduleId, moduleName);
    }


    public List<String> getModulePaths() {
        // For the stored text "a.modl,b.modl," the split gives "a.modl" and "b.modl"; the length
        // check below also drops the empty pieces produced by ",,".
        String[] modulePaths = getString(ModulePaths).split(",");
        List<String> modules = new ArrayList<>();
        for (String modulePath : modulePaths) {
            if (modulePath.length() > 0) { // skip empty entries between separators
                modules.add(modulePath);
            }
        }
        return modules;
    }


    public void setModulePaths(List<String> modules) {
        // Every path is followed by a comma, so ["a.modl","b.modl"] is stored as "a.modl,b.modl,",
        // which getModulePaths reads back as the same two entries.
        StringBuffer buffer = new StringBuffer();
        modules.forEach(module -> {
            buffer.append(module);
            buffer.append(",");
        });
        setString(ModulePaths, buffer.toString());
    }


    /**
     * A null column returns a new empty array that is not cached. Otherwise the text is parsed
     * once, and later calls return the same cached array until setModuleInfo is called.
     */
    public JSONArray getModuleInfo() {

        String infoStr = getString(ModuleInfo);

        if (infoStr == null) {
            return new JSONArray();
        }

        if (cache == null) {
            try {
                // If parsing fails, the error is logged and cache stays null, so this call returns
                // null and the next call tries the parse again.
                cache = new JSONArray(infoStr);
            } catch (Exception e) {
                LogManager.getLogger(getClass()).error("Error interpreting module info as JSON", e);
            }
        }

        return cache;
    }


    public void setModuleInfo(JSONArray json) {
        setString(ModuleInfo, json.toString());
        // Dropping the cache makes the next getModuleInfo call parse the text just written.
        cache = null;
    }

    @Override
    public Object get(String key) {
        // The key is ignored; every call returns the same summary of all module entries.
        StringBuffer buffer = new StringBuffer();
        JSONArray arr = getModuleInfo();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject json = arr.getJSONObject(i);
                String name = json.getString("nameKey");
                String version = json.getString("versionKey");

                // The separator is added only after both fields are read, so an entry that throws
                // adds no stray comma: [{nameKey "Alarm", versionKey "4.1"}, {nameKey "Tags",
                // versionKey ""}] gives "Alarm (4.1), Tags".
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }

                if (StringUtils.isBlank(version)) {
                    buffer.append(String.format(SUMMARY_NODATE, name));
                } else {
                    buffer.append(String.format(SUMMARY_WITHDATE, name, version));
                }
            } catch (Exception e) {
                LogManager.getLogger(getClass()).error("Error retrieving settings data as JSON", e);
            }
        }
        return buffer.toString();
    }

    /**
     * One license text with the modules using it, held in moduleMap as module id to module name.
     */
    public static class ModuleLicense implements Serializable {
        public final HashMap<String, String> moduleMap = new HashMap<>();
        public final long licenseCrc;
        public final String licenseText;

        public ModuleLicense(String licenseText, long licenseCrc) {
            this.licenseText = licenseText;
            this.licenseCrc = licenseCrc;
        }
    }

    /**
     * One signing certificate chain with its thumbprint, plus the modules signed by it in
     * moduleMap as id to name.
     */
    public static class ModuleCert implements Serializable {
        public final HashMap<String, String> moduleMap = new HashMap<>();
        public final List<X509Certificate> chain;
        public final byte[] thumbprint;
        public final String thumbprintStr;


        public ModuleCert(List<X509Certificate> chain, byte[] thumbprint, String thumbprintStr){
            this.chain = chain;
            this.thumbprint = thumbprint;
            this.thumbprintStr = thumbprintStr;
        }

    }
}
