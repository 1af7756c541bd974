/*
 * Wraps EAMTaskSummaryPanel in a wizard step whose title comes from the resource bundle, so a
 * task's summary can be shown as one wizard page.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.List;

import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.model.IModel;

public class EAMTaskSummaryStep extends WizardStep {
    public static final String SEPARATOR = ", ";
    private static final String TITLE = "eam.tasks.Summary.Title";

    public EAMTaskSummaryStep(IModel<? extends List<? extends PersistentRecord>> dataModel) {
        this(dataModel, null);
    }

    public EAMTaskSummaryStep(IModel<? extends List<? extends PersistentRecord>> dataModel,
                              List<EAMTaskSummaryPanel.SummaryItem> taskProperties) {
        super(BundleUtil.get().getString(TITLE), null, (IModel) dataModel);
        // The step and its embedded panel share one data model, and the panel reads the task
        // record and settings from it.
        EAMTaskSummaryPanel panel = new EAMTaskSummaryPanel("taskSummaryPanel", dataModel, taskProperties);
        add(panel);
    }
}
