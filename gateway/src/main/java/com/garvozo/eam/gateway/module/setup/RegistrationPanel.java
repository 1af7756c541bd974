/*
 * Panel showing the value of the given model in a single label, registerStatus. The label reads
 * the model each time it renders.
 */
package com.garvozo.eam.gateway.module.setup;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class RegistrationPanel extends Panel
{
    public RegistrationPanel(String id, IModel<?> model)
    {
        super(id);

        Label registerStatus = new Label("registerStatus", model);
        add(registerStatus);
    }
}
