// Stand-in for the platform's cron schedule editor: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.markup.html.panel.Panel;

public class CronScheduleEditorPanel extends Panel {
    public CronScheduleEditorPanel(String id) {
        super(id);
    }
}
