/*
 * Maps one task profile's send-tags settings to the table named eamsendtagssettings in the
 * gateway's local persistence layer. Each column is a static field bound to META. The getters and
 * setters read and write those columns through the inherited typed accessors, using the column's
 * field as the key for its value.
 */
package com.garvozo.eam.gateway.tasks.impl.sendtags;

import com.garvozo.eam.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class SendTagsSettingsRecord extends PersistentRecord {
    public static final RecordMeta<SendTagsSettingsRecord> META = new RecordMeta<>(SendTagsSettingsRecord.class, "eamsendtagssettings")
            .setNounKey("SendTagsSettingsRecord.Noun")
            .setNounPluralKey("SendTagsSettingsRecord.PluralNoun");

    /**
     * The profile id is both mandatory and the only primary key, so a profile can own at most one
     * row of these settings.
     */
    public static final LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);

    /**
     * Links the row to its owning task record by reusing ProfileId as the foreign key column
     * instead of adding a separate one.
     */
    public static final ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(META, GatewayTaskRecord.META, "profile", new SFieldScalar[]{ProfileId});
    public static final StringField TargetGateways = new StringField(META, "targetGateways");
    public static final StringField TargetGroups = new StringField(META, "targetGroups");
    public static final StringField TargetTagProvider = new StringField(META, "targetTagProvider");
    public static final StringField TagPaths = new StringField(META, "tagPaths");
    public static final StringField CollisionPolicy = new StringField(META, "collisionPolicy");
    /**
     * New rows do not target the controller unless the flag is set explicitly.
     */
    public static final BooleanField ControllerIsTarget = new BooleanField(META, "controllerIsTarget").setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getTargetTagProvider() { return getString(TargetTagProvider); }

    public void setTargetTagProvider(String targetTagProvider) { setString(TargetTagProvider, targetTagProvider); }

    /**
     * A column that was never set reads as an empty string instead of null, so callers can split
     * or test the value without a null check.
     */
    public String getTagPaths() { return getString(TagPaths) == null ? "" : getString(TagPaths); }

    public void setTagPaths(String tagPaths) { setString(TagPaths, tagPaths); }

    public void setControllerIsTarget(boolean isControllerTarget) { setBoolean(ControllerIsTarget, isControllerTarget); }
}
