/*
 * Persistent settings row for the gateway backup task, stored in table eambackuptasksettings with
 * one row per task profile, holding target gateways, target groups and a force-backup flag. The
 * overridden getters give the base settings class the field objects for the profile key, the
 * profile reference and the targets, while get exposes the flag as a string.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewaybackup;

import com.garvozo.eam.gateway.tasks.AbstractEAMTaskSettings;
import com.garvozo.eam.gateway.tasks.impl.ReadValueSettings;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;

import simpleorm.dataset.SFieldFlags;

public class GatewayBackupSettingsRecord extends AbstractEAMTaskSettings implements ReadValueSettings {
    public static final String FORCEBACKUP_SETTINGS_KEY = "forceBackupSettingsKey";


    public static final RecordMeta<GatewayBackupSettingsRecord> META = new RecordMeta<>(
            GatewayBackupSettingsRecord.class,
            "eambackuptasksettings").setNounKey(
            "GatewayBackupSettingsRecord.Noun").setNounPluralKey("GatewayBackupSettingsRecord.PluralNoun");
    /**
     * Mandatory primary key that is also the column behind Profile, so each settings row shares
     * its key with one GatewayTaskRecord.
     */
    public static final LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SMANDATORY,
            SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<GatewayTaskRecord> Profile =
            new ReferenceField<>(META, GatewayTaskRecord.META, "profile", ProfileId);
    public static final StringField TargetGateways = new StringField(META, "targetGateways");
    public static final StringField TargetGroups = new StringField(META, "targetGroups");
    /**
     * Defaults to false for rows that never set the flag.
     */
    public static final BooleanField ForceBackup = new BooleanField(META, "forcebackup").setDefault(false);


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


    public boolean isForceBackup() {
        return getBoolean(ForceBackup);
    }

    public void setForceBackup(boolean forceBackup) {
        setBoolean(ForceBackup, forceBackup);
    }

    /**
     * Ignores the key and returns the flag as the text "true" or "false"; with ForceBackup set,
     * get of any key gives "true".
     */
    @Override
    public Object get(String key) {
        return Boolean.toString(isForceBackup());
    }


}
