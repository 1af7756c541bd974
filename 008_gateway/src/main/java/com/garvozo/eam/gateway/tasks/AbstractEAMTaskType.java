/*
 * Base for task types in the eam category whose setup wizard adds an agent selection step and a
 * summary step. Each type is private, holds an EAMTaskListener exposed to subclasses, and excludes
 * the controller as a target unless allowControllerAsTarget is overridden.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.eam.gateway.tasks.web.AgentSelectionHolder;
import com.garvozo.eam.gateway.tasks.web.AgentSelectionWizardStep;
import com.garvozo.eam.gateway.tasks.web.EAMTaskSummaryPanel;
import com.garvozo.eam.gateway.tasks.web.EAMTaskSummaryStep;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.AbstractTaskType;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public abstract class AbstractEAMTaskType extends AbstractTaskType {

    /**
     * Transient, so it is not written if the type is serialized.
     */
    transient EAMTaskListener taskListener;

    public AbstractEAMTaskType(String typeId, String bundleKey, boolean canCancel, boolean canSuspend, EAMTaskListener taskListener) {
        super("eam", typeId, bundleKey, canCancel, canSuspend);

        this.taskListener = taskListener;
    }

    @Override
    public boolean isPrivate() {
        return true;
    }

    public boolean allowControllerAsTarget() {
        return false;
    }

    protected EAMTaskListener getTaskListener() {
        return taskListener;
    }

    @Override
    public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
        // The selection step loads its holder lazily from element 1 of the data model, so that
        // list must hold the AgentSelectionHolder settings record at index 1 or the cast fails.
        model.add(new AgentSelectionWizardStep(dataModel, allowControllerAsTarget(), new LoadableDetachableModel<AgentSelectionHolder>() {
            @Override
            protected AgentSelectionHolder load() {
                return (AgentSelectionHolder) dataModel.getObject().get(1);
            }
        }));
    }

    @Override
    public void addWizardSummary(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
        model.add(new EAMTaskSummaryStep(dataModel));
    }

    /**
     * Variant that also passes extra summary items to the summary step.
     */
    public void addWizardSummary(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel, List<EAMTaskSummaryPanel.SummaryItem> taskSettings) {
        model.add(new EAMTaskSummaryStep(dataModel, taskSettings));
    }

    public List<EAMTaskSummaryPanel.SummaryItem> getSummaryItems() {
        // Returns a new, empty list on each call.
        return new ArrayList<>();
    }

    public AbstractEAMTaskSettings findTaskSettings(GatewayContext context, PersistentRecord taskRecord) {
        // The settings record found for this task type must extend AbstractEAMTaskSettings, or the
        // cast fails.
        return (AbstractEAMTaskSettings) super.findProfileSettingsRecord(context, taskRecord);
    }

}
