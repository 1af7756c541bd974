/*
 * Wizard step that edits one integer setting from the second record of the wizard's model list:
 * the constructor loads it into a field bound to a text box, and applyState writes the edited
 * value back.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

/**
 *  Textbox to enter the max number of agents that can have a task running at the same time
 */
public class ProjectConcurrentGatewaysStep extends WizardStep {

    /**
     * Serves as the settings key, the text field id and the property expression, so it must match
     * the field name for PropertyModel to bind.
     */
    public static final String MAX_CONCURRENT_AGENTS = "maxConcurrentAgents";

    private final JSONKeyValueSettings settings;
    private int maxConcurrentAgents = 0;


    public ProjectConcurrentGatewaysStep(IModel dataModel) {
        super(new LenientResourceModel("eam.tasks.sendProject.otherSettings"), null, dataModel);

        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        // Requires a list of at least two records whose second is a JSONKeyValueSettings;
        // otherwise the cast or get(1) throws.
        settings = (JSONKeyValueSettings) items.get(1);
        Object maxSetting = settings.get(MAX_CONCURRENT_AGENTS);
        // A missing key defaults to 0; a stored non-Integer value fails the cast below.
        if (maxSetting == null) {
            maxConcurrentAgents = 0;
        } else {
            maxConcurrentAgents = (Integer) maxSetting;
        }

        TextField<Integer> concurrentCountFld = new TextField<>(MAX_CONCURRENT_AGENTS, new PropertyModel(this, MAX_CONCURRENT_AGENTS));
        add(new Component[]{concurrentCountFld});
    }


    // Called when the wizard next/last steps are selected
    public void applyState() {
        // Only updates the shared settings object; this step persists nothing itself.
        settings.set(MAX_CONCURRENT_AGENTS, maxConcurrentAgents);
    }
}
