package com.garvozo.eam.gateway.tasks;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import simpleorm.dataset.SFieldFlags;

/**
 * This is a generic EAMTaskSettings record which uses a JSON blob to store task-specific data.
 */
public class BasicEAMTaskSettingsRecord extends AbstractEAMTaskSettings implements JSONKeyValueSettings {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("EAM.Tasks.BasicEamTaskSettingsRecord");

    @SuppressWarnings("UnusedDeclaration")
    public static final RecordMeta<BasicEAMTaskSettingsRecord> META =
            new RecordMeta<>(BasicEAMTaskSettingsRecord.class, "eamtasksettings");

    /**
     * The primary key for the record.
     */
    public static final LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);

    /**
     * This is the generic reference to the profile -- it connects the record to the parent profile,
     * whose settings are then located.
     */
    public static final ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(META, GatewayTaskRecord.META, "profile", ProfileId);

    /**
     * This is a list of all gateway targets for this task
     */
    public static final StringField TargetGateways = new StringField(META, "targetGateways");

    /**
     * This is a list of all group targets for this task
     */
    public static final StringField TargetGroups = new StringField(META, "targetGroups");

    /**
     * This is the JSON blob where it will store its settings
     */
    public static final StringField Data = new StringField(META, "data", 1048576);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    @Override
    public LongField getProfileIdFld() {
        return ProfileId;
    }

    @Override
    public ReferenceField<GatewayTaskRecord> getProfileRefFld() {
        return Profile;
    }

    @Override
    public StringField getTargetGatewaysFld() {
        return TargetGateways;
    }

    @Override
    public StringField getTargetGroupsFld() {
        return TargetGroups;
    }

    public String getData() {
        return getString(Data);
    }

    public void setData(String data) {
        setString(Data, data);
    }


    /**
     * Parsed form of Data, filled lazily. It is transient, so it is rebuilt after deserialization.
     */
    private transient JSONObject cache = null;

    /**
     * Retrieve the profile settings as JSON
     *
     * @return the settings, available as JSON
     */
    public JSONObject getDataAsJSON() {
        // Blank or unparseable data leaves the cache null, so each call parses again and logs an
        // invalid blob every time.
        if (cache == null) {
            final String d = getData();
            if (!StringUtils.isBlank(d)) {
                try {
                    cache = new JSONObject(d);
                } catch (Exception e) {
                    LOG.error("Error interpreting settings data as JSON", e);
                    cache = null;
                }
            }
        }
        return cache;
    }

    @Override
    public Object get(String key) {
        final JSONObject js = getDataAsJSON();
        Object ret = null;
        try {
            // opt returns null for a missing key instead of throwing.
            ret = (js == null ? null : js.opt(key));
        } catch (Exception e) {
            LOG.errorf("Error retrieving settings key '%s'", key, e);
        }
        return ret;
    }

    @Override
    public void set(String key, Object value) {
        JSONObject js = getDataAsJSON();
        // Blank or unparseable data is replaced by a fresh object, so this write overwrites the
        // old text.
        if (js == null) {
            js = new JSONObject();
            cache = js;
        }

        // Data is rewritten from the cache even if put fails, keeping the stored text in step with
        // the cache.
        try {
            js.put(key, value);
            LOG.debugf("Set '%s'='%s'.", key, value);
        } catch (Exception e) {
            LOG.errorf("Error storing settings key '%s'", key, e);
        }

        // Regardless, now store the cache's json into the data field
        setData(cache.toString());
    }
}
