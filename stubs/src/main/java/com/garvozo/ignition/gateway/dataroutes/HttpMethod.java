// Stand-in for the platform's HTTP method of a data route: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET, POST, DELETE
}
