/*
 * Defines the persisted agent-settings table: an identity key, a server-name string, three
 * required integers with defaults of 30, 10 and 60, and a boolean that defaults to false. Typed
 * getters and setters wrap the base record's get and set calls for each column. toPojo and
 * fromPojo copy those five values to and from an AgentSetupItem. defaultPojo builds an item from
 * the integer defaults declared here without reading any row.
 */
package com.garvozo.eam.gateway.module.agent.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

public class AgentSettingsRecord extends PersistentRecord {

    /**
     * META ties this class to the "EamAgentSettings" table, and every field below registers
     * against it. Static fields initialize in textual order, so META must stay declared first or
     * the fields would receive null.
     */
    public static final RecordMeta<AgentSettingsRecord> META = new RecordMeta<>(AgentSettingsRecord.class,
        "EamAgentSettings");

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField GanServerId = new StringField(META, "GanServerId",
        SFieldFlags.SDESCRIPTIVE);

    /**
     * SMANDATORY together with a default means the column is required, but a new record starts at
     * 30; defaultPojo reads this same default back.
     */
    public static final IntField SendStatsInterval = new IntField(META, "SendStatsInterval",
        SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(30);

    public static final IntField HttpConnectTimeout = new IntField(META, "HttpConnectTimeout",
        SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(10);

    public static final IntField HttpReadTimeout = new IntField(META, "HttpReadTimeout",
        SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(60);

    public static final BooleanField ForwardLeasedLicense = new BooleanField(META, "ForwardLeasedLicense",
            SFieldFlags.SDESCRIPTIVE).setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * The accessor pair uses the controller-server-name wording, but the value is stored in the
     * GanServerId column.
     */
    public String getControllerServerName(){
        return getString(GanServerId);
    }

    public void setControllerServerName(String serverName) {
        setString(GanServerId, serverName);
    }

    public int getSendStatsInterval(){
        return getInt(SendStatsInterval);
    }

    public void setSendStatsInterval(int newValue) {
        setInt(SendStatsInterval, newValue);
    }


    public int getRemoteUpgradeHttpConnectTimeout(){
        return getInt(HttpConnectTimeout);
    }

    public void setRemoteUpgradeHttpConnectTimeout(int connectTimeout) {
        setInt(HttpConnectTimeout, connectTimeout);
    }

    public int getRemoteUpgradeHttpReadTimeout(){
        return getInt(HttpReadTimeout);
    }

    public void setRemoteUpgradeReadTimeout(int readTimeout) {
        setInt(HttpReadTimeout, readTimeout);
    }

    public boolean isForwardLeasedLicense() {
        return getBoolean(ForwardLeasedLicense);
    }

    public void setForwardLeasedLicense(boolean newValue) {
        setBoolean(ForwardLeasedLicense, newValue);
    }

    /**
     * Only the five persisted values are copied; host, port, SSL, system name and install mode
     * keep AgentSetupItem's own initial values.
     */
    public AgentSetupItem toPojo(){
        AgentSetupItem setupItem = new AgentSetupItem();
        setupItem.setSendStatsInterval(getSendStatsInterval());
        setupItem.setControllerServerName(getControllerServerName());
        setupItem.setRemoteUpgradeHttpConnectSeconds(getRemoteUpgradeHttpConnectTimeout());
        setupItem.setRemoteUpgradeHttpReadSeconds(getRemoteUpgradeHttpReadTimeout());
        setupItem.setForwardLeasedLicense(isForwardLeasedLicense());

        return setupItem;
    }

    /**
     * Writes the five values into this record only; nothing here saves the record.
     */
    public void fromPojo(AgentSetupItem setupItem){
        setSendStatsInterval(setupItem.getSendStatsInterval());
        setControllerServerName(setupItem.getControllerServerName());
        setRemoteUpgradeHttpConnectTimeout(setupItem.getRemoteUpgradeHttpConnectSeconds());
        setRemoteUpgradeReadTimeout(setupItem.getRemoteUpgradeHttpReadSeconds());
        setForwardLeasedLicense(setupItem.isForwardLeasedLicense());
    }

    /**
     * Reads the defaults declared on the three integer fields, so changing a setDefault above
     * changes both new rows and this item. The server name stays null and forwardLeasedLicense
     * keeps AgentSetupItem's initial false.
     */
    static public AgentSetupItem defaultPojo(){
        AgentSetupItem setupItem = new AgentSetupItem();
        setupItem.setSendStatsInterval((Integer) SendStatsInterval.getUserProperty(PersistentRecord.DEFAULT_VALUE));
        setupItem.setRemoteUpgradeHttpConnectSeconds((Integer) HttpConnectTimeout.getUserProperty(PersistentRecord.DEFAULT_VALUE));
        setupItem.setRemoteUpgradeHttpReadSeconds((Integer) HttpReadTimeout.getUserProperty(PersistentRecord.DEFAULT_VALUE));

        return setupItem;
    }

}
