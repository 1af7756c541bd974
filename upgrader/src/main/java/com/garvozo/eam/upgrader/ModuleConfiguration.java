/*
 * Reads a JSON object of module ids to entries from one file with a lenient Gson parser and keeps
 * it in a sorted map. Callers can repoint one module at a new filename while its other fields
 * stay, then write the map back, pretty-printed, to the same path. Parsing happens once in the
 * constructor, and upgradeModule changes only memory until save is called.
 */
package com.garvozo.eam.upgrader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Models the modules configuration JSON file, mapping module ids to their entries, and allows
 * pointing a module at a new .modl file and writing the result back.
 */
public final class ModuleConfiguration {

    /**
     * Lenient parsing accepts loosely formed JSON, and pretty printing writes the saved file
     * indented.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().setPrettyPrinting().create();

    /**
     * Fixes the generic function to the parse signature, so a method reference with checked
     * exceptions can be stored and called.
     */
    private interface Parser extends FragileFunction<Path, TreeMap<String, ModuleConfigEntry>, JsonSyntaxException> {
    }

    @FunctionalInterface
    private interface FragileFunction<T, U, E extends Throwable> {
        U accept(T input) throws E, IOException;
    }

    private final Path modulesConfigJson;
    private final TreeMap<String, ModuleConfigEntry> idsToEntries;

    public ModuleConfiguration(Path filePath) throws ModuleConfigurationException {
        modulesConfigJson = filePath;
        try {
            Parser parser = ModuleConfigEntry::parse;
            // Gson returns null for empty input, so the map may be null from here on.
            idsToEntries = parser.accept(modulesConfigJson);
        } catch (JsonSyntaxException | IOException e) {
            throw new ModuleConfigurationException("Error parsing module configuration: " + e.getMessage());
        }
    }

    public Map<String, ModuleConfigEntry> getEntries() {
        // A null map is reported as no entries.
        if (idsToEntries == null) {
            return Collections.emptyMap();
        }
        // Read-only view, so later upgrades show through it.
        return Collections.unmodifiableMap(idsToEntries);
    }

    public void upgradeModule(String moduleId, String modlFilePath) {
        if (idsToEntries != null) {
            // Unknown ids are left alone; since fields are final, the entry is rebuilt, so
            // upgradeModule("a", "x.modl") gives "a" filename x.modl with its startup, fingerprint
            // and hash unchanged.
            idsToEntries.computeIfPresent(
                moduleId, (id, entry) -> new ModuleConfigEntry(
                    modlFilePath, entry.onStartup, entry.certFingerprint, entry.licenseAgreementHash
                )
            );
        }
    }

    void save() throws IOException {
        if (modulesConfigJson != null && idsToEntries != null) {
            // Overwrites the whole file; Gson skips null fields by default.
            Files.writeString(modulesConfigJson, GSON.toJson(new TreeMap<>(idsToEntries)));
        }
    }

    public static class ModuleConfigurationException extends Exception {

        public ModuleConfigurationException(String message) {
            super(message);
        }
    }

    public static class ModuleConfigEntry {
        /**
         * Captures the generic type so Gson builds entry objects, not plain maps.
         */
        private static final TypeToken<TreeMap<String, ModuleConfigEntry>> TYPE_TOKEN =
            new TypeToken<TreeMap<String, ModuleConfigEntry>>() {};

        private final String filename;
        final String onStartup;
        final String certFingerprint;
        final Long licenseAgreementHash;

        public ModuleConfigEntry(
            String filename,
            String onStartup,
            String certFingerprint,
            Long licenseAgreementHash
        ) {
            this.filename = filename;
            this.onStartup = onStartup;
            this.certFingerprint = certFingerprint;
            this.licenseAgreementHash = licenseAgreementHash;
        }

        private static TreeMap<String, ModuleConfigEntry> parse(Path moduleJson) throws IOException {
            return GSON.fromJson(FileUtils.readFileToString(moduleJson.toFile(), StandardCharsets.UTF_8), TYPE_TOKEN.getType());
        }

        public String getFilename() {
            return filename;
        }
    }

}
