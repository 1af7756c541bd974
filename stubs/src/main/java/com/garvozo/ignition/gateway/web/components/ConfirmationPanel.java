// Stand-in for the platform's confirm/cancel panel in front of a task: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ConfirmationPanel extends ConfigPanel {

    public ConfirmationPanel(IConfigPage configPage, ConfigPanel returnPanel, IConfirmedTask task, String title, String message) {
        this(configPage, returnPanel, task, Model.of(title), Model.of(message));
    }

    public ConfirmationPanel(IConfigPage configPage, ConfigPanel returnPanel, IConfirmedTask task, IModel<String> title, IModel<String> message) {
        super(null, title.getObject(), configPage, returnPanel);
        add(new Label("message", message));
        add(new Link<Void>("confirm") {
            @Override
            public void onClick() {
                try {
                    task.execute(this);
                    onConfirm(ConfirmationPanel.this);
                } catch (Exception e) {
                    error(e.getMessage());
                }
            }
        });
        add(new Link<Void>("cancel") {
            @Override
            public void onClick() {
                configPage.setConfigPanel(returnPanel);
            }
        });
    }

    /** Runs after the task; goes back to the return panel. */
    public void onConfirm(ConfigPanel owner) {
        configPage.setConfigPanel(returnPanel);
    }
}
