// Stand-in for the platform's data type class: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.sqltags.model.types;

public enum DataTypeClass {
    Integer(DataType.Int4, java.lang.Integer.class),
    Float(DataType.Float8, java.lang.Double.class);

    private final DataType dataType;
    private final Class<?> javaType;

    DataTypeClass(DataType dataType, Class<?> javaType) {
        this.dataType = dataType;
        this.javaType = javaType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The class with this ordinal value. */
    public static DataTypeClass getTypeForValue(int value) {
        return values()[value];
    }
}
