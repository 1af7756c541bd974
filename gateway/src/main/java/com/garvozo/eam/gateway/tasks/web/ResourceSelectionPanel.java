/*
 * Shows one selectable resource row: a checkbox bound to the caller's Boolean model next to a
 * label showing the resource path.
 */
package com.garvozo.eam.gateway.tasks.web;

import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class ResourceSelectionPanel extends Panel {
    /**
     * Package-visible, so other classes in this package can reach the checkbox directly.
     */
    CheckBox selectedBox;

    public ResourceSelectionPanel(String id, Model<String> resPath, Model<Boolean> selectionModel) {
        super(id);
        selectedBox = new CheckBox("selected", selectionModel);
        add(selectedBox);
        org.apache.wicket.markup.html.basic.Label lbl = new org.apache.wicket.markup.html.basic.Label("resourcePath",
                                                                                                      resPath);
        add(lbl);
    }
}
