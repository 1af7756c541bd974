// Stand-in for the platform's enum column, stored by constant name: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class EnumField<E extends Enum<E>> extends SFieldScalar {
    private final Class<E> enumClass;

    public EnumField(RecordMeta<?> meta, String name, Class<E> enumClass, SFieldFlags... flags) {
        super(meta, name, flags);
        this.enumClass = enumClass;
    }

    public EnumField<E> setDefault(E value) {
        putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
        return this;
    }

    public Class<E> getEnumClass() {
        return enumClass;
    }

    @Override
    public String getSqlType() {
        return "VARCHAR(255)";
    }

    @Override
    public Object convert(Object value) {
        return enumClass.isInstance(value) ? value : Enum.valueOf(enumClass, value.toString());
    }
}
