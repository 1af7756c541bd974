// Stand-in for the platform's configuration page that shows one config panel at a time: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.pages;

import java.io.Serializable;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import org.apache.wicket.markup.html.link.Link;

public interface IConfigPage extends Serializable {
    void setConfigPanel(ConfigPanel panel);

    /** A link that shows the handler's panel when clicked. */
    default Link<Void> createLink(String id, IConfigLinkHandler handler) {
        return new Link<Void>(id) {
            @Override
            public void onClick() {
                setConfigPanel(handler.newPanel());
            }
        };
    }

    interface IConfigLinkHandler {
        ConfigPanel newPanel();
    }
}
