/*
 * Holds one persisted record of agent-monitoring alarm settings: three on/off flags, two alarm
 * priorities, two pipeline names and paired Warning/Error integer limits, all registered on one
 * shared META. The typed setters write a field and then drop the cached JSON. toJson builds a JSON
 * string from every field except the identity, skips fields whose minimum version is above the
 * caller's version, and caches the result for that version. fromJson clears the cache and then
 * writes each named key back into the matching field.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.json.JSONObject;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;

/**
 * Persisted alarm settings for agent monitoring. Most metrics have a Warning and an Error
 * threshold, each with a default that applies when no value is stored.
 */
public class EventThresholdRecord extends PersistentRecord {

    /**
     * Every field below registers itself with this META when it is built, and toJson walks META's
     * field list. A new field declared here therefore shows up in the JSON and in fromJson without
     * further code.
     */
    public static final RecordMeta<EventThresholdRecord> META = new RecordMeta<>(EventThresholdRecord.class, "EventThreshold");
    /**
     * User-property key. A field tagged with an Integer under this key is left out of toJson when
     * eventServiceVersion is below that number.
     */
    private static final String MIN_VERSION = "_minVersion_"; // Makes this field not available to older client
    /**
     * toJson matches this field by name and never writes it.
     */
    public static final IdentityField Id = new IdentityField(META);
    /**
     * Alarming of activity and tasks is on by default, while alarming of metrics is off by
     * default.
     */
    public static final BooleanField AlarmActivity = new BooleanField(META, "AlarmActivity").setDefault(true);
    public static final BooleanField AlarmMetrics = new BooleanField(META, "AlarmMetrics").setDefault(false);
    public static final BooleanField AlarmTasks = new BooleanField(META, "AlarmTasks").setDefault(true);
    /**
     * Both priorities are mandatory, with defaults of Low for warnings and High for errors.
     */
    public static final EnumField<AlarmPriority> WarningPriority = new EnumField<>(META, "WarningPriority", AlarmPriority.class, SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(AlarmPriority.Low);
    public static final EnumField<AlarmPriority> ErrorPriority = new EnumField<>(META, "ErrorPriority", AlarmPriority.class, SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(AlarmPriority.High);
    /**
     * These two strings have no default and no typed setter in this class, so fromJson is the only
     * path here that writes them.
     */
    public static final StringField ActivePipeline = new StringField(META, "ActivePipeline");
    public static final StringField AckPipeline = new StringField(META, "AckPipeline");
    /**
     * By default each Warning value is below its Error value (for example 5 and 15), but nothing
     * in this class enforces that order.
     */
    public static final IntField ConnectionWarning = new IntField(META, "ConnectionWarning").setDefault(5);
    public static final IntField ConnectionError = new IntField(META, "ConnectionError").setDefault(15);
    public static final IntField CPUWarning = new IntField(META, "CPUWarning").setDefault(70);
    public static final IntField CPUError = new IntField(META, "CPUError").setDefault(90);
    public static final IntField MemWarning = new IntField(META, "MemWarning").setDefault(70);
    public static final IntField MemError = new IntField(META, "MemError").setDefault(90);
    public static final IntField ErrPerMinWarning = new IntField(META, "ErrPerMinWarning").setDefault(2);
    public static final IntField ErrPerMinError = new IntField(META, "ErrPerMinError").setDefault(5);
    public static final IntField ErrPerHourWarning = new IntField(META, "ErrPerHourWarning").setDefault(20);
    public static final IntField ErrPerHourError = new IntField(META, "ErrPerHourError").setDefault(60);
    public static final IntField ConnectedClientsWarning = new IntField(META, "ConnectedClientsWarning").setDefault(50);
    public static final IntField ConnectedClientsError = new IntField(META, "ConnectedClientsError").setDefault(100);
    /**
     * Tagged with minimum version 1. toJson(0) omits this field and toJson(1) includes it. The
     * cast is needed because the chained call does not return IntField.
     */
    public static final IntField PerspectiveSessionsWarning = (IntField) new IntField(META, "PerspectiveSessionsWarning").setDefault(50).putUserProperty(MIN_VERSION,1);
    public static final IntField PerspectiveSessionsError = (IntField) new IntField(META, "PerspectiveSessionsError").setDefault(100).putUserProperty(MIN_VERSION,1);
    public static final IntField DBConnUtilWarning = new IntField(META, "DBConnUtilWarning").setDefault(80);
    public static final IntField DBConnUtilError = new IntField(META, "DBConnUtilError").setDefault(100);

    /**
     * Every instance returns the same static META, so all records share one field list and one
     * table mapping.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }


    public int getConnectionWarn() {
        return getInt(ConnectionWarning);
    }

    /**
     * Every typed setter clears settingsJsonCache after writing, so the next toJson call rebuilds
     * the JSON instead of returning the old string. A new setter needs the same line, or toJson
     * would keep returning the old value.
     */
    public void setConnectionWarn(int connectionWarning) {
        setInt(ConnectionWarning, connectionWarning);
        settingsJsonCache = null;
    }

    public int getConnectionError() {
        return getInt(ConnectionError);
    }

    public void setConnectionError(int connectionError) {
        setInt(ConnectionError, connectionError);
        settingsJsonCache = null;
    }

    public int getCpuWarn() {
        return getInt(CPUWarning);
    }

    public void setCpuWarn(int cpuWarning) {
        setInt(CPUWarning, cpuWarning);
        settingsJsonCache = null;
    }

    public int getCpuError() {
        return getInt(CPUError);
    }

    public void setCpuError(int cpuError) {
        setInt(CPUError, cpuError);
        settingsJsonCache = null;
    }

    public int getMemWarn() {
        return getInt(MemWarning);
    }

    public void setMemWarn(int memWarning) {
        setInt(MemWarning, memWarning);
        settingsJsonCache = null;
    }

    public int getMemError() {
        return getInt(MemError);
    }

    public void setMemError(int memError) {
        setInt(MemError, memError);
        settingsJsonCache = null;
    }

    public int getErrPerMinWarn() {
        return getInt(ErrPerMinWarning);
    }

    public void setErrPerMinWarn(int errPerMinWarning) {
        setInt(ErrPerMinWarning, errPerMinWarning);
        settingsJsonCache = null;
    }

    public int getErrPerMinError() {
        return getInt(ErrPerMinError);
    }

    public void setErrPerMinError(int errPerMinError) {
        setInt(ErrPerMinError, errPerMinError);
        settingsJsonCache = null;
    }

    public int getErrPerHourWarn() {
        return getInt(ErrPerHourWarning);
    }

    public void setErrPerHourWarn(int errPerHourWarning) {
        setInt(ErrPerHourWarning, errPerHourWarning);
        settingsJsonCache = null;
    }

    public int getErrPerHourError() {
        return getInt(ErrPerHourError);
    }

    public void setErrPerHourError(int errPerHourError) {
        setInt(ErrPerHourError, errPerHourError);
        settingsJsonCache = null;
    }

    public int getConnectedClientsWarn() {
        return getInt(ConnectedClientsWarning);
    }

    public void setConnectedClientsWarn(int connectedClientsWarning) {
        setInt(ConnectedClientsWarning, connectedClientsWarning);
        settingsJsonCache = null;
    }

    public int getConnectedClientsError() {
        return getInt(ConnectedClientsError);
    }

    public void setConnectedClientsError(int connectedClientsError) {
        setInt(ConnectedClientsError, connectedClientsError);
        settingsJsonCache = null;
    }

    public int getDbConnectionUtilizationWarn() {
        return getInt(DBConnUtilWarning);
    }

    public void setDbConnectionUtilizationWarn(int dbConnectionsWarning) {
        setInt(DBConnUtilWarning, dbConnectionsWarning);
        settingsJsonCache = null;
    }

    public int getDbConnectionUtilizationError() {
        return getInt(DBConnUtilError);
    }

    public void setDbConnectionUtilizationError(int dbConnectionsError) {
        setInt(DBConnUtilError, dbConnectionsError);
        settingsJsonCache = null;
    }

    public AlarmPriority getWarningPriority() {
        return getEnum(WarningPriority);
    }

    public AlarmPriority getErrorPriority() {
        return getEnum(ErrorPriority);
    }

    public String getActivePipeline() {
        return getString(ActivePipeline);
    }

    public String getAckPipeline() {
        return getString(AckPipeline);
    }

    public boolean isActivityAlarmed() {
        return getBoolean(AlarmActivity);
    }

    public boolean isMetricsAlarmed() {
        return getBoolean(AlarmMetrics);
    }

    public boolean isTaskAlarmed() {
        return getBoolean(AlarmTasks);
    }

    /**
     * Both Perspective session getters read fields tagged with a minimum version, but the getters
     * ignore that tag. The tag only affects toJson.
     */
    public int getPerspectiveSessionsWarn() {
        return getInt(PerspectiveSessionsWarning);
    }

    public int getPerspectiveSessionsError() {
        return getInt(PerspectiveSessionsError);
    }

    /**
     * Transient, so the cache is not serialized. It is filled on toJson and reused for the same
     * version until the settings change.
     */
    private transient String settingsJsonCache = null;
    /**
     * This value is read only when settingsJsonCache is not null. Its default of 0 therefore never
     * matches by itself.
     */
    private transient int settingsJsonCacheVersion;
    /**
     * Returns a compact JSON object that maps each field name to its stored value. Only one
     * version is cached at a time. Calling toJson(0), then toJson(1), then toJson(0) rebuilds the
     * JSON on each call.
     */
    public String toJson(int eventServiceVersion) {
        // The JSON is rebuilt when nothing is cached or when the cached copy was built for another
        // version. For example, after toJson(1) the cache holds the Perspective fields, so a
        // following toJson(0) must rebuild to leave them out.
        if(settingsJsonCache == null || settingsJsonCacheVersion != eventServiceVersion) {
            JSONObject json = new JSONObject();
            // Because each field sits in its own try block, a failure on one field loses only that
            // field.
            for (SFieldMeta fm : META.getFieldMetas()) {
                try {
                    // The identity field is never written to the JSON.
                    if (!fm.getFieldName().equals(Id.getFieldName())) {
                        // Untagged fields return no user property here, so the instanceof check
                        // below fails and they are kept.
                        Object fieldVersion = fm.getUserProperty(MIN_VERSION);
                        // Only Integer tags are compared. Untagged fields are always included.
                        if (fieldVersion instanceof Integer && eventServiceVersion < (Integer) fieldVersion) {
                            continue;
                        }
                        // If getObject returns null, org.json's put removes the key instead of
                        // storing null. A field with no value is then absent from the JSON.
                        json.put(fm.getFieldName(), this.getObject(fm));
                    }
                } catch (Exception e) {
                    // The error is logged and the loop moves on. The JSON without that field is
                    // still cached below and returned until the cache is next cleared.
                    LogManager.getLogger(getClass()).error(String.format("Error serializing field '%s' in record '%s' to JSON", fm.getFieldName(), getClass().getSimpleName()), e);
                }
            }
            // The string and its version are stored together. The check above relies on both of
            // them to decide whether the cached copy can be reused.
            settingsJsonCache = json.toString();
            settingsJsonCacheVersion = eventServiceVersion;
        }
        // Callers get the same String instance on each call until the cache is rebuilt.
        return settingsJsonCache;
    }

    /**
     * Keys missing from the JSON keep their current values. If a key is unknown, an
     * IllegalArgumentException is thrown after the keys before it have already been set.
     */
    public void fromJson(String value) throws Exception {
        // The cache is cleared before any parsing or writing. If a bad key throws after some
        // fields were already set, toJson still rebuilds from the partly updated values.
        settingsJsonCache = null;
        // Malformed input makes this constructor throw before any field is touched.
        JSONObject obj = new JSONObject(value);
        Iterator<String> keys = obj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // Keys are looked up as field names, the same names toJson writes. A null result means
            // no field has that name.
            SFieldMeta fm = META.getField(key);
            if(fm == null) {
                throw new IllegalArgumentException("Unknown field '" + key + "'");
            }
            // obj.get gives whatever type org.json parsed, such as Integer, Boolean or String. Any
            // conversion is left to setObject.
            Object v = obj.get(key);
            // The raw JSON value is passed through without conversion.
            this.setObject(fm, v);
        }
    }
}
