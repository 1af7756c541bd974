// Stand-in for the platform's property helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public enum PropertyUtils {
    ;

    /** The values of the public static fields of source whose values are of the given type, in declaration order. */
    @SuppressWarnings("unchecked")
    public static <P> P[] values(Class<?> source, Class<P> type) {
        List<P> ret = new ArrayList<>();
        for (Field f : source.getFields()) {
            try {
                if (Modifier.isStatic(f.getModifiers()) && type.isInstance(f.get(null))) {
                    ret.add(type.cast(f.get(null)));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return ret.toArray((P[]) Array.newInstance(type, 0));
    }
}
