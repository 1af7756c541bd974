// Stand-in for SimpleORM's table description: written from the module's calls; not the platform's code.
package simpleorm.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a table's name, record class and fields in the order they register; field lookup tries an
 * exact name, then ignores case, else null, and table properties are always null.
 */
public class SRecordMeta<T extends SRecordInstance> {
    private final Class<T> recordClass;
    private final String tableName;
    private final List<SFieldMeta> fields = new CopyOnWriteArrayList<>();

    public SRecordMeta(Class<T> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    void addField(SFieldMeta field) {
        fields.add(field);
    }

    public Class<T> getRecordClass() {
        return recordClass;
    }

    public String getTableName() {
        return tableName;
    }

    public List<SFieldMeta> getFieldMetas() {
        return fields;
    }

    public List<SFieldScalar> getPrimaryKeyFields() {
        List<SFieldScalar> keys = new ArrayList<>();
        for (SFieldMeta f : fields) {
            if (f instanceof SFieldScalar s && s.isPrimary()) {
                keys.add(s);
            }
        }
        return keys;
    }

    public SFieldMeta getField(String name) {
        for (SFieldMeta f : fields) {
            if (f.getFieldName().equals(name)) {
                return f;
            }
        }
        for (SFieldMeta f : fields) {
            if (f.getFieldName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    /** The stand-in keeps no properties on a table. */
    public Object getUserProperty(String key) {
        return null;
    }

    public T newInstance() {
        try {
            return recordClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + recordClass.getName(), e);
        }
    }

    @Override
    public String toString() {
        return tableName;
    }
}
