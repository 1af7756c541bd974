// Stand-in for the platform's listener on changes of the reachable servers: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

public interface RouteChangeListener {
    void routesChanged();
}
