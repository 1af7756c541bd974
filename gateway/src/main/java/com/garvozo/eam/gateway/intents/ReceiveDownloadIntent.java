/*
 * Pairs download requests with incoming file streams by integer id. A caller registers a
 * CompletableFuture under the id with addPendingFuture before the stream arrives. receive then
 * takes that future out of the map and completes it with the streamed object's file path. The map
 * is a ConcurrentHashMap, so registration, removal and receipt may run on different threads.
 */
package com.garvozo.eam.gateway.intents;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.impl.codecs.SimpleStreamAwareObject;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives a streamed file for a pending download id and completes the future registered for it
 * with the local path of the file, or with null when the sender had no file.
 */
@IntentInfo(
    system = "EAM",
    task = "receiveDownload",
    description = "Receives a file downloaded from a remote EAM gateway"
)
public class ReceiveDownloadIntent implements Intent<SimpleStreamAwareObject, Void> {

    public static final String NAME = "RECV_DOWNLOAD";

    /**
     * Futures waiting for a file, keyed by download id.
     */
    private final Map<Integer, CompletableFuture<String>> pendingFutures = new ConcurrentHashMap<>();

    private final LoggerEx logger = LoggerEx.newBuilder().build("EAM.intents.ReceiveDownloadIntent");

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, SimpleStreamAwareObject download) throws Exception {
        // remove rather than get, so a second delivery with the same id finds nothing and is only
        // logged, and each future is completed at most once.
        CompletableFuture<String> future = pendingFutures.remove(download.getId());
        if (future == null) {
            logger.warnf("No pending download with id %d for the file from '%s'", download.getId(), sourceServerAddr);
        } else {
            future.complete(download.getFilePath());
        }
        // The intent's reply type is Void, so nothing is returned to the sender.
        return null;
    }

    /**
     * put replaces any future already registered under the same id; the replaced future can no
     * longer be completed by receive.
     */
    public void addPendingFuture(Integer downloadId, CompletableFuture<String> future) {
        pendingFutures.put(downloadId, future);
    }

    /**
     * Drops a registration without completing its future.
     */
    public void removePendingFuture(Integer downloadId) {
        pendingFutures.remove(downloadId);
    }
}
