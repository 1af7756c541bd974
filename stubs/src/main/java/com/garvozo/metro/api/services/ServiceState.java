// Stand-in for the platform's state of a remote service: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.services;

public enum ServiceState {
    Available, NotDefined, ServerUnavailable
}
