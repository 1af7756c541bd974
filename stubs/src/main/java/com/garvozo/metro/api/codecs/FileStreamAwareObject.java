// Stand-in for the platform's message object carrying a file: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.codecs;

import java.io.Serializable;

/** The file at getFilePath travels with the object; the receiver sees the path of its local copy. */
public interface FileStreamAwareObject extends Serializable {
    String getFilePath();

    void setFilePath(String filePath);
}
