// Stand-in for the platform's data route renderer: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes;

@FunctionalInterface
public interface ResponseRenderer {
    String render(Object value) throws Exception;
}
