// Stand-in for the platform's web resource manager: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web;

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
}
