// Stand-in for the platform's migration of extension point profile records (plus their type-specific settings records) into resources: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldReference;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;

/**
 * Migrates the profile records whose type field holds the extension point's type id and that are not marked
 * migrated; each one is marked migrated afterwards.
 */
public class ExtensionPointRecordMigrationStrategy implements IdbMigrationStrategy {
    private final String typeId;
    private final RecordMeta<?> profileMeta;
    private final RecordMeta<?> settingsMeta;
    private final StringField nameField;
    private final StringField descriptionField;
    private final BooleanField enabledField;
    private final BooleanField migratedField;
    private final StringField typeField;
    private final SFieldReference<?> settingsProfileReference;
    private final ResourceType resourceType;
    protected final DefaultRecordEncodingDelegate profileRecordEncoder;
    protected final DefaultRecordEncodingDelegate settingsRecordEncoder;
    private final Predicate<PersistentRecord> profileFilter;
    private final Predicate<PersistentRecord> settingsFilter;

    /** A null settingsFilter accepts every settings record. */
    public ExtensionPointRecordMigrationStrategy(String typeId, RecordMeta<?> profileMeta, RecordMeta<?> settingsMeta,
                                                 StringField nameField, StringField descriptionField,
                                                 BooleanField enabledField, BooleanField migratedField,
                                                 StringField typeField, SFieldReference<?> settingsProfileReference,
                                                 ResourceType resourceType,
                                                 DefaultRecordEncodingDelegate profileRecordEncoder,
                                                 DefaultRecordEncodingDelegate settingsRecordEncoder,
                                                 Predicate<PersistentRecord> profileFilter,
                                                 Predicate<PersistentRecord> settingsFilter) {
        this.typeId = typeId;
        this.profileMeta = profileMeta;
        this.settingsMeta = settingsMeta;
        this.nameField = nameField;
        this.descriptionField = descriptionField;
        this.enabledField = enabledField;
        this.migratedField = migratedField;
        this.typeField = typeField;
        this.settingsProfileReference = settingsProfileReference;
        this.resourceType = resourceType;
        this.profileRecordEncoder = profileRecordEncoder;
        this.settingsRecordEncoder = settingsRecordEncoder;
        this.profileFilter = profileFilter;
        this.settingsFilter = settingsFilter == null ? r -> true : settingsFilter;
    }

    @Override
    public String getStrategyName() {
        return "Migrator for " + typeId;
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(profileMeta, settingsMeta);
    }

    @Override
    public MigrationResult migrate(MigrationContext context) {
        PersistenceSession session = context.getPersistenceSession();
        List<Resource> resources = new ArrayList<>();
        for (PersistentRecord profile : session.query(new SQuery<>(profileMeta).eq(typeField, typeId))) {
            if (profile.getBoolean(migratedField) || !profileFilter.test(profile)) {
                continue;
            }
            Object profileId = profile.getObject(profileMeta.getPrimaryKeyFields().get(0));
            PersistentRecord settings = session.query(new SQuery<>(settingsMeta).eq(settingsProfileReference, profileId))
                .stream().filter(settingsFilter).findFirst().orElse(null);
            ResourceBuilder b = Resource.newBuilder()
                .setResourceCollectionName(NamedRecordMigrationStrategy.COLLECTION)
                .setResourcePath(resourceType.subPath(getName(profile)))
                .putAttribute("enabled", enabledField == null || profile.getBoolean(enabledField));
            if (descriptionField != null) {
                b.putAttribute("description", profile.getString(descriptionField));
            }
            encodeResource(new RecordEncodingContext(context, profile),
                settings == null ? null : new RecordEncodingContext(context, settings), b);
            resources.add(b.build());
            profile.setBoolean(migratedField, true);
            session.save(profile);
        }
        return new MigrationResult(resources, getTableNames());
    }

    protected String getName(PersistentRecord record) {
        return record.getString(nameField);
    }

    /** Writes {"profile": ..., "settings": ...} as the resource's "config.json". */
    protected void encodeResource(RecordEncodingContext profileContext, RecordEncodingContext settingsContext,
                                  ResourceBuilder builder) {
        JsonObject json = new JsonObject();
        json.add("profile", profileRecordEncoder.encodeRecord(profileContext));
        if (settingsContext != null) {
            json.add("settings", settingsRecordEncoder.encodeRecord(settingsContext));
        }
        builder.putData("config.json", json.toString());
    }
}
