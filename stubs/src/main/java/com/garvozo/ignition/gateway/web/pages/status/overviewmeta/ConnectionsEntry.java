// Stand-in for the platform's "connections" entry of the status overview: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionsEntry implements Serializable {
    private final String title;
    private final String link;
    private final String iconPath;
    private final List<InfoLine> lines = new ArrayList<>();

    public ConnectionsEntry(String title, String link, String iconPath) {
        this.title = title;
        this.link = link;
        this.iconPath = iconPath;
    }

    public ConnectionsEntry addLine(String text, boolean error) {
        lines.add(new InfoLine(text, error));
        return this;
    }
}
