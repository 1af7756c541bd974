// Stand-in for the platform's data type: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.sqltags.model.types;

import java.util.Date;

public enum DataType {
    Int4, Int8, Float8, Boolean, String, Text, DateTime;

    /** The data type for values of the class, or null when there is none. */
    public static DataType getTypeForClass(Class<?> c) {
        if (c == null) {
            return null;
        }
        if (c == int.class || c == short.class || c == byte.class || c == java.lang.Integer.class
            || c == java.lang.Short.class || c == java.lang.Byte.class) {
            return Int4;
        }
        if (c == long.class || c == java.lang.Long.class) {
            return Int8;
        }
        if (c == float.class || c == double.class || c == java.lang.Float.class || c == java.lang.Double.class) {
            return Float8;
        }
        if (c == boolean.class || c == java.lang.Boolean.class) {
            return Boolean;
        }
        if (c == java.lang.String.class) {
            return String;
        }
        if (Date.class.isAssignableFrom(c)) {
            return DateTime;
        }
        return null;
    }
}
