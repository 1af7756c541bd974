/*
 * Tests how ReceiveDownloadIntent completes futures registered under numeric transfer ids. A
 * received file completes only the future with its id, using the local path, and an arrival
 * carrying only the id completes it with null. An arrival after the future was removed completes
 * nothing.
 */
package com.garvozo.eam.gateway.intents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.impl.codecs.SimpleStreamAwareObject;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ReceiveDownloadIntentTest {

    private final ReceiveDownloadIntent intent = new ReceiveDownloadIntent();
    private final ServerId agent = new ServerId("agent1", ServerId.Role.Unspecified);

    @Test
    void downloadCompletesOnlyTheFutureOfItsId() throws Exception {
        CompletableFuture<String> backup = new CompletableFuture<>();
        CompletableFuture<String> module = new CompletableFuture<>();
        intent.addPendingFuture(7, backup);
        intent.addPendingFuture(8, module);

        intent.receive(agent, new SimpleStreamAwareObject("/tmp/recv/backup.gwbk", 7, "backup.gwbk"));
        // getNow returns "pending" while the future is still open, so a missed completion shows
        // that word in the failure message.
        assertEquals("/tmp/recv/backup.gwbk", backup.getNow("pending"));
        assertFalse(module.isDone());

        // the sender had no such file: only the id travels
        intent.receive(agent, new SimpleStreamAwareObject(8));
        assertTrue(module.isDone());
        assertNull(module.get());
    }

    @Test
    void downloadAfterTheWaiterGaveUpCompletesNothing() throws Exception {
        CompletableFuture<String> timedOut = new CompletableFuture<>();
        intent.addPendingFuture(9, timedOut);
        // Acts like a waiter that timed out: after removal, id 9 has no future left to complete.
        intent.removePendingFuture(9);

        intent.receive(agent, new SimpleStreamAwareObject("/tmp/recv/late.modl", 9, "late.modl"));
        assertFalse(timedOut.isDone());
    }
}
