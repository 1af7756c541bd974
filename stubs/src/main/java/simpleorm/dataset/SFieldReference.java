// Stand-in for SimpleORM's reference (foreign key) field: written from the module's calls; not the platform's code.
package simpleorm.dataset;

import java.util.List;

public abstract class SFieldReference<T extends SRecordInstance> extends SFieldMeta {
    private final SRecordMeta<T> referencedMeta;
    private final List<SFieldScalar> keyFields;

    protected SFieldReference(SRecordMeta<?> recordMeta, SRecordMeta<T> referencedMeta, String fieldName, SFieldScalar... keyFields) {
        super(recordMeta, fieldName);
        this.referencedMeta = referencedMeta;
        this.keyFields = List.of(keyFields);
    }

    public SRecordMeta<T> getReferencedRecordMeta() {
        return referencedMeta;
    }

    public List<SFieldScalar> getForeignKeyFields() {
        return keyFields;
    }
}
