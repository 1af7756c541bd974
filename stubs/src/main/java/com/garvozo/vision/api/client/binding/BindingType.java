// Stand-in for a Vision binding type that modules add. Not the platform's code.
package com.garvozo.vision.api.client.binding;

import java.util.List;
import java.util.Map;

import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;

public interface BindingType {
    String getTypeKey();

    String getTitleKey();

    String getCategoryKey();

    List<BindingParameter<?>> getParameters();

    Class<?> getReturnType();

    Object execute(ClientContext context, GatewayInterface gateway, Map<String, Object> values) throws BindingException;
}
