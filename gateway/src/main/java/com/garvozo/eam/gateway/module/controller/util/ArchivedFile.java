package com.garvozo.eam.gateway.module.controller.util;

import com.garvozo.ignition.common.model.Version;

import java.io.File;
import java.util.Date;
import java.util.Optional;

/**
 * Represents a file backed up by or uploaded to the EAM agent.
 */
public class ArchivedFile {
    private final File theFile;
    private final long crc;
    private Optional<Date> archiveDateOpt = Optional.empty();
    private Optional<String> simpleNameOpt = Optional.empty();
    private Optional<Version> versionOpt = Optional.empty();


    public ArchivedFile(File file, long crc) {
        this.theFile = file;
        this.crc = crc;
    }


    /**
     * Gets the backed up file.
     * @return Return the <code>File</code> represented by this object
     */
    public File getTheFile() {
        return theFile;
    }

    /**
     * Gets the calculated CRC of the backed up file.
     * @return Returns the CRC of the file
     */
    public long getCrc() {
        return crc;
    }

    /**
     * Gets the date the file was backed up. May or may not be present.
     * @return Returns the backup date of the file.
     */
    public Optional<Date> getArchiveDate() {
        return archiveDateOpt;
    }

    /**
     * Sets the date the file was backed up.
     * @param archiveDate The <code>Date</code> to set
     */
    public void setArchiveDate(Date archiveDate) {
        // Optional.of throws NullPointerException on a null date. Once set, the date can be
        // replaced but never cleared back to empty.
        this.archiveDateOpt = Optional.of(archiveDate);
    }

    /**
     * Sort order is newest first: both values are negated, so a later date or a higher version
     * sorts ahead. A pair where neither has both dates nor both versions returns 0, and List.sort
     * keeps such entries in their existing order.
     */
    public static int compare(ArchivedFile first, ArchivedFile second) {
        // compare by archive date if both are present, otherwise by version, newest first

        if (first.getArchiveDate().isPresent() && second.getArchiveDate().isPresent()) {
            return -first.getArchiveDate().get().compareTo(second.getArchiveDate().get());
        }
        else if (first.getVersion().isPresent() && second.getVersion().isPresent()) {
            return -first.getVersion().get().compareTo(second.getVersion().get());
        }
        return 0;
    }

    /**
     * Gets the non-localized name of the file. May or may not be present.
     * @return The simple name of the file
     */
    public Optional<String> getSimpleName() {
        return simpleNameOpt;
    }

    /**
     * Sets the simple non-localized name of the file
     * @param simpleName The file's name
     */
    public void setSimpleName(String simpleName) {
        // A null name throws NullPointerException from Optional.of.
        this.simpleNameOpt = Optional.of(simpleName);
    }


    /**
     * Gets the module version (if the backed up file is a module). May or may not be present.
     * @return The <code>Version</code> of the backed up module
     */
    public Optional<Version> getVersion() {
        return versionOpt;
    }

    /**
     * Sets the module version (if the backed up file is a module).
     * @param version The <code>Version</code> of the backed up module
     */
    public void setVersion(Version version) {
        // A null version throws NullPointerException from Optional.of.
        this.versionOpt = Optional.of(version);
    }
}
