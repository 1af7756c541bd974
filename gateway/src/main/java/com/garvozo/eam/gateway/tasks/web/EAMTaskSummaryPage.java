/*
 * Shows a task's summary as a config panel that wraps an EAMTaskSummaryPanel. It passes along the
 * data model and the summary items it is given.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.model.IModel;

public class EAMTaskSummaryPage extends ConfigPanel {

    public EAMTaskSummaryPage(IConfigPage configPage, ConfigPanel parentPanel,
        IModel<? extends List<? extends PersistentRecord>> dataModel,
        List<EAMTaskSummaryPanel.SummaryItem> taskProperties) {

        super("eam.tasks.Summary.Title", configPage, parentPanel);

        EAMTaskSummaryPanel panel = new EAMTaskSummaryPanel("taskSummaryPanel", dataModel, taskProperties);
        add(panel);
    }

	/**
	 * Returns returnPanel's menu location instead of one of its own, so the summary sits under the
	 * parent's menu entry.
	 */
	@Override
	public Pair<String, String> getMenuLocation() {
		return returnPanel.getMenuLocation();
	}
}
