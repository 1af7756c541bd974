// Stand-in for the platform's "systems" entry of the status overview: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import java.io.Serializable;

public class SystemsEntry implements Serializable {
    private final String title;
    private final InfoLine line;
    private final String link;

    public SystemsEntry(String title, InfoLine line, String link) {
        this.title = title;
        this.line = line;
        this.link = link;
    }
}
