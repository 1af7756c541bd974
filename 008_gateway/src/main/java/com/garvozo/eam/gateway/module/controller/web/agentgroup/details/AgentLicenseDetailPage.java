/*
 * Shows the license of one agent in a sub-panel that loads lazily over Ajax. The page first
 * renders a spinner and a loading message. It then fetches the raw license bundle from the agent
 * through the gateway network service manager, unzips and parses it, and builds a
 * LicenseDetailPanel from the result. If the fetch or the parse throws, the error is logged and
 * the detail panel is still built with a null CD key.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.details;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.IgnitionLicense;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.hash.SystemHash;
import com.garvozo.ignition.common.licensing.hash.SystemHashFactory;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.common.util.ZipMapFile;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.extensions.ajax.markup.html.AjaxLazyLoadPanel;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.handler.resource.ResourceReferenceRequestHandler;
import org.xml.sax.SAXException;

public class AgentLicenseDetailPage extends ConfigPanel {
    private static final String TITLE_KEY = "eam.AgentDetails.License.Detail.Title";
    private static final String FEEDBACK_LOADING_MSG_KEY = "eam.AgentDetails.License.Detail.FeedbackLoadingMsg";
    private static final String LICENSE_PANEL_WRAPPER = "panelWrapper";
    private static final String LICENSE_PANEL = "panel";

    /**
     * Transient, so it is not serialized with the page; it is created inside the lazy loader each
     * time that loader runs.
     */
    private transient LoggerEx logger;
    /**
     * Set by the lazy loader and passed to LicenseDetailPanel; it stays null when readLicenseBytes
     * rejects the bundle.
     */
    private License license;

    public AgentLicenseDetailPage(final ServerId agentId, final IConfigPage configPage, final ConfigPanel parentPanel) {

        // A null id is passed along with a title formatted from the bundle string, with the
        // agent's descriptive string filling its format argument.
        super(null, String.format(BundleUtil.get().getString(TITLE_KEY), agentId.toDescriptiveString()), configPage, parentPanel);

        // onConfigure runs before each render, and addOrReplace installs a new lazy panel every
        // time, so each render fetches the license from the agent again.
        WebMarkupContainer panel = new WebMarkupContainer(LICENSE_PANEL_WRAPPER) {
            @Override
            protected void onConfigure() {
                super.onConfigure();
                AjaxLazyLoadPanel panelBody = new AjaxLazyLoadPanel(LICENSE_PANEL) {
                    @Override
                    public Component getLazyLoadComponent(String markupId) {
                        logger = new LoggerEx(LogManager.getLogger("EAM.Services.AgentLicenseDetailPage"));
                        CDKey cdKey = null;
                        try {
                            ServiceManager sm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager().getServiceManager();
                            // Asks the agent's LicensingService for the license bundle bytes; any
                            // failure of this remote call lands in the catch below.
                            byte[] b = sm.getService(agentId, LicensingService.class).get().retrieveLicense();
                            license = readLicenseBytes(b);
                            // When the license was rejected (null), cdKey stays null.
                            if (license != null) cdKey = license.getCDKey();
                        } catch (Exception e) {
                            logger.error("Agent license info cannot be retrieved from the agent", e);
                        }
                        // The panel is built even after a failure, with this page passed as its
                        // parent.
                        LicenseDetailPanel panel = new LicenseDetailPanel(markupId, cdKey, license, agentId, configPage, AgentLicenseDetailPage.this);
                        return panel;
                    }

                    @Override
                    public Component getLoadingComponent(String markupId) {
                        // Points to Wicket's standard Ajax indicator image; escaping is turned off
                        // so the img tag renders as HTML rather than text.
                        IRequestHandler ir = new ResourceReferenceRequestHandler(AbstractDefaultAjaxBehavior.INDICATOR);
                        return new Label(markupId, "<img alt=\"Loading...\" src=\"" + RequestCycle.get().urlFor(ir) + "\"/>&nbsp;&nbsp;" +
                                           BundleUtil.get().getString(FEEDBACK_LOADING_MSG_KEY)).setEscapeModelStrings(false);
                    }
                };
                addOrReplace(panelBody);
            }
        };
        add(panel);
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Reports the same menu location as the panel this page returns to.
        return returnPanel.getMenuLocation();
    }

    /**
     * The bytes must be a zip holding a "license.xml" entry; a missing entry throws
     * IllegalArgumentException, which the lazy loader catches. A license of any version other than
     * 1 is returned as parsed. A version 1 license is returned only when its system hash is
     * non-null and equals the locally obtained hash; otherwise null is returned. For example,
     * version 2 is returned, and version 1 with a different hash gives null.
     */
    private License readLicenseBytes(byte[] bytes) throws IOException, SAXException {
        ZipMap zipMap = new ZipMap(new ByteArrayInputStream(bytes));
        ZipMapFile licenseXmlFile = zipMap.get("license.xml");

        if (licenseXmlFile == null) {
            throw new IllegalArgumentException("license.xml file missing from license bundle.");
        }
        License remoteLicense = IgnitionLicense.fromXml(new ByteArrayInputStream(licenseXmlFile.getBytes()));
        if (remoteLicense != null) {
            if (remoteLicense.getVersion() != 1) {
                return remoteLicense;
            }
            else {
                SystemHash licenseSystemHash = remoteLicense.getSystemHash();
                // This hash is obtained with no reference to the agent, so it comes from the
                // process running this code.
                SystemHash actualSystemHash = SystemHashFactory.getSystemHash();
                if (licenseSystemHash != null && actualSystemHash.equals(licenseSystemHash)) {
                    return remoteLicense;
                }
            }
        }
        return null;
    }
}
