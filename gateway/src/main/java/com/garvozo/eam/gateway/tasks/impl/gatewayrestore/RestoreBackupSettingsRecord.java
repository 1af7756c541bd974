/*
 * Defines the stored table for restore-backup task settings, keyed by the owning task profile. Its
 * columns hold the agent targets, the backup path, the restore-disabled and module-install flags,
 * and a manifest path. The static fields are column metadata bound to META, and instances write
 * values through the inherited setString and setBoolean calls.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewayrestore;

import com.garvozo.eam.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

public class RestoreBackupSettingsRecord extends PersistentRecord {

    public static final RecordMeta<RestoreBackupSettingsRecord> META = new RecordMeta<>(
            RestoreBackupSettingsRecord.class, "eamrestorebackupsettings")
            .setNounKey("RestoreBackupSettingsRecord.Noun")
            .setNounPluralKey("RestoreBackupSettingsRecord.PluralNoun");

    /**
     * The primary key is also the column behind the Profile reference, so each task profile has at
     * most one settings row.
     */
    public static final LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(META, GatewayTaskRecord.META, "profile", ProfileId);
    public static final StringField TargetGateways = new StringField(META, "targetGateways");
    public static final StringField TargetGroups = new StringField(META, "targetGroups");
    /**
     * Marked mandatory, unlike the other string columns, which may be left unset.
     */
    public static final StringField GwbkPath = new StringField(META, "gwbkpath", SFieldFlags.SMANDATORY);
    /**
     * Both flag columns default to false when a row is created without setting them.
     */
    public static final BooleanField RestoreDisabled = new BooleanField(META, "restoredisabled").setDefault(false);
    public static final BooleanField InstallModules = new BooleanField(META, "installModules").setDefault(false);
    public static final StringField ManifestPath = new StringField(META, "manifestPath");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public void setGwbkPath(String gwbkPath) {
        setString(GwbkPath, gwbkPath);
    }

    public void setRestoreDisabled(boolean restoreDisabled) {
        setBoolean(RestoreDisabled, restoreDisabled);
    }
}
