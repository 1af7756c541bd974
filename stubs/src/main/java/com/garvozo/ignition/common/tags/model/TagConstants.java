// Stand-in for the platform's tag path constants: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.tags.paths.BasicTagPath;

public class TagConstants {
    public static final String TYPES_FOLDER = "_types_";

    public static boolean isTypePath(TagPath path) {
        String p = path.toStringPartial();
        return p.equals(TYPES_FOLDER) || p.startsWith(TYPES_FOLDER + "/");
    }

    public static TagPath makeNonTypePath(TagPath path) {
        if (!isTypePath(path)) {
            return path;
        }
        String p = path.toStringPartial();
        return BasicTagPath.of(path.getSource(), p.length() > TYPES_FOLDER.length() ? p.substring(TYPES_FOLDER.length() + 1) : "");
    }
}
