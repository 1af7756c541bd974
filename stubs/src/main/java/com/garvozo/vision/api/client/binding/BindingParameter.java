// Stand-in for a Vision binding parameter. Not the platform's code.
package com.garvozo.vision.api.client.binding;

import java.util.List;

import com.garvozo.ignition.common.StringPair;

public interface BindingParameter<T> {
    String getName();

    String getKey();

    Class<T> getType();

    T getDefaultValue();

    /** Value and display text of each choice, or null for a free value. */
    List<StringPair> getOptionMap();
}
