/*
 * Lists the modules installed on one agent in a five-column table built from the agent's module
 * manifest. The constructor sets the title from the agent's server name and then builds the table
 * once: a header row, one row per manifest module, and a no-rows notice visible only when the list
 * is empty. The manifest is fetched from the agent's BackupService only while the agent is
 * connected. A parse failure is logged and treated as no modules.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.details;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.services.Manifest;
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

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;

public class InstalledModulesDetailPage extends ConfigPanel {

    /**
     * Must equal the length of HEADERS and agree with the column branches in populateItem. A
     * larger value would index past the end of HEADERS.
     */
    private static final int TOTAL_COLUMNS = 5;
    private static final String[] HEADERS = new String[]{
        "Name",
        "Version",
        "Description",
        "License",
        "State"
    };
    private static final String TITLE_KEY = "eam.AgentDetails.Other.Modules.Title";
    private static final String NO_ROWS_LABEL_KEY = "eam.AgentDetails.Other.Modules.NoRows";

    // ALL ID MUST MATCH IDS IN MARKUP HTML
    private static final String TABLE = "table";
    private static final String TABLE_HEADER_CELL = "table-header-cell";
    private static final String TABLE_ROW = "table-row";
    private static final String TABLE_CELL = "table-cell";
    private static final String LABEL = "label";
    private static final String NO_ROWS_LABEL = "norows-label";
    private static final String NO_ROWS_CONTAINER = "norows-row";

    /**
     * Transient and set in the constructor. It is used only by getInstalledModules, which runs
     * while the panel is being constructed.
     */
    private transient LoggerEx logger;
    private ServerId agentId;

    public InstalledModulesDetailPage(ServerId agentId, IConfigPage configPage, ConfigPanel parentMenu) {
        super(null, String.format(BundleUtil.i18n(TITLE_KEY), agentId.getServerName()), configPage, parentMenu);
        this.agentId = agentId;
        logger = new LoggerEx(LogManager.getLogger("EAM.Services.InstalledModulesDetailPage"));

        initComponents();
    }

    private void initComponents() {
        List<Manifest.InstalledModule> list = getInstalledModules();

        WebMarkupContainer table = new WebMarkupContainer(TABLE);
        RepeatingView tableHeaderCells = new RepeatingView(TABLE_HEADER_CELL);

        // Only the first and last headers get CSS classes, so with five columns index 0 gets first
        // and index 4 gets last; the body cells use the same rule.
        for (int columnIndex = 0; columnIndex < TOTAL_COLUMNS; columnIndex++) {
            Label label = new Label(tableHeaderCells.newChildId(), HEADERS[columnIndex]);

            if (columnIndex == 0 || columnIndex == (TOTAL_COLUMNS - 1)) {
                label.add(new CSSAttributeAppender(columnIndex == 0 ? "first" : "last"));
            }
            tableHeaderCells.add(label);
        }


        ListView<Manifest.InstalledModule> modulesRows = new ListView<Manifest.InstalledModule>(TABLE_ROW, list) {

            @Override
            protected void populateItem(ListItem<Manifest.InstalledModule> item) {
                RepeatingView cells = new RepeatingView(TABLE_CELL);

                for (int columnIndex = 0; columnIndex < TOTAL_COLUMNS; columnIndex++) {
                    WebMarkupContainer cell = new WebMarkupContainer(cells.newChildId());

                    if (columnIndex == 0 || columnIndex == (TOTAL_COLUMNS - 1)) {
                        cell.add(new CSSAttributeAppender(columnIndex == 0 ? "first" : "last"));
                    }

                    // Row indexes are zero-based, so the second, fourth and every later row with
                    // an odd index get the odd class.
                    if (item.getIndex() % 2 == 1) {
                        cell.add(new CSSAttributeAppender("odd"));
                    }

                    String value;
                    // Indexes 0 to 3 pick name, version, description and license. Any other index
                    // falls through to the state branch, so index 4 shows the module state.
                    if(columnIndex == 0) {
                        value = item.getModelObject().getName();
                    } else if (columnIndex == 1) {
                        value = item.getModelObject().getModuleVersion().getVerboseString();
                    } else if (columnIndex == 2) {
                        value = item.getModelObject().getDescription();
                    } else if (columnIndex == 3) {
                        value = item.getModelObject().getLicense();
                    } else {
                        value = item.getModelObject().getState();
                    }

                    NbspLabel label = new NbspLabel(LABEL, value);
                    cell.add(label);
                    cells.add(cell);
                }

                item.add(cells);
            }
        };

        WebMarkupContainer noRowsContainer = new WebMarkupContainer(NO_ROWS_CONTAINER);
        noRowsContainer.setVisible(list.isEmpty());

        LenientResourceModel noRowsLabelValue = new LenientResourceModel(NO_ROWS_LABEL_KEY);
        Label noRowsLabel = new Label(NO_ROWS_LABEL, noRowsLabelValue);
        // Spans the notice across all columns so it lines up under the header row.
        noRowsLabel.add(new AttributeModifier("colspan", Integer.toString(TOTAL_COLUMNS)));
        noRowsContainer.add(noRowsLabel);

        table.add(tableHeaderCells);
        table.add(modulesRows);
        table.add(noRowsContainer);

        add(table);
    }

    /**
     * Returns an empty list when the agent is not connected, when the service returns a null
     * manifest, or when parsing throws. The list view keeps the list read at construction, so a
     * later reconnect does not refresh the rows.
     */
    private List<Manifest.InstalledModule> getInstalledModules() {
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        ServerState serverState = context.getGatewayAreaNetworkManager().getServerState(agentId);

        String manifest = null;
        if(serverState.connected()) {
            BackupService backupService =
                    context.getGatewayAreaNetworkManager()
                            .getServiceManager()
                            .getService(agentId, BackupService.class)
                            .get();
            manifest = backupService.getManifest();
        }

        if(manifest != null) {
            try {
                return Manifest.parseXmlString(manifest).getModules();
            } catch (Exception ex) {
                logger.error("Unable to read modules from manifest", ex);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Reports the same menu location as returnPanel.
     */
    @Override
    public Pair<String, String> getMenuLocation() {
        return returnPanel.getMenuLocation();
    }
}
