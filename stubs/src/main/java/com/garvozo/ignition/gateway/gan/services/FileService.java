// Stand-in for the platform's service over the files a gateway received in parts: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan.services;

import java.io.File;

import org.apache.commons.io.FileUtils;

/** Partly received files lie in the network's file folder, in a folder per transfer (the file uuid). */
public interface FileService {
    /** The size of the received part of the file at the given path below the file folder, or 0. */
    long getPartialFileSize(String[] pathParts);

    /** Deletes a transfer's folder. */
    boolean deleteFile(String fileUuid);

    class Local implements FileService {
        private final File folder;

        public Local(File folder) {
            this.folder = folder;
        }

        @Override
        public long getPartialFileSize(String[] pathParts) {
            File file = folder;
            for (String part : pathParts) {
                file = new File(file, part);
            }
            return file.isFile() ? file.length() : 0L;
        }

        @Override
        public boolean deleteFile(String fileUuid) {
            File dir = new File(folder, fileUuid);
            return FileUtils.deleteQuietly(dir) || !dir.exists();
        }
    }
}
