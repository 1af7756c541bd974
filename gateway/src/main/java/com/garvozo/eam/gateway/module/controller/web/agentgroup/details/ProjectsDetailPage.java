/*
 * Renders a five-column table of the projects on one agent, fetched once at construction from the
 * agent's backup service over the gateway network. The constructor sets agentId and the logger
 * before initComponents, because getProjects reads both. Rows come from a ListView over the
 * fetched list. A no-rows container that spans every column shows only when that list is empty. An
 * agent that is not connected yields an empty list with no message. A fetch that throws logs and
 * displays an error chosen by the agent's platform version.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.details;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.NbspLabel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;

public class ProjectsDetailPage extends ConfigPanel {

    /**
     * Must match the length of HEADERS, because the header and cell loops index by it and the
     * no-rows colspan is built from it.
     */
    private static final int TOTAL_COLUMNS = 5;
    private static final String [] HEADERS = new String[]{
        "Name",
        "Description",
        "Project Source",
        "Last Modified",
        "Last Modified By"
    };

    private static final String TITLE_KEY = "eam.AgentDetails.Other.Projects.Title";
    private static final String NO_ROWS_LABEL_KEY = "eam.AgentDetails.Other.Projects.NoRows";

    private static final String TABLE = "table";
    private static final String TABLE_HEADER_CELL = "table-header-cell";
    private static final String TABLE_ROW = "table-row";
    private static final String TABLE_CELL = "table-cell";
    private static final String LABEL = "label";
    private static final String NO_ROWS_LABEL = "norows-label";
    private static final String NO_ROWS_CONTAINER = "norows-row";

    /**
     * Transient, so it is not serialized with the page; it is used only through getProjects, which
     * runs from the constructor.
     */
    private transient LoggerEx logger;
    private ServerId agentId;

    public ProjectsDetailPage(ServerId agentId, IConfigPage configPage, ConfigPanel parentPanel) {
        // The localized title is a format pattern that receives the agent's server name.
        super((String) null, String.format(BundleUtil.i18n(TITLE_KEY), agentId.getServerName()), configPage, parentPanel);
        this.agentId = agentId;
        // Assigned before initComponents because getProjects may log an error during construction.
        logger = LoggerEx.newBuilder().build("EAM.Services.ProjectsDetailPage");
        initComponents();
    }

    private void initComponents() {
        List<ProjectDetail> manifests = getProjects();

        WebMarkupContainer table = new WebMarkupContainer(TABLE);

        // Headers
        RepeatingView headers = new RepeatingView(TABLE_HEADER_CELL);
        for (int i = 0; i < TOTAL_COLUMNS; i++) {
            Component headerLabel = new Label(headers.newChildId(), HEADERS[i]);
            // Columns 0 and 4 get "first" and "last" classes so the outer header cells can be
            // styled differently.
            if (i == 0 || i == TOTAL_COLUMNS - 1) {
                headerLabel.add(new CSSAttributeAppender((i == 0) ? "first" : "last"));
            }
            headers.add(headerLabel);
        }

        ListView<ProjectDetail> rows = new ListView<ProjectDetail>(TABLE_ROW, manifests) {
            @Override
            protected void populateItem(ListItem<ProjectDetail> item) {
                RepeatingView cells = new RepeatingView(TABLE_CELL);
                for (int i = 0; i < TOTAL_COLUMNS; i++) {
                    WebMarkupContainer cell = new WebMarkupContainer(cells.newChildId());
                    if (i == 0 || i == TOTAL_COLUMNS - 1) {
                        cell.add(new CSSAttributeAppender((i == 0) ? "first" : "last"));
                    }
                    // Rows at index 1, 3, 5 and so on get "odd" on every cell, giving alternating
                    // row styling.
                    if (item.getIndex() % 2 == 1) {
                        cell.add(new CSSAttributeAppender("odd"));
                    }

                    // Only columns 0 to 2 receive text; the two Last Modified columns always get a
                    // null label text. The source text is always empty, because getProjects passes
                    // "" for it.
                    String labelText = null;
                    if (i == 0) {
                        labelText = item.getModelObject().name;
                    } else if (i == 1) {
                        labelText = item.getModelObject().description;
                    } else if (i == 2) {
                        labelText = item.getModelObject().source;
                    }
                    NbspLabel label = new NbspLabel(LABEL, labelText);
                    cell.add(label);
                    cells.add(cell);
                }
                item.add(cells);
            }
        };

        WebMarkupContainer noRows = new WebMarkupContainer(NO_ROWS_CONTAINER);
        // Visibility is decided once from the list fetched at construction.
        noRows.setVisible(manifests.isEmpty());
        LenientResourceModel noRowsLabelModel = new LenientResourceModel(NO_ROWS_LABEL_KEY);
        Label noRowsLabel = new Label(NO_ROWS_LABEL, noRowsLabelModel);
        // With five columns this sets colspan="5", so the message spans the full table width.
        noRowsLabel.add(new AttributeModifier("colspan", Integer.toString(TOTAL_COLUMNS)));
        noRows.add(noRowsLabel);

        table.add(headers);
        table.add(rows);
        table.add(noRows);

        add(table);
    }

    private List<ProjectDetail> getProjects() {
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        ServerState serverState = context.getGatewayAreaNetworkManager().getServerState(agentId);
        try {
            // When the agent is not connected, no service call is made and the method falls
            // through to the empty list without any error message.
            if (serverState.connected()) {
                // A failure inside get() or in the lookup throws into the catch below.
                BackupService service = context.getGatewayAreaNetworkManager().getServiceManager().getService(agentId, BackupService.class).get();
                // Each manifest map entry becomes one row: the key as the project name and the
                // manifest's description as its description.
                return service.getProjectManifests().entrySet().stream()
                    .map(entry -> new ProjectDetail(entry.getKey(), "", entry.getValue().getDescription()))
                    .collect(Collectors.toList());
            }
        } catch (Exception e) {
            AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
            Agent agent = agentModel.getAgent(agentId, false);
            String key;
            // Agents at platform 8.0 or later get the standard error message; older agents get the
            // legacy message key.
            if (EAMHelper.isMinPlatformVersion(agent, 8, 0)) {
                key = "eam.AgentDetails.Other.Projects.Error";
            } else {
                key = "eam.AgentDetails.Other.Projects.LegacyError";
            }

            logger.error(BundleUtil.i18n(key), e);
            error(BundleUtil.i18n(key));
        }
        return Collections.emptyList();
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Reuses the menu location of returnPanel, inherited from ConfigPanel.
        return returnPanel.getMenuLocation();
    }

    /**
     * Serializable because the ListView keeps the list in its model, which Wicket stores with the
     * page.
     */
    private class ProjectDetail implements Serializable {
        private String name;
        private String source;
        private String description;

        ProjectDetail(String name, String source, String description) {
            this.name = name;
            this.source = source;
            this.description = description;
        }
    }
}
