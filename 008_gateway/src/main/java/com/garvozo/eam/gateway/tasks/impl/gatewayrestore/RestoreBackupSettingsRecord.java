/*
 * Stores the settings of one restore-backup task as a local database row keyed by the id of its
 * gateway task record. Besides the target gateways and groups, the row holds the backup file path,
 * whether to restore disabled, whether to install modules, and a manifest path. Each accessor
 * reads or writes its column through the base record's typed getters and setters. `get` answers
 * value lookups with the restore-disabled flag.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewayrestore;

import com.garvozo.eam.gateway.tasks.AbstractEAMTaskSettings;
import com.garvozo.eam.gateway.tasks.impl.ReadValueSettings;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;

import simpleorm.dataset.SFieldFlags;

public class RestoreBackupSettingsRecord extends AbstractEAMTaskSettings
                                         implements ReadValueSettings {
    public final static RecordMeta<RestoreBackupSettingsRecord> META = new RecordMeta<>(RestoreBackupSettingsRecord.class, "eamrestorebackupsettings")
        .setNounKey("RestoreBackupSettingsRecord.Noun")
        .setNounPluralKey("RestoreBackupSettingsRecord.PluralNoun");

    /**
     * This column is both mandatory and the primary key, and `Profile` references the task record
     * through it. So a settings row shares its id with its task record, and there is at most one
     * row per task.
     */
    public final static LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
    public final static ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(META, GatewayTaskRecord.META, "profile", ProfileId);

    public final static StringField TargetGateways = new StringField(META, "targetGateways");
    public final static StringField TargetGroups = new StringField(META, "targetGroups");
    /**
     * This column is mandatory. The wizard step fills it with the absolute path of the uploaded
     * file's temporary copy.
     */
    public final static StringField GwbkPath = new StringField( META, "gwbkpath", SFieldFlags.SMANDATORY );
    public final static BooleanField RestoreDisabled = new BooleanField(META, "restoredisabled").setDefault(false);
    public final static BooleanField InstallModules = new BooleanField(META, "installModules").setDefault(false);
    /**
     * This path is only read when `InstallModules` is true, when the task loads the manifest XML
     * from it.
     */
    public final static StringField ManifestPath = new StringField( META, "manifestPath" );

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

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getGwbkPath() {
        return getString(GwbkPath);
    }

    public void setGwbkPath(String gwbkPath) {
        setString(GwbkPath, gwbkPath);
    }

    public boolean restoreDisabled() {
        return getBoolean(RestoreDisabled);
    }

    public void setRestoreDisabled(boolean restoreDisabled) {
        setBoolean(RestoreDisabled, restoreDisabled);
    }

    /**
     * The key is ignored. Every lookup returns the restore-disabled flag as the string "true" or
     * "false".
     */
    @Override
    public Object get(String key) {
        String bool = Boolean.toString(restoreDisabled());
        return bool;
    }

    public boolean shouldInstallModules() {
        return getBoolean(InstallModules);
    }

    public void setShouldInstallModules(boolean shouldInstall) {
        setBoolean(InstallModules, shouldInstall);
    }

    public String getManifestPath() {
        return getString(ManifestPath);
    }

    public void setManifestPath(String manifestPath) {
        setString(ManifestPath, manifestPath);
    }
}
