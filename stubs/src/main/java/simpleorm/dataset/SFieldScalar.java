// Stand-in for SimpleORM's scalar (column) field: written from the module's calls; not the platform's code.
package simpleorm.dataset;

public abstract class SFieldScalar extends SFieldMeta {
    protected SFieldScalar(SRecordMeta<?> recordMeta, String fieldName, SFieldFlags... flags) {
        super(recordMeta, fieldName, flags);
    }

    /** SQL type of the column, for the table this field lives in. */
    public abstract String getSqlType();

    /** Converts a value read from JDBC or given by a caller into this field's Java type. */
    public abstract Object convert(Object value);
}
