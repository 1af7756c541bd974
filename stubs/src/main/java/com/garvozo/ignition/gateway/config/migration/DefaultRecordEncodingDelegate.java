// Stand-in for the platform's record-to-JSON encoder used by migrations: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config.migration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionServiceException;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldReference;
import simpleorm.dataset.SQueryMode;
import simpleorm.dataset.SRecordInstance;

/**
 * A field is written under its name with the first letter lower-cased, unless renamed; a reference field as the
 * reference name of the record it points to. Identity fields and the key columns of reference fields are left out.
 */
public class DefaultRecordEncodingDelegate {
    public interface FieldEncoder {
        void encode(PersistentRecord record, JsonObject json);
    }

    private final Map<SFieldMeta, String> customNames;
    private final Set<SFieldMeta> secretFields;
    private final Set<SFieldMeta> ignoredFields;
    private final Map<SFieldMeta, FieldEncoder> fieldEncoders;
    private final Function<SRecordInstance, String> referenceName;

    /** secretFields are written as embedded secrets, encrypted by the system encryption service. */
    public DefaultRecordEncodingDelegate(Map<SFieldMeta, String> customNames, Set<SFieldMeta> secretFields,
                                         Set<SFieldMeta> ignoredFields, Map<SFieldMeta, FieldEncoder> fieldEncoders,
                                         Function<SRecordInstance, String> referenceName) {
        this.customNames = customNames;
        this.secretFields = secretFields;
        this.ignoredFields = ignoredFields;
        this.fieldEncoders = fieldEncoders;
        this.referenceName = referenceName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The value of the record's "Name" field. */
    public static String getReferenceName(SRecordInstance record) {
        SFieldMeta name = record.getMeta().getField("Name");
        Object value = name == null ? null : record.getObject(name);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public JsonElement encodeRecord(RecordEncodingContext context) {
        PersistentRecord record = context.getPersistentRecord();
        Set<SFieldMeta> keyColumns = new HashSet<>();
        record.getMeta().getFieldMetas().forEach(f -> {
            if (f instanceof SFieldReference<?> ref) {
                keyColumns.addAll(ref.getForeignKeyFields());
            }
        });
        JsonObject json = new JsonObject();
        for (SFieldMeta f : record.getMeta().getFieldMetas()) {
            if (ignoredFields.contains(f) || keyColumns.contains(f) || f instanceof IdentityField) {
                continue;
            }
            if (fieldEncoders.containsKey(f)) {
                fieldEncoders.get(f).encode(record, json);
                continue;
            }
            String name = customNames.getOrDefault(f,
                Character.toLowerCase(f.getFieldName().charAt(0)) + f.getFieldName().substring(1));
            if (f instanceof ReferenceField ref) {
                SRecordInstance target = record.findReference(ref, SQueryMode.SREAD_ONLY);
                json.addProperty(name, target == null ? null : referenceName.apply(target));
            } else if (secretFields.contains(f) && record.getObject(f) != null) {
                json.add(name, secret(record.getString(f)));
            } else {
                json.add(name, toJson(record.getObject(f)));
            }
        }
        return json;
    }

    private static JsonElement secret(String value) {
        Plaintext plaintext = Plaintext.fromString(value, StandardCharsets.UTF_8);
        try {
            JsonElement ciphertext = IgnitionGateway.get().getSystemEncryptionService().encryptToJson(plaintext);
            return new SecretConfig.GsonAdapter().serialize(SecretConfig.embedded(ciphertext), SecretConfig.class, null);
        } catch (SystemEncryptionServiceException e) {
            throw new IllegalStateException("Could not encrypt a secret field", e);
        } finally {
            plaintext.clear();
        }
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Boolean b) {
            return new JsonPrimitive(b);
        } else if (value instanceof Number n) {
            return new JsonPrimitive(n);
        } else if (value instanceof Enum<?> e) {
            return new JsonPrimitive(e.name());
        } else if (value instanceof Date d) {
            return new JsonPrimitive(d.getTime());
        } else if (value instanceof byte[] bytes) {
            return new JsonPrimitive(Base64.getEncoder().encodeToString(bytes));
        }
        return new JsonPrimitive(value.toString());
    }

    public static final class Builder {
        private final Map<SFieldMeta, String> customNames = new HashMap<>();
        private final Set<SFieldMeta> ignoredFields = new HashSet<>();
        private final Map<SFieldMeta, FieldEncoder> fieldEncoders = new HashMap<>();

        public Builder ignoreField(SFieldMeta field) {
            ignoredFields.add(field);
            return this;
        }

        public Builder withCustomFieldName(SFieldMeta field, String name) {
            customNames.put(field, name);
            return this;
        }

        public Builder withFieldEncoder(SFieldMeta field, FieldEncoder encoder) {
            fieldEncoders.put(field, encoder);
            return this;
        }

        public DefaultRecordEncodingDelegate build() {
            return new DefaultRecordEncodingDelegate(customNames, Set.of(), ignoredFields, fieldEncoders,
                DefaultRecordEncodingDelegate::getReferenceName);
        }
    }
}
