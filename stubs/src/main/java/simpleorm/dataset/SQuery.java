// Stand-in for SimpleORM's query: a table plus equality conditions, run as parameterised SQL: written from the module's calls; not the platform's code.
package simpleorm.dataset;

import java.util.ArrayList;
import java.util.List;

public class SQuery<T extends SRecordInstance> {
    private final SRecordMeta<T> meta;
    private final SQueryMode queryMode;
    private final List<SFieldScalar> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public SQuery(SRecordMeta<T> meta) {
        this(meta, SQueryMode.SFOR_UPDATE);
    }

    /**
     * This stub ignores selectMode and builds the same query as the one-argument constructor,
     * unlike SimpleORM, where the select mode chooses which fields the query reads.
     */
    public SQuery(SRecordMeta<T> meta, SSelectMode selectMode) {
        this(meta, SQueryMode.SFOR_UPDATE);
    }

    public SQuery(SRecordMeta<T> meta, SQueryMode queryMode) {
        this.meta = meta;
        this.queryMode = queryMode;
    }

    public SQuery<T> eq(SFieldMeta field, Object value) {
        SFieldScalar column = field instanceof SFieldReference<?> ref ? ref.getForeignKeyFields().get(0) : (SFieldScalar) field;
        fields.add(column);
        values.add(value == null ? null : column.convert(value));
        return this;
    }

    /** The field's value is one of the given values. */
    public SQuery<T> in(SFieldMeta field, Object[] values) {
        SFieldScalar column = (SFieldScalar) field;
        fields.add(column);
        values = values.clone();
        for (int i = 0; i < values.length; i++) {
            values[i] = column.convert(values[i]);
        }
        this.values.add(values);
        return this;
    }

    public SRecordMeta<T> getMeta() {
        return meta;
    }

    public SQueryMode getQueryMode() {
        return queryMode;
    }

    public List<SFieldScalar> getConditionFields() {
        return fields;
    }

    public List<Object> getConditionValues() {
        return values;
    }
}
