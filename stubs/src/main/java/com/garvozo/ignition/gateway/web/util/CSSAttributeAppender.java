// Stand-in for the platform's behaviour adding a CSS class: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.util;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.model.Model;

public class CSSAttributeAppender extends AttributeModifier {
    public CSSAttributeAppender(String cssClass) {
        super("class", Model.of(cssClass));
    }

    @Override
    protected String newValue(String currentValue, String appendValue) {
        return currentValue == null || currentValue.isEmpty() ? appendValue : currentValue + " " + appendValue;
    }
}
