// Stand-in for the platform's description of a resumable file transfer: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

/** Sends localFilePath from startByte into the receiver's folder named fileUuid. */
public class PartialFileInfo {
    public final String localFilePath;
    public final long startByte;
    public final String fileUuid;

    public PartialFileInfo(String localFilePath, long startByte, String fileUuid) {
        this.localFilePath = localFilePath;
        this.startByte = startByte;
        this.fileUuid = fileUuid;
    }
}
