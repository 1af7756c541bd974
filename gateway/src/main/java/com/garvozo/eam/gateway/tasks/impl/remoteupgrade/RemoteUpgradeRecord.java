/*
 * Persistent record in the "remoteupgrade" table that tracks the remote upgrade of one agent
 * server: its encoded server id, agent group, current RemoteUpgradeStatus, status message and
 * upgrade zip folder. The server id is stored as the encoded string from toEncodedString and
 * parsed back with ServerId.fromString. Every call to setUpgradeStatus also stamps the current
 * time, so StatusTimestamp records when the status was last set.
 */
package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.metro.api.ServerId;

import java.sql.Timestamp;
import java.util.Date;

import static simpleorm.dataset.SFieldFlags.SMANDATORY;

public class RemoteUpgradeRecord extends PersistentRecord {

    public static final RecordMeta<RemoteUpgradeRecord> META = new RecordMeta<>(RemoteUpgradeRecord.class, "remoteupgrade");
    public static final IdentityField Id = new IdentityField(META);

    /**
     * Marked unique and mandatory, so the table holds at most one record per encoded server id,
     * and a second record for the same server breaks the constraint.
     */
    public static final StringField ServerIdFld = new StringField(META, "ServerId", SMANDATORY).setUnique(true);
    /**
     * Mandatory, and setUpgradeStatus is the only setter for it in this class, so a new record
     * needs a status set before it is saved.
     */
    public static final DateField StatusTimestampFld = new DateField(META, "StatusTimestamp", SMANDATORY);
    public static final StringField AgentGroupFld = new StringField(META, "AgentGroup", SMANDATORY);

    /**
     * Stored through the enum field tied to RemoteUpgradeStatus. getUpgradeStatus casts the stored
     * value back to that type.
     */
    public static final EnumField UpgradeStatusFld = new EnumField(META, "UpgradeStatus", RemoteUpgradeStatus.class);
    public static final StringField StatusMsg = new StringField(META, "StatusMsg");
    public static final StringField UpgradeZipFolder = new StringField(META, "UpgradeZipFolder");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public ServerId getServerId() {
        String serverIdStr = getString(ServerIdFld);
        return ServerId.fromString(serverIdStr);
    }

    public void setServerId(ServerId serverId) {
        setString(ServerIdFld, serverId.toEncodedString());
    }

    public RemoteUpgradeStatus getUpgradeStatus() {
        return (RemoteUpgradeStatus) getEnum(UpgradeStatusFld);
    }

    public void setUpgradeStatus(RemoteUpgradeStatus newStatus) {
        // The time is stamped even when the new status equals the old one. Setting UpgradeSuccess
        // twice therefore moves the timestamp to the second call.
        setDate(StatusTimestampFld, new Date());
        setEnum(UpgradeStatusFld, newStatus);
    }

    public void setStatusMessage(String message) {
        setString(StatusMsg, message);
    }

    public String getStatusMessage() {
        return getString(StatusMsg);
    }

    public Timestamp getStatusChangeTimestamp() {
        return getTimestamp(StatusTimestampFld);
    }

    public String getAgentGroup() {
        return getString(AgentGroupFld);
    }

    public void setAgentGroup(String agentGroup) {
        setString(AgentGroupFld, agentGroup);
    }

    public String getUpgradeZipFolder() {
        return getString(UpgradeZipFolder);
    }

    public void setUpgradeZipFolder(String folder) {
        setString(UpgradeZipFolder, folder);
    }

}
