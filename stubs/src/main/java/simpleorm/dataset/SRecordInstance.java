// Stand-in for SimpleORM's record: a row of field values: written from the module's calls; not the platform's code.
package simpleorm.dataset;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores converted values per field; a reference field maps to its first key field; null removes
 * the value.
 */
public abstract class SRecordInstance implements Serializable {
    private final Map<SFieldMeta, Object> values = new HashMap<>();

    public abstract SRecordMeta<?> getMeta();

    public synchronized Object getObject(SFieldMeta field) {
        if (field instanceof SFieldReference<?> ref) {
            return values.get(ref.getForeignKeyFields().get(0));
        }
        return values.get(field);
    }

    public synchronized void setObject(SFieldMeta field, Object value) {
        if (field instanceof SFieldReference<?> ref) {
            field = ref.getForeignKeyFields().get(0);
        }
        Object v = value == null ? null : ((SFieldScalar) field).convert(value);
        if (v == null) {
            values.remove(field);
        } else {
            values.put(field, v);
        }
    }

    public boolean isNull(SFieldMeta field) {
        return getObject(field) == null;
    }
}
