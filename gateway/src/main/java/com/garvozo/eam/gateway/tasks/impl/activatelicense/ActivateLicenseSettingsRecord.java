/*
 * Maps this task's settings to the local database table "eamactivatelicensesettings", with one row
 * per task profile. The row holds the target gateways and groups, the license keys and the
 * activation tokens as string columns.
 */
package com.garvozo.eam.gateway.tasks.impl.activatelicense;

import com.garvozo.eam.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class ActivateLicenseSettingsRecord extends PersistentRecord {

    public static final RecordMeta<ActivateLicenseSettingsRecord> META =
        new RecordMeta<>(ActivateLicenseSettingsRecord.class, "eamactivatelicensesettings")
            .setNounKey("ActivateLicenseSettingsRecord.Noun")
            .setNounPluralKey("ActivateLicenseSettingsRecord.PluralNoun");

    /**
     * ProfileId is both the mandatory primary key and the column behind the Profile reference.
     * Because of this, each GatewayTaskRecord has at most one settings row.
     */
    public static final LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(META, GatewayTaskRecord.META, "profile", new SFieldScalar[]{ProfileId});
    public static final StringField TargetGateways = new StringField(META, "targetGateways");
    public static final StringField TargetGroups = new StringField(META, "targetGroups");
    
    /**
     * LicenseKeys is the only mandatory data column and is given an explicit size.
     * ActivationTokens may be empty and is declared with a larger size.
     */
    public static final StringField LicenseKeys = new StringField(META, "licensekeys", 51200, SFieldFlags.SMANDATORY);
    
    public static final StringField ActivationTokens = new StringField(META, "activationtokens", 2355200);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
