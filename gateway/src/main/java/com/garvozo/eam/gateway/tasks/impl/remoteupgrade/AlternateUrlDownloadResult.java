package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

@IntentInfo(
    system = "EAM",
    task = "alternateUrlDownloadResult",
    description = "Sends the results of downloading an upgrade zip file"
)
public class AlternateUrlDownloadResult implements Intent<String, Void> {

    /**
     * A map where keys correspond to a serverId and the value is a completable future that will have
     * its value set in the receive function of this class. Each upgrade performed will add an entry to
     * this map and this map's entries should be removed when the upgrade is complete.
     */
    private final Map<ServerId, CompletableFuture<String>> futuresMap = Maps.newConcurrentMap();

    private final LoggerEx logger = LoggerEx.newBuilder().build("EAM.Tasks.RemoteUpgrade." + this.getClass().getSimpleName());
    public static final String NAME = "AlternateUrlDownloadResult";

    public static DiagnosticIdentifier getIntentDiagnosticId() {
        IntentInfo intentInfo = AlternateUrlDownloadResult.class.getAnnotation(IntentInfo.class);

        return DiagnosticIdentifier.create()
                .system(intentInfo.system())
                .task(intentInfo.task())
                .description(intentInfo.description())
                .implementation(NAME);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, String downloadResult) throws Exception {
        // Removing the entry means each future is completed at most once. A second result for the
        // same server finds nothing and is logged.
        CompletableFuture<String> future = futuresMap.remove(sourceServerAddr);

        if (future == null) {
            // No future is waiting for this server, so there is nothing to complete.
            logger.error(String.format("No waiting future found for server '%s', the remote upgrade prep task may need to be manually cancelled.",
                    sourceServerAddr.toDescriptiveString()));
        } else {
            // Any text other than exactly "SUCCESS" becomes the message of the exception that
            // completes the future.
            if ("SUCCESS".equals(downloadResult)) {
                future.complete(downloadResult);
            } else {
                Exception e = new Exception(downloadResult);
                future.completeExceptionally(e);
            }
        }

        // The return value for this intent isn't used, return null.
        return null;
    }

    public void failed(ServerId sourceServerAddr, Throwable error) {
        logger.error("AlternateUrlDownloadResult intent failed while receiving data:", error);
    }

    /**
     * A second future for the same server replaces the first one in the map.
     */
    public void addPendingFuture(ServerId serverId, CompletableFuture<String> future) {
        CompletableFuture<String> existing = futuresMap.put(serverId, future);
        if (existing != null && existing != future) {
            logger.warnf("Existing Future found for serverId '%s'. It will be cancelled now.", serverId.toDescriptiveString());
            existing.cancel(true);
        }
    }

    /**
     * Needed when an upgrade ends without a result arriving, so the entry does not stay in the
     * map.
     */
    public void removePendingFuture(ServerId serverId) {
        futuresMap.remove(serverId);
    }
}
