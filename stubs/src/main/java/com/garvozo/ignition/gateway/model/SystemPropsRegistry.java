// Stand-in for the platform's registry of modules' system property descriptors: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.garvozo.ignition.common.SystemProp;

public final class SystemPropsRegistry {
    private static final List<SystemProp<?>> PROPS = new CopyOnWriteArrayList<>();

    private SystemPropsRegistry() {
    }

    public static void add(List<? extends SystemProp<?>> props) {
        PROPS.addAll(props);
    }

    public static List<SystemProp<?>> getAll() {
        return List.copyOf(PROPS);
    }
}
