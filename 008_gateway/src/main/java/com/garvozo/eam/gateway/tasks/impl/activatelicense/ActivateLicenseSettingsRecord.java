/*
 * Stores the settings of one license-activation task profile, keyed by that profile's id. It holds
 * the target gateways, the target groups and one text column of "server=key" pairs separated by
 * commas. getLicenseKeys splits that column into a list of entries and setLicenseKeys joins a list
 * back into it. get(String) turns the same pairs into readable text such as "K1 to serverA".
 */
package com.garvozo.eam.gateway.tasks.impl.activatelicense;

import com.garvozo.eam.gateway.tasks.AbstractEAMTaskSettings;
import com.garvozo.eam.gateway.tasks.impl.ReadValueSettings;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.metro.api.ServerId;

import java.util.ArrayList;
import java.util.List;

import simpleorm.dataset.SFieldFlags;

public class ActivateLicenseSettingsRecord
	extends AbstractEAMTaskSettings
	implements ReadValueSettings {

	public static final String LICENSE_SETTINGS_KEY = "licenseSettingsKey";

	public static final RecordMeta<ActivateLicenseSettingsRecord> META =
		new RecordMeta<>(ActivateLicenseSettingsRecord.class, "eamactivatelicensesettings").
			setNounKey("ActivateLicenseSettingsRecord.Noun").
			setNounPluralKey("ActivateLicenseSettingsRecord.PluralNoun");


	/**
	 * Mandatory and the primary key, so each task profile has at most one settings row; the
	 * Profile reference field points at GatewayTaskRecord through this column.
	 */
	public static final LongField ProfileId =
		new LongField(META, "profileid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);

	public static final ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(META, GatewayTaskRecord.META,
		"profile", ProfileId);

	public static final StringField TargetGateways = new StringField(META, "targetGateways");

	public static final StringField TargetGroups = new StringField(META, "targetGroups");

	public static final StringField LicenseKeys = new StringField(META, "licensekeys", SFieldFlags.SMANDATORY); // Comma-separated server=key mapping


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

	/**
	 * Builds a new list on every call, and a null column gives an empty list. split(",") drops
	 * trailing empty strings, so the trailing comma that setLicenseKeys writes adds no entry:
	 * "a=K1,b=K2," reads back as ["a=K1", "b=K2"].
	 */
	public List<String> getLicenseKeys() {
		List<String> keyList = new ArrayList<>();
		String keys = getString(LicenseKeys);
		if (keys != null) {
			String[] commaSepKeys = keys.split(",");
			for (String key : commaSepKeys) {
				keyList.add(key);
			}
		}
		return keyList;
	}

	/**
	 * Appends each entry followed by a comma, so ["a=K1", "b=K2"] is stored as "a=K1,b=K2,"; an
	 * entry that contains a comma would read back as several entries.
	 */
	public void setLicenseKeys(List<String> licenseKeys) {
		StringBuffer buffer = new StringBuffer();
		licenseKeys.forEach(licenseKey -> {
			buffer.append(licenseKey + ",");
		});
		setString(LicenseKeys, buffer.toString());
	}

	/**
	 * The key argument is not consulted, so every call returns the full listing. An entry with no
	 * text after "=", or whose server part gives a null ServerId, adds no text.
	 */
	@Override
	public Object get(String key) {
		StringBuffer buffer = new StringBuffer();
		List<String> licenses = getLicenseKeys();
		for (String licenseInfo : licenses) {
			String[] elements = licenseInfo.split("=");
			ServerId id = ServerId.fromString(elements[0]);
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			// License key first, server name after
			if (elements.length > 1 && id != null) {
				buffer.append(String.format("%s to %s", elements[1], id.toDescriptiveString()));
			}
		}
		return buffer.toString();
	}
}
