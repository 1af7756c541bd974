// Stand-in for the platform's message object carrying one file and an id: written from the module's calls; not the platform's code.
package com.garvozo.metro.impl.codecs;

import com.garvozo.metro.api.codecs.CodecAwareObject;
import com.garvozo.metro.api.codecs.FileStreamAwareObject;

/** Without a file path only the id travels, e.g. to report that the file was not found. */
public class SimpleStreamAwareObject implements FileStreamAwareObject, CodecAwareObject {
    private String filePath;
    private final int id;
    private String fileName;

    public SimpleStreamAwareObject(int id) {
        this.id = id;
    }

    public SimpleStreamAwareObject(String filePath, int id, String fileName) {
        this.filePath = filePath;
        this.id = id;
        this.fileName = fileName;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getId() {
        return id;
    }

    @Override
    public String getCodecId() {
        return "_file_";
    }
}
