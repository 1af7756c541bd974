/*
 * Declares the local-database record that stores backup settings for each task profile in the
 * table "eambackuptasksettings". Its primary key is the profile id, which also backs the reference
 * to the owning GatewayTaskRecord. The other columns hold the target gateway and group strings,
 * the force flag and the limit on concurrent backups.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewaybackup;

import com.garvozo.eam.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

@SuppressWarnings("WeakerAccess")
public class GatewayBackupSettingsRecord extends PersistentRecord {

    public static final String CONCURRENT_BACKUPS_KEY = "concurrentBackups";

    public static final RecordMeta<GatewayBackupSettingsRecord> META = new RecordMeta<>(
            GatewayBackupSettingsRecord.class,
            "eambackuptasksettings").setNounKey("GatewayBackupSettingsRecord.Noun")
        .setNounPluralKey("GatewayBackupSettingsRecord.PluralNoun");

    /**
     * Mandatory primary key, and also the column behind the reference below, so each task profile
     * has at most one settings row.
     */
    public static final LongField ProfileId = new LongField(META, "profileid",
            SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(
            META, GatewayTaskRecord.META, "profile", new SFieldScalar[]{ProfileId});

    /**
     * Target gateways and groups are stored as plain strings, with no default set here.
     */
    public static final StringField TargetGateways = new StringField(META, "targetGateways");

    public static final StringField TargetGroups = new StringField(META, "targetGroups");

    public static final BooleanField ForceBackup = new BooleanField(META, "forcebackup")
        .setDefault(false);

    // maximum number of concurrent backups; 0 means no limit
    public static final IntField ConcurrentBackups = new IntField(META, CONCURRENT_BACKUPS_KEY)
        .setDefault(0);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Only the force flag has typed accessors in this record; the other columns are read through
     * their field constants.
     */
    public boolean isForceBackup() {
        return getBoolean(ForceBackup);
    }

    public void setForceBackup(boolean forceBackup) {
        setBoolean(ForceBackup, forceBackup);
    }

}
