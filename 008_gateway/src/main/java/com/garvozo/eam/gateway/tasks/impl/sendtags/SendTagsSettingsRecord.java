/*
 * Stores the settings of a send-tags task as one persistent row in "eamsendtagssettings", keyed by
 * the profile id of its gateway task record. The static field descriptors define the columns, and
 * the get...Fld overrides hand the shared ones to AbstractEAMTaskSettings. The task reads the
 * target provider, tag path list and controller flag through the typed getters, and task summaries
 * read the same values by key through get(String).
 */
package com.garvozo.eam.gateway.tasks.impl.sendtags;

import com.garvozo.eam.gateway.tasks.AbstractEAMTaskSettings;
import com.garvozo.eam.gateway.tasks.impl.ReadValueSettings;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;

import simpleorm.dataset.SFieldFlags;

public class SendTagsSettingsRecord extends AbstractEAMTaskSettings implements ReadValueSettings {

    /**
     * These keys are the JSON keys that SendTagsTaskType.getSummaryItems assigns, so each summary
     * row can fetch its value through get(String).
     */
    public static final String TARGETPROVIDER_SETTINGS_KEY = "targetProviderSettingsKey";
    public static final String TAG_PATHS_SETTINGS_KEY = "tagPathsSettingsKey";

    public static final RecordMeta<SendTagsSettingsRecord> META =
        new RecordMeta<>(SendTagsSettingsRecord.class, "eamsendtagssettings").
            setNounKey("SendTagsSettingsRecord.Noun").setNounPluralKey("SendTagsSettingsRecord.PluralNoun");
    /**
     * The primary key is also the column that the Profile reference below uses, so each settings
     * row belongs to exactly one gateway task record.
     */
    public static final LongField ProfileId = new LongField(META, "profileid",
        SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<GatewayTaskRecord> Profile =
        new ReferenceField<>(META, GatewayTaskRecord.META, "profile", ProfileId);
    public static final StringField TargetGateways = new StringField(META, "targetGateways");
    public static final StringField TargetGroups = new StringField(META, "targetGroups");
    public static final StringField TargetTagProvider = new StringField(META, "targetTagProvider");
    public static final StringField TagPaths = new StringField(META, "tagPaths");
    /**
     * Defaults to false, so the controller is only a target when this is set explicitly.
     */
    public static final BooleanField ControllerIsTarget = new BooleanField(META, "controllerIsTarget").setDefault(false);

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
    
    @Override
    public Object get(String key) {
        Object result;

        switch (key) {
            case TARGETPROVIDER_SETTINGS_KEY:
                result = getTargetTagProvider();
                break;
            case TAG_PATHS_SETTINGS_KEY:
                result = getTagPaths();
                break;
            case "controllerIsTargetKey":
                result = getControllerIsTarget();
                break;
            default:
                result = "";
                break;
        }

        return result;
    }

    public String getTargetTagProvider() {
        return getString(TargetTagProvider);
    }

    public void setTargetTagProvider(String targetTagProvider) {
        setString(TargetTagProvider, targetTagProvider);
    }

    /**
     * A null column becomes "", so callers such as SendTagsTask and SendTagsSettingsStep can split
     * the result on "," without a null check.
     */
    public String getTagPaths() {
    	String result = getString(TagPaths);
        if (result == null) {
        	result = "";
        }
        
        return result;
    }
    
    /**
     * Stored exactly as given; SendTagsSettingsStep.applyState passes a normalised form such as
     * "a,b," with trimmed entries and a trailing comma.
     */
    public void setTagPaths(String tagPaths) {
        setString(TagPaths, tagPaths);
    }
    
    public boolean getControllerIsTarget() { return getBoolean(ControllerIsTarget); }

    public void setControllerIsTarget(boolean isControllerTarget) { setBoolean(ControllerIsTarget, isControllerTarget); }

}
