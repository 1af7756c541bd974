/*
 * Stores the agent's settings as one record in the gateway's local database table
 * EamAgentSettings, holding a controller server name and a stats send interval. It also converts
 * between that record and the AgentSetupItem value object. Static field descriptors bound to META
 * define the columns, and the accessors read and write through them. toPojo and fromPojo copy only
 * those two values, so the other AgentSetupItem fields are not stored by this record.
 */
package com.garvozo.eam.gateway.module.agent.config;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

public class AgentSettingsRecord extends PersistentRecord {
    public static final RecordMeta<AgentSettingsRecord> META = new RecordMeta<>(AgentSettingsRecord.class, "EamAgentSettings");

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField GanServerId = new StringField(META, "GanServerId", SFieldFlags.SDESCRIPTIVE);

    /**
     * Mandatory, with a default of 5; AgentSetupItem's constructor and defaultPojo both take their
     * starting interval from this default.
     */
    public static final IntField SendStatsInterval = new IntField(META, "SendStatsInterval", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(5);

    /**
     * Groups the two editable fields under one category with order 0, interval first.
     */
    static final Category Main = new Category("AgentSettingsRecord.Category.Main", 0)
            .include(SendStatsInterval, GanServerId);

    public AgentSettingsRecord() {
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * The controller server name lives in the GanServerId column, so these accessors and that
     * column name refer to the same value.
     */
    public String getControllerServerName() {
        return getString(GanServerId);
    }

    public void setControllerServerName(String serverName) {
        setString(GanServerId, serverName);
    }


    public int getSendStatsInterval() {
        return getInt(SendStatsInterval);
    }

    public void setSendStatsInterval(int newValue) {
        setInt(SendStatsInterval, newValue);
    }

    public AgentSetupItem toPojo() {
        AgentSetupItem setupItem = new AgentSetupItem();

        setupItem.setSendStatsInterval(getSendStatsInterval());
        setupItem.setControllerServerName(getControllerServerName());
        return setupItem;
    }

    public void fromPojo(AgentSetupItem setupItem) {
        setSendStatsInterval(setupItem.getSendStatsInterval());
        setControllerServerName(setupItem.getControllerServerName());
    }

    public static AgentSetupItem defaultPojo() {
        AgentSetupItem setupItem = new AgentSetupItem();

        // Reads the default back from the field's user properties, so the returned item holds an
        // interval of 5 and a null controller server name.
        setupItem.setSendStatsInterval((Integer) SendStatsInterval.getUserProperty(DEFAULT_VALUE));
        return setupItem;
    }
}
