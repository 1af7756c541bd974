/*
 * Manages the singleton event thresholds resource and forwards each non-null update to named
 * listeners registered by other components.
 */
package com.garvozo.eam.gateway.module;

import com.garvozo.eam.gateway.module.controller.EventThresholds;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class EventThresholdHandler extends SingletonResourceHandler<EventThresholds> {
    /**
     * Keyed by listener name, so adding under an existing name replaces the earlier listener, and
     * removal needs that same name.
     */
    private final Map<String, Consumer<EventThresholds>> listeners = new HashMap<>();

    public EventThresholdHandler(GatewayContext context) {
        super(context, EamResourceTypeMetas.EVENT_THRESHOLDS_META);
    }

    public void addListener(String listenerName, Consumer<EventThresholds> listener) {
        listeners.put(listenerName, listener);
    }

    public void removeListener(String listenerName) {
        listeners.remove(listenerName);
    }

    @Override
    protected void onResourceUpdated(@Nullable EventThresholds resource) {
        super.onResourceUpdated(resource);

        // A null resource notifies nobody. Otherwise every listener gets the update after the base
        // handler has processed it.
        if (resource != null)
            listeners.values().forEach((listener) -> listener.accept(resource));
    }

}
