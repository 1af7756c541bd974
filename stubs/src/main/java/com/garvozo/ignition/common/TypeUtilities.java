// Stand-in for the platform's value conversion helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

import java.util.Date;

public final class TypeUtilities {
    private TypeUtilities() {
    }

    /** Booleans give 1/0, numbers their int value, text is parsed; null stays null. */
    public static Integer toInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean b) {
            return b ? 1 : 0;
        }
        if (value instanceof Number n) {
            return n.intValue();
        }
        return (int) Double.parseDouble(value.toString().trim());
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        if (value instanceof Number n) {
            return n.longValue();
        }
        if (value instanceof Date d) {
            return d.getTime();
        }
        String s = value.toString().trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(s);
        }
    }

    private static Double toDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean b) {
            return b ? 1.0 : 0.0;
        }
        return value instanceof Number n ? n.doubleValue() : Double.parseDouble(value.toString().trim());
    }

    private static Boolean toBool(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        String s = value.toString().trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equals("1");
    }

    /** Converts a value to the given type: numbers, booleans, strings, enums (by name) and dates (from epoch ms). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object coerce(Object value, Class<?> target) {
        if (value == null || target.isInstance(value)) {
            return value;
        }
        if (target == String.class) {
            return value.toString();
        }
        if (target == Integer.class || target == int.class) {
            return toInteger(value);
        }
        if (target == Long.class || target == long.class) {
            return toLong(value);
        }
        if (target == Double.class || target == double.class) {
            return toDouble(value);
        }
        if (target == Float.class || target == float.class) {
            return toDouble(value).floatValue();
        }
        if (target == Short.class || target == short.class) {
            return toInteger(value).shortValue();
        }
        if (target == Byte.class || target == byte.class) {
            return toInteger(value).byteValue();
        }
        if (target == Boolean.class || target == boolean.class) {
            return toBool(value);
        }
        if (target.isEnum()) {
            return Enum.valueOf((Class<Enum>) target, value.toString().trim());
        }
        if (target == Date.class) {
            return new Date(toLong(value));
        }
        throw new ClassCastException("Cannot coerce " + value.getClass().getName() + " to " + target.getName());
    }
}
