// Stand-in for the platform's execution manager: one-shot and named repeating jobs on a scheduled thread pool: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.garvozo.ignition.common.util.LoggerEx;

public class ExecutionManager {
    private static final LoggerEx log = LoggerEx.newBuilder().build("gateway.ExecutionManager");

    private final ScheduledExecutorService executor;
    private final Map<String, ScheduledFuture<?>> registered = new ConcurrentHashMap<>();

    public ExecutionManager(int threads) {
        AtomicInteger n = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(threads, r -> {
            Thread t = new Thread(r, "gateway-exec-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public ScheduledFuture<?> executeOnce(Runnable command) {
        return executeOnce(command, 0, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> executeOnce(Runnable command, long delayMillis) {
        return executeOnce(command, delayMillis, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> executeOnce(Runnable command, long delay, TimeUnit unit) {
        return executor.schedule(guard(command), delay, unit);
    }

    /** Runs the command every rate milliseconds under owner/name, replacing a job of that name. */
    public void register(String owner, String name, Runnable command, int rateMillis) {
        register(owner, name, command, rateMillis, TimeUnit.MILLISECONDS);
    }

    public void register(String owner, String name, Runnable command, int rate, TimeUnit unit) {
        ScheduledFuture<?> old = registered.put(owner + "/" + name, executor.scheduleWithFixedDelay(guard(command), 0, rate, unit));
        if (old != null) {
            old.cancel(false);
        }
    }

    public void unRegister(String owner, String name) {
        ScheduledFuture<?> f = registered.remove(owner + "/" + name);
        if (f != null) {
            f.cancel(false);
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    // A failing run is logged; a repeating job keeps its schedule.
    private static Runnable guard(Runnable command) {
        return () -> {
            try {
                command.run();
            } catch (Throwable t) {
                log.error("Uncaught error in scheduled job", t);
            }
        };
    }
}
