/*
 * Builds the task area as a tabbed configuration panel with three tabs: available tasks, scheduled
 * task status and task history. Each tab builds its panel only when getPanel is called. When the
 * constructor gets a tab key, it stores the key and installs that tab's panel at once. A key
 * matching no tab falls back to the available-tasks panel.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.gateway.tasks.web.TaskHistoryDisplay;
import com.garvozo.ignition.gateway.tasks.web.TasksStatusDisplay;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * Where we house the task scheduling page, as well as task status and history pages.
 */
public class EAMTaskTabPage extends TabbedConfigPanel {
    /**
     * These keys serve both as the tab names given to AbstractNamedTab and as the values the
     * constructor's switch compares against.
     */
    public static final String TAB_AVAILABLE = "available";
    public static final String TAB_SCHEDULED = "scheduled";
    public static final String TAB_HISTORY = "history";

    public EAMTaskTabPage(final IConfigPage configPage) {
        // A null key skips the initial-selection block, so TabbedConfigPanel picks the first panel
        // on its own terms.
        this(configPage, null);
    }

    public EAMTaskTabPage(final IConfigPage configPage, String selectedTab) {
        super("eam.EAMTaskPage.title");

        AbstractNamedTab availableTab = new AbstractNamedTab(TAB_AVAILABLE, "eam.EAMTaskPage.AvailableTasks.title") {
            @Override
            public Panel getPanel(String s) {
                // The task page gets this tabbed panel both as a constructor argument and as its
                // action parent, so its actions point back to the enclosing tab container.
                return new EAMTaskPage(configPage, EAMTaskTabPage.this) {
                    @Override
                    protected ConfigPanel getActionParentPanel() {
                        return EAMTaskTabPage.this;
                    }
                };
            }
        };
        addTab(availableTab);
        AbstractNamedTab scheduledTab = new AbstractNamedTab(TAB_SCHEDULED, "eam.EAMTaskPage.ScheduledTasks.title") {
            @Override
            public Panel getPanel(String s) {
                return new TasksStatusDisplay(s, "eam", configPage, EAMTaskTabPage.this);
            }
        };
        addTab(scheduledTab);


        AbstractNamedTab historyTab = new AbstractNamedTab(TAB_HISTORY, "eam.EAMTaskPage.TaskHistory.title") {
            @Override
            public Panel getPanel(String s) {
                return new TaskHistoryDisplay(s);
            }
        };
        addTab(historyTab);

        if (selectedTab != null) {
            // The raw key is stored even when it matches no tab; only the panel shown falls back.
            lastSelectedTab = selectedTab;
            switch (selectedTab) {
                case TAB_AVAILABLE:
                    // All branches build the panel under the same id, config-contents, rather than
                    // the id a tab would receive through getPanel.
                    setPanel(availableTab.getPanel("config-contents"));
                    break;
                case TAB_SCHEDULED:
                    setPanel(scheduledTab.getPanel("config-contents"));
                    break;
                case TAB_HISTORY:
                    setPanel(historyTab.getPanel("config-contents"));
                    break;
                default:
                    // Unknown keys, such as a misspelled tab name, show the available-tasks panel.
                    setPanel(availableTab.getPanel("config-contents"));
            }
        }

    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Places the page under the EAM category menu, with agent-tasks as its entry key.
        return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "agent-tasks");
    }


}
