// Stand-in for the platform's task run once the user confirms it: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.Page;

public interface IConfirmedTask extends Serializable {
    /** Returns the page to go to next, or null to stay. */
    Class<? extends Page> execute(Component owner) throws Exception;
}
