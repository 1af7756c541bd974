/*
 * Renders an agent's archived backups as a three-column table of name, archive date and modules,
 * with a restore action on each row. The constructor first turns the ArchivedFile list into
 * serializable row objects. Each backup is matched to the manifest archived at the same Date to
 * build its module list. A module is marked missing when its CRC is not among the CRCs of the
 * modules held by the Archiver. With an empty list, only a "no rows" row spanning all columns is
 * shown.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.details;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.actions.RestoreBackupAction;
import com.garvozo.eam.gateway.services.Manifest;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.NbspLabel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

import simpleorm.dataset.SQuery;

public class ArchiveDetailPanel extends Panel {

    /**
     * Drives the per-row cell loop, the first and last CSS classes, and the no-rows colspan;
     * changing it also means changing the headers and the column switch.
     */
    private static final int TOTAL_COLUMNS = 3;
    private static final String NO_ROWS_LABEL_KEY = "eam.AgentDetails.Other.Archive.NoRows";

    private static final String TABLE = "table";
    private static final String TABLE_HEADER_CELL = "table-header-cell";
    private static final String TABLE_ROW = "table-row";
    private static final String TABLE_CELL = "table-cell";
    private static final String LABEL = "label";
    private static final String NO_ROWS_LABEL = "norows-label";
    private static final String NO_ROWS_CONTAINER = "norows-row";
    private static final String AGENT_ACTIONS_COLUMN = "action";

    private static final String COMMA = ", ";
    private static final String MODULE_DISPLAY = "%s %s";
    private static final String MODULE_MISSING = " (missing)";

    IConfigPage configPage;
    ConfigPanel parentPanel;
    ServerId agentId;
    /**
     * Transient, so the logger is not serialized with the panel.
     */
    private final transient LoggerEx logger = LoggerEx.newBuilder().build(
            "gateway." + this.getClass().getSimpleName());

    public ArchiveDetailPanel(final String id, final List<ArchivedFile> list, final ServerId agentId, final IConfigPage configPage, final ConfigPanel parentPanel) {
        super(id);
        this.configPage = configPage;
        this.parentPanel = parentPanel;
        this.agentId = agentId;

        initComponents(getAsPojos(list));
    }

    /**
     * Example: a manifest listing A 1.0 (CRC archived), the EAM module, and B 2.1 (CRC not
     * archived) yields "A 1.0, B 2.1 (missing)". If the Archiver call throws, archivedCrc stays
     * empty and every listed module is marked missing.
     */
    List<ArchivedFilePojo> getAsPojos(List<ArchivedFile> list) {
        List<ArchivedFilePojo> pojoList = new ArrayList<ArchivedFilePojo>(list.size());
        List<Long> archivedCrc = new ArrayList<Long>();

        try {
            List<ArchivedFile> archivedModules = Archiver.getInstance().getModules();
            for (ArchivedFile archivedFile : archivedModules) {
                archivedCrc.add(archivedFile.getCrc());
            }
        }
        catch (Exception e) {
            logger.warn("Could not get modules from archiver.", e);
        }

        // The model is not attached to a component; getObject loads the manifests once for this
        // conversion.
        ManifestModel model = new ManifestModel(agentId);
        Map<Date, Manifest> map = model.getObject();

        list.forEach(archivedBackup -> {
            final ArchivedFilePojo pojo = new ArchivedFilePojo(archivedBackup);

            StringBuilder buffer = new StringBuilder();
            // The manifest must have been archived at exactly the same Date as the backup. A
            // backup with no archive date matches no manifest.
            Manifest manifest = map.get(archivedBackup.getArchiveDate().orElse(null));

            if (manifest != null) {
                List<Manifest.InstalledModule> modules = manifest.getModules();
                for (Manifest.InstalledModule manifestModule : modules) {
                    if ("com.garvozo.eam".equals(manifestModule.getId())) {
                        // Skip the EAM module itself.
                        continue;
                    }
                    // A separator goes only before the second and later entries, so the text never
                    // starts with a comma.
                    if (buffer.length() > 0) {
                        buffer.append(COMMA);
                    }
                    buffer.append(String.format(MODULE_DISPLAY, manifestModule.getName(), manifestModule.getModuleVersion()));
                    if (!archivedCrc.contains(manifestModule.getCrc())) {
                        buffer.append(MODULE_MISSING);
                    }
                }
            }
            // A backup with no matching manifest gets an empty module list.
            pojo.setModuleList(buffer.toString());
            pojoList.add(pojo);
        });
        return pojoList;
    }

    private void initComponents(List<ArchivedFilePojo> list) {
        WebMarkupContainer table = new WebMarkupContainer(TABLE);
        RepeatingView headers = new RepeatingView(TABLE_HEADER_CELL);
        Label label = new Label(headers.newChildId(), "Name");
        label.add(new CSSAttributeAppender("first"));
        headers.add(label);
        label = new Label(headers.newChildId(), "Archive Date");
        headers.add(label);
        label = new Label(headers.newChildId(), "Modules");
        label.add(new CSSAttributeAppender("last"));
        headers.add(label);

        // populateItem builds the cells and the action for one row of the table.
        ListView<ArchivedFilePojo> rows = new ListView<ArchivedFilePojo>(TABLE_ROW, list) {
            protected void populateItem(final ListItem<ArchivedFilePojo> item) {
                final ArchivedFilePojo archivedFile = item.getModelObject();
                String txt;

                RepeatingView cells = new RepeatingView(TABLE_CELL);

                for (int i=0; i < TOTAL_COLUMNS; i++) {
                    final WebMarkupContainer cell= new WebMarkupContainer(cells.newChildId());

                    // The edge cells get "first" and "last" so the styling can treat the table
                    // borders.
                    if (i == 0 || i == (TOTAL_COLUMNS-1)) {
                        cell.add(new CSSAttributeAppender(i == 0 ? "first" : "last"));
                    }

                    // The index is zero-based, so the second, fourth and later even-numbered rows
                    // are styled "odd".
                    if (item.getIndex() % 2 == 1) {
                        cell.add(new CSSAttributeAppender("odd"));
                    }

                    // Label Column
                    txt = null;
                    String cssClasses = null;
                    // Column 0 always shows the fixed file name rather than the row object's name.
                    // Column 1 shows the date, or "n/a" when there is none. Column 2 shows the
                    // module list and also gets the "modules" class.
                    switch (i) {
                        case 0: txt = "backup.gwbk"; break;
                        case 1: txt = archivedFile.getDate(); break;
                        case 2: txt = archivedFile.getModuleList(); cssClasses = "modules"; break;
                    }
                    final NbspLabel label = new NbspLabel(LABEL, txt);
                    cell.add(label);
                    if (cssClasses != null) {
                        cell.add(new AttributeAppender("class", Model.of(cssClasses), " "));
                    }
                    cells.add(cell);
                }

				// The agent's record is looked up by its encoded server id; this query runs once
				// for every row rendered.
				AgentRecord agent = (AgentRecord) EAMGatewayHook.getInstance().getContext().getPersistenceInterface().queryOne(new SQuery<AgentRecord>(AgentRecord.META).eq(AgentRecord.ServerId_2, agentId.toEncodedString()));
				RepeatingView actions = new RepeatingView(AGENT_ACTIONS_COLUMN);
				// The restore action receives the backup File of this row and the parent panel.
				actions.add(new RestoreBackupAction(actions.newChildId(), configPage, parentPanel, agent, archivedFile.theFile));
                item.add(actions);

                item.add(cells);
            }
        };

        WebMarkupContainer noRows = new WebMarkupContainer(NO_ROWS_CONTAINER);
        // The no-rows row is visible only when there are no backups.
        noRows.setVisible(list.isEmpty());
        LenientResourceModel noRowsLabelModel = new LenientResourceModel(NO_ROWS_LABEL_KEY);
        Label noRowsLabel = new Label(NO_ROWS_LABEL, noRowsLabelModel);
        // The colspan makes the message span all TOTAL_COLUMNS cells.
        noRowsLabel.add(new AttributeModifier("colspan", Integer.toString(TOTAL_COLUMNS)));
        noRows.add(noRowsLabel);

        table.add(headers);
        table.add(rows);
        table.add(noRows);
        add(table);
        WebMarkupContainer archiveUxjs = new WebMarkupContainer("archiveUXJS");
        add(archiveUxjs);
    }

    /**
     * Wrapper for archived files used by this panel.
     */
    class ArchivedFilePojo implements Serializable {

        /**
         * Package-private so the row rendering can pass the File to the restore action.
         */
        File theFile;
        private String name;
        private Version version;
        private Date date;
        private String moduleList;

        public ArchivedFilePojo(ArchivedFile archivedFile) {
            theFile = archivedFile.getTheFile();
            name = archivedFile.getSimpleName().orElse("");
            // An absent version falls back to a default Version, and an absent date to null, which
            // getDate shows as "n/a".
            version = archivedFile.getVersion().orElse(new Version());
            date = archivedFile.getArchiveDate().orElse(null);
        }
        public String getName() {
            return name;
        }
        public String getVersion() {
            return version.toString();
        }
        public String getDate () {
            return date == null ? "n/a" : date.toString();
        }
        public String getModuleList() {
            return moduleList;
        }
        public void setModuleList(String moduleList) {
            this.moduleList = moduleList;
        }
    }

    /**
     * Loads the archived manifests of the agent, keyed by archive date.
     */
    private class ManifestModel extends LoadableDetachableModel<Map<Date, Manifest>> {
        private final ServerId agentId;

        public ManifestModel(ServerId agentId) {
            this.agentId = agentId;
        }

        /**
         * Builds a map keyed by archive date from each archived "manifest.xml" of the agent. A
         * file that fails to parse or has no archive date (get() throws) is logged and skipped, so
         * one bad manifest leaves out only that one. If two manifests share a Date, the later one
         * in the list replaces the earlier.
         */
        @Override
        protected Map<Date, Manifest> load() {
            List<ArchivedFile> files = Archiver.getInstance().getAgentFiles(agentId, "manifest.xml");

            HashMap<Date, Manifest> manifests = new HashMap<>();
            for (ArchivedFile theFile : files) {
                try {
                    Manifest manifest = Manifest.parseFile(theFile.getTheFile());
                    manifests.put(theFile.getArchiveDate().get(), manifest);
                }
                catch (Exception e) {
                    logger.warn("Could not parse manifest", e);
                }
            }
            return manifests;
        }
    }
}
