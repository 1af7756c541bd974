// Stand-in for the platform's migration of a table into named resources, one per record: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config.migration;

import java.util.ArrayList;
import java.util.List;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;

public class NamedRecordMigrationStrategy implements IdbMigrationStrategy {
    static final String COLLECTION = "core";

    private final RecordMeta<?> meta;
    private final StringField nameField;
    private final StringField descriptionField;
    private final BooleanField enabledField;
    private final ResourceType resourceType;
    private final DefaultRecordEncodingDelegate encodingDelegate;

    public NamedRecordMigrationStrategy(RecordMeta<?> meta, ResourceType resourceType,
                                        DefaultRecordEncodingDelegate encodingDelegate) {
        this(meta, null, null, null, resourceType, encodingDelegate);
    }

    /** Without a name field a record is named by its "Name" field; without an enabled field it is enabled. */
    public NamedRecordMigrationStrategy(RecordMeta<?> meta, StringField nameField, StringField descriptionField,
                                        BooleanField enabledField, ResourceType resourceType,
                                        DefaultRecordEncodingDelegate encodingDelegate) {
        this.meta = meta;
        this.nameField = nameField;
        this.descriptionField = descriptionField;
        this.enabledField = enabledField;
        this.resourceType = resourceType;
        this.encodingDelegate = encodingDelegate;
    }

    @Override
    public String getStrategyName() {
        return "Migrator for " + resourceType;
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(meta);
    }

    @Override
    public MigrationResult migrate(MigrationContext context) {
        List<Resource> resources = new ArrayList<>();
        for (PersistentRecord rec : context.getPersistenceSession().query(new SQuery<>(meta))) {
            ResourceBuilder b = Resource.newBuilder()
                .setResourceCollectionName(COLLECTION)
                .setResourcePath(resourceType.subPath(getName(rec)))
                .putAttribute("enabled", isEnabled(rec));
            if (descriptionField != null) {
                b.putAttribute("description", rec.getString(descriptionField));
            }
            encodeResource(new RecordEncodingContext(context, rec), b);
            resources.add(b.build());
        }
        return new MigrationResult(resources, getTableNames());
    }

    protected String getName(PersistentRecord record) {
        return nameField == null ? DefaultRecordEncodingDelegate.getReferenceName(record) : record.getString(nameField);
    }

    protected boolean isEnabled(PersistentRecord record) {
        return enabledField == null || record.getBoolean(enabledField);
    }

    /** Writes the encoded record as the resource's "config.json". */
    protected void encodeResource(RecordEncodingContext context, ResourceBuilder builder) {
        builder.putData("config.json", encodingDelegate.encodeRecord(context).toString());
    }
}
