// Stand-in for SimpleORM's field description as the platform's persistence uses it: written from the module's calls; not the platform's code.
package simpleorm.dataset;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the field with its table on construction; keeps name, flags and user properties, where
 * a null value removes the key.
 */
public abstract class SFieldMeta {
    private final String fieldName;
    private final Set<SFieldFlags> flags = EnumSet.noneOf(SFieldFlags.class);
    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();

    protected SFieldMeta(SRecordMeta<?> recordMeta, String fieldName, SFieldFlags... flags) {
        this.fieldName = fieldName;
        this.flags.addAll(Arrays.asList(flags));
        recordMeta.addField(this);
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getColumnName() {
        return fieldName;
    }

    public boolean isPrimary() {
        return flags.contains(SFieldFlags.SPRIMARY_KEY);
    }

    public Object getUserProperty(String key) {
        return userProperties.get(key);
    }

    public SFieldMeta putUserProperty(String key, Object value) {
        if (value == null) {
            userProperties.remove(key);
        } else {
            userProperties.put(key, value);
        }
        return this;
    }
}
