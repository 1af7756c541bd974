/*
 * Registers the two EAM query bindings with the vision client, using one static instance of each
 * that every call shares. Each binding is added only when no binding with its type key is already
 * registered, so repeated calls add no duplicates.
 */
package com.garvozo.eam;

import com.garvozo.eam.binding.QueryAgentHistoryBinding;
import com.garvozo.eam.binding.QueryAgentStatusBinding;
import com.garvozo.vision.api.client.VisionClientInterface;
import com.garvozo.vision.api.client.binding.BindingType;

public class VisionFunctionBindingInit {

    private static final QueryAgentHistoryBinding HISTORY_BINDING = new QueryAgentHistoryBinding();
    private static final QueryAgentStatusBinding STATUS_BINDING = new QueryAgentStatusBinding();

    public static void setupBindings(Object visionModule) {
        // The argument is untyped; anything that is not a VisionClientInterface throws
        // ClassCastException here.
        VisionClientInterface vision = (VisionClientInterface) visionModule;


        BindingType existingBinding = vision.getBindingType(HISTORY_BINDING.getTypeKey());
        if (existingBinding == null) {
            vision.addExtensibleBindingType(HISTORY_BINDING);
        }

        existingBinding = vision.getBindingType(STATUS_BINDING.getTypeKey());
        if (existingBinding == null) {
            vision.addExtensibleBindingType(STATUS_BINDING);
        }

    }
}
