// Stand-in for the platform's client context, implemented by the stand-in client. Not the platform's code.
package com.garvozo.ignition.client.model;

public interface ClientContext {
    Object getModule(String moduleId);
}
