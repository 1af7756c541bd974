/*
 * Maps install-modules task settings to the "eaminstallmodulesettings" table. Each row is keyed by
 * a task profile id and holds the target lists, module path and info strings, and a restart flag.
 */
package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.eam.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

public class InstallModulesSettingsRecord extends PersistentRecord {

	/**
	 * The noun keys give the bundle keys for the record's singular and plural display names.
	 */
	public static final RecordMeta<InstallModulesSettingsRecord> META = new RecordMeta<>(InstallModulesSettingsRecord.class, "eaminstallmodulesettings")
        .setNounKey("InstallModulesSettingsRecord.Noun")
        .setNounPluralKey("InstallModulesSettingsRecord.PluralNoun");

	/**
	 * This field is both mandatory and the primary key, so each profile can have at most one
	 * settings row.
	 */
	public static final LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
	/**
	 * The reference reuses ProfileId as its key column, which links each row to its
	 * GatewayTaskRecord and adds no extra column.
	 */
	public static final ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(META, GatewayTaskRecord.META, "profile", ProfileId);

	/**
	 * Neither target field is flagged mandatory, so both may be left unset.
	 */
	public static final StringField TargetGateways = new StringField(META, "targetGateways");
	public static final StringField TargetGroups = new StringField(META, "targetGroups");

	/**
	 * Module paths are the only field besides the key that is flagged mandatory.
	 */
	public static final StringField ModulePaths = new StringField(META, "modulepaths", SFieldFlags.SMANDATORY);
	public static final StringField ModuleInfo = new StringField(META, "moduleinfo");

	/**
	 * The column name "doRestart" differs from the field name.
	 */
	public static final BooleanField RestartAgent = new BooleanField(META, "doRestart");

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

}
