/*
 * Maps a module ID to the ID it is known by now, together with a flag telling whether the ID
 * changed.
 */
package com.garvozo.eam.upgrader;

public final class ModuleIdTranslations {

    private ModuleIdTranslations() {}
    
    /**
     * Only 'com.garvozo.taghistorian' is renamed, to 'com.garvozo.historian', with the flag set.
     * Any other ID, null included, comes back as given with the flag false.
     */
    public static Translation translate(String moduleId) {
        if ("com.garvozo.taghistorian".equals(moduleId)) {
            return new Translation("com.garvozo.historian", true);
        }
        
        return new Translation(moduleId, false);
    }

    public static class Translation {
        private final String moduleId;
        private final boolean nameChanged;

        public Translation(String moduleId, boolean nameChanged) {
            this.moduleId = moduleId;
            this.nameChanged = nameChanged;
        }

        public String getModuleId() {
            return moduleId;
        }

        public boolean wasNameChanged() {
            return nameChanged;
        }
    }
}
