// Stand-in for the platform's model of a localised string naming a record type: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import org.apache.wicket.model.IModel;

/** The key's pattern gets the record type's noun (singular or plural) as its argument. */
public class RecordTypeNameModel implements IModel<String> {
    private final RecordMeta<?> meta;
    private final String key;
    private final boolean plural;

    public RecordTypeNameModel(RecordMeta<?> meta, String key) {
        this(meta, key, false);
    }

    public RecordTypeNameModel(RecordMeta<?> meta, String key, boolean plural) {
        this.meta = meta;
        this.key = key;
        this.plural = plural;
    }

    @Override
    public String getObject() {
        Object nounKey = meta.getUserProperty(plural ? "RECORD_NOUN_PLURAL_KEY" : "RECORD_NOUN_KEY");
        String noun = nounKey == null ? meta.getTableName() : BundleUtil.get().getStringLenient((String) nounKey);
        return BundleUtil.get().getString(key, noun);
    }
}
