/*
 * Sub-page listing an agent's archived backups. Its title is formatted from a bundle string with
 * the agent's descriptive string. Its body is a caption plus an ArchiveDetailPanel fed with the
 * agent's archived "backup.gwbk" files, which it fetches from the Archiver while the page is being
 * built.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.details;

import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.basic.Label;

public class ArchiveDetailPage extends ConfigPanel {
	private static final String TITLE_KEY = "eam.AgentDetails.Other.Archive.Title";
	private static final String BACKUPS_TABLE_LABEL_KEY = "eam.AgentDetails.Other.Archive.BackupsTitle";

	private static final String BACKUPS_TABLE_LABEL = "backups-table-label";
	private static final String BACKUPS_TABLE = "backups-table";

	/**
	 * Kept so initComponents can pass them on to the table panel.
	 */
	private IConfigPage configPage;
	private ConfigPanel parentPanel;
	private ServerId agentId;

	public ArchiveDetailPage(final ServerId agentId, final IConfigPage configPage, final ConfigPanel parentPanel) {
		// The bundle string's format argument is filled with the agent's descriptive string.
		super(null, String.format(BundleUtil.get().getString(TITLE_KEY), agentId.toDescriptiveString()), configPage, parentPanel);
		this.agentId = agentId;
		this.configPage = configPage;
		this.parentPanel = parentPanel;

		// If building the components fails, the error is rethrown with its cause and the page
		// is not constructed.
		try {
			initComponents();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void initComponents() throws Exception {
		add(new Label(BACKUPS_TABLE_LABEL, new LenientResourceModel(BACKUPS_TABLE_LABEL_KEY)));
		// The Archiver is asked for this agent's files stored under the name "backup.gwbk"; the
		// list goes to the panel unchanged.
		List<ArchivedFile> files = Archiver.getInstance().getAgentFiles(agentId, "backup.gwbk");

		add(new ArchiveDetailPanel(BACKUPS_TABLE, files, agentId, configPage, parentPanel));
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		// Reports the same menu location as the panel this page returns to.
		return returnPanel.getMenuLocation();
	}
}
