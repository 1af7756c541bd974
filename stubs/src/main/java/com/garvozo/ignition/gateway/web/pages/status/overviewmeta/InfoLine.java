// Stand-in for the platform's line of text in a status overview entry: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import java.io.Serializable;

public class InfoLine implements Serializable {
    private final String text;
    private final boolean error;

    public InfoLine(String text, boolean error) {
        this.text = text;
        this.error = error;
    }
}
