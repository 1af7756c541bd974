// Stand-in for the platform's message queue towards a remote server: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

/**
 * Delivers a message to the intent of that name on the remote server. post does not wait, send
 * reports whether the intent took it, call hands back the intent's result.
 */
public interface MessageQueue {
    int DEFAULT_TIMEOUT_MS = 60000;

    /** Completes with the remote intent's result, or exceptionally. */
    CompletableFuture<Object> deliver(Message message);

    default void post(Message message) {
        deliver(message);
    }

    default void post(String intentName, Object data) {
        post(Message.MessageBuilder.newMessage(intentName).data(data).build());
    }

    default Future<?> send(Message message, BiConsumer<Boolean, Throwable> callback) {
        CompletableFuture<Object> future = deliver(message);
        future.whenComplete((result, error) -> callback.accept(error == null ? Boolean.TRUE : null, error));
        return future;
    }

    default Future<?> send(String intentName, Object data, BiConsumer<Boolean, Throwable> callback, int timeoutMs) {
        return send(Message.MessageBuilder.newMessage(intentName).data(data).timeout(timeoutMs).build(), callback);
    }

    @SuppressWarnings("unchecked")
    default <R> Future<R> call(Message message, BiConsumer<R, Throwable> callback) {
        CompletableFuture<R> future = (CompletableFuture<R>) (CompletableFuture<?>) deliver(message);
        future.whenComplete(callback);
        return future;
    }

    default <R> Future<R> call(String intentName, Object data, BiConsumer<R, Throwable> callback, int timeoutMs) {
        return call(Message.MessageBuilder.newMessage(intentName).data(data).timeout(timeoutMs).build(), callback);
    }
}
