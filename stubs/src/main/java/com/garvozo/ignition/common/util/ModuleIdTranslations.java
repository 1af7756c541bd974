// Stand-in for the platform's table of renamed module ids: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.util;

public final class ModuleIdTranslations {
    private ModuleIdTranslations() {
    }

    /** The current id of a renamed module; the stand-in platform has renamed none, so ids come back unchanged. */
    public static String translate(String moduleId) {
        return moduleId;
    }
}
