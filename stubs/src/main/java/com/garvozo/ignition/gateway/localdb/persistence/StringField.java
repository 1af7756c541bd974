// Stand-in for the platform's text column: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class StringField extends SFieldScalar {
    private boolean unique;

    public StringField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    public StringField(RecordMeta<?> meta, String name, int maxLength, SFieldFlags... flags) {
        // The maxLength argument is ignored here, so the column is an unbounded VARCHAR. The
        // platform's field uses it as the column length.
        super(meta, name, flags);
    }

    public StringField setDefault(String value) {
        putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
        return this;
    }

    public StringField setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    @Override
    public String getSqlType() {
        return unique ? "VARCHAR UNIQUE" : "VARCHAR";
    }

    @Override
    public Object convert(Object value) {
        return value.toString();
    }
}
