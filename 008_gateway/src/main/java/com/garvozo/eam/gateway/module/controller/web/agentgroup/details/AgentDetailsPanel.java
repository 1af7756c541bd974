/*
 * Builds an agent's details panel with four links that open the license, archive,
 * installed-modules and projects sub-pages for one agent. Each link gets a caption from a resource
 * key. The agent's ServerId is read once from the record and handed to each sub-page, along with
 * the config page and this panel as the panel to return to.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.details;

import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;

import java.io.Serializable;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;

public class AgentDetailsPanel extends ConfigPanel {
    /**
     * Resource bundle keys that LenientResourceModel resolves into the link captions.
     */
    private static final String LICENSE_LINK_LABEL_KEY = "eam.AgentDetails.License.Detail.Link";
    private static final String MODULES_LINK_LABEL_KEY = "eam.AgentDetails.Other.Modules.Link";
    private static final String PROJECTS_LINK_LABEL_KEY = "eam.AgentDetails.Other.Projects.Link";
    private static final String ARCHIVE_LINK_LABEL_KEY = "eam.AgentDetails.Other.Archive.Link";

    /**
     * Wicket component ids for each link and its caption; each must match a wicket:id in the panel
     * markup, or Wicket fails when rendering.
     */
    private static final String LICENSE_LINK_LABEL = "license-detail-link-label";
    private static final String LICENSE_LINK = "license-detail-link";
    private static final String ARCHIVE_LINK_LABEL = "archive-link-label";
    private static final String ARCHIVE_LINK = "archive-link";
    private static final String MODULES_LINK_LABEL = "installed-modules-link-label";
    private static final String MODULES_LINK = "installed-modules-link";
    private static final String PROJECTS_LINK_LABEL = "projects-link-label";
    private static final String PROJECTS_LINK = "projects-link";

    private IConfigPage configPage;


    public AgentDetailsPanel(final IConfigPage configPage, ConfigPanel parentPanel, final AgentRecord agentRecord) {
        super("eam.AgentDetails.Title", configPage, parentPanel);

        this.configPage = configPage;
        // The id is copied into a final local so the click handlers capture only the id, not the
        // whole AgentRecord.
        final ServerId agentId = agentRecord.getServerId();

        // The handler is cast to an intersection with Serializable so Wicket can serialize the
        // link along with the page. The sub-page is built only when the link is clicked, with this
        // panel as its parent.
        Link link = configPage.createLink(LICENSE_LINK, (IConfigPage.IConfigLinkHandler & Serializable) () ->
                new AgentLicenseDetailPage(agentId, configPage, this));
        link.add(new Label(LICENSE_LINK_LABEL, new LenientResourceModel(LICENSE_LINK_LABEL_KEY)));
        add(link);
        // The `link` variable is reused; each earlier link has already been added to the panel, so
        // reassigning it does not drop that link.
        link = configPage.createLink(ARCHIVE_LINK, (IConfigPage.IConfigLinkHandler & Serializable) () ->
                new ArchiveDetailPage(agentId, configPage, this));
        link.add(new Label(ARCHIVE_LINK_LABEL, new LenientResourceModel(ARCHIVE_LINK_LABEL_KEY)));
        add(link);
        link = configPage.createLink(MODULES_LINK, (IConfigPage.IConfigLinkHandler & Serializable) () ->
                new InstalledModulesDetailPage(agentId, configPage, this));
        link.add(new Label(MODULES_LINK_LABEL, new LenientResourceModel(MODULES_LINK_LABEL_KEY)));
        add(link);
        link = configPage.createLink(PROJECTS_LINK, (IConfigPage.IConfigLinkHandler & Serializable) () ->
                new ProjectsDetailPage(agentId, configPage, this));
        link.add(new Label(PROJECTS_LINK_LABEL, new LenientResourceModel(PROJECTS_LINK_LABEL_KEY)));
        add(link);
    }
}
