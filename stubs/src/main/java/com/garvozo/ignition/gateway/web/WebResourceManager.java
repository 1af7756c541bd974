// Stand-in for the platform's web resource manager: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import org.apache.wicket.core.request.handler.IPageRequestHandler;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.cycle.RequestCycle;

public class WebResourceManager {
    private final int httpPort;
    private final NavigationModel navigationModel = new NavigationModel();

    public WebResourceManager(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public NavigationModel getNavigationModel() {
        return navigationModel;
    }

    /** Shows the panel on the config page of the current request. */
    public void setResponseConfigPanel(ConfigPanel panel) {
        IRequestHandler handler = RequestCycle.get().getActiveRequestHandler();
        if (!(handler instanceof IPageRequestHandler h) || !(h.getPage() instanceof IConfigPage page)) {
            throw new IllegalStateException("The current request is not on a config page");
        }
        page.setConfigPanel(panel);
    }
}
