// Stand-in for the platform's model of a localised string that falls back to its key: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.common.BundleUtil;
import org.apache.wicket.model.IModel;

public class LenientResourceModel implements IModel<String> {
    private final String key;

    public LenientResourceModel(String key) {
        this.key = key;
    }

    @Override
    public String getObject() {
        return BundleUtil.get().getStringLenient(key);
    }
}
