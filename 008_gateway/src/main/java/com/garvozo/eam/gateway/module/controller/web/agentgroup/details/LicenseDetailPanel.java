/*
 * Shows, as a Wicket panel, how an agent's installed license compares with the license held for
 * the account's CD key. The constructor fetches the account license from the license web service.
 * When both licenses exist, it compares the platform license and the module licenses and queues
 * one feedback message with the outcome. That comparison fills the installed, extra and missing
 * module collections that initComponents then reads to mark rows, so components are built only
 * after it runs. A read-only default model exposes the fetched license, and either the license
 * table or a no-license notice is visible depending on whether that license is null.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup.details;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.actions.UpdateLicenseAgentAction;
import com.garvozo.eam.gateway.module.controller.web.licensing.CompareLicenseDetailsTable;
import com.garvozo.eam.gateway.module.controller.web.licensing.LicenseReadException;
import com.garvozo.eam.gateway.module.controller.web.licensing.LicenseWebServiceReader;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseDetailsImpl;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;
import com.garvozo.metro.api.ServerId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

import simpleorm.dataset.SQuery;

public class LicenseDetailPanel extends Panel {

    /**
     * CSS class appended to a row whose account and agent license details differ, or whose module
     * exists on only one side.
     */
    private static final String HIGHLIGHT_CSS_CLASS = "highlight";
    private static final String PLATFORM_LICENSE_LABEL_KEY = "Config.System.Licensing.IgnitionPlatform";
    private static final String KEY_TITLE_LABEL_KEY = "Config.System.Licensing.CDKey";
    private static final String NO_LICENSE_LABEL_KEY = "Config.System.Licensing.NoLicense";
    private static final String UPDATE_BOTH_MSG_KEY = "eam.AgentDetails.License.Detail.OutOfDate";
    private static final String UPDATE_PLATFORM_MSG_KEY = "eam.AgentDetails.License.Detail.PlatformOutOfDate";
    private static final String UPDATE_MODULE_MSG_KEY = "eam.AgentDetails.License.Detail.ModuleOutOfDate";
    private static final String UP_TO_DATE_MSG_KEY = "eam.AgentDetails.License.Detail.UpToDate";
    private static final String ACCOUNT_LICENSE_LABEL_KEY = "eam.AgentDetails.License.Detail.AccountLicense";
    private static final String CURRENT_LICENSE_LABEL_KEY = "eam.AgentDetails.License.Detail.CurrentLicense";

    // ALL ID MUST MATCH IDS IN MARKUP HTML
    private static final String FEEDBACK_PANEL = "license-feedback-panel";

    private static final String NO_LICENSE_CONTAINER = "no-license";
    private static final String NO_LICENSE_LABEL = "no-license-label";

    private static final String LICENSE_CONTAINER = "license";
    private static final String KEY_TITLE_LABEL = "cdKey-label";
    private static final String KEY_LABEL = "cdKey";

    private static final String PLATFORM_LICENSE_TABLE = "platform-license-details";

    private static final String MODULE_LICENSE_ROW = "moduleLicenses";
    private static final String MODULE_LICENSE_DETAILS = "module-license-details";
    private static final String EXTRA_MODULE_LICENSE_ROW = "extra-licenses";
    private static final String EXTRA_MODULE_LICENSE_DETAILS = "extra-license-details";

    private static final String CURRENT_LICENSE_LABEL = "current-agent-license-label";
    private static final String UPDATE_LICENSE_LINK = "update-license-link";

    private static final String PLATFORM_LICENSE= "platformLicense";
    private static final String MODULE_NAME = "moduleId";

    /**
     * Maps an older module id to the id the same module uses now. compareModuleLicenses uses it so
     * an account license filed under an old id is not counted as missing when the agent has the
     * current id. It is filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> LEGACY_MODULE_IDS = new HashMap<>();
    static {
        LEGACY_MODULE_IDS.put("com.garvozo.webbrowser","com.garvozo.vision.web-browser");
        LEGACY_MODULE_IDS.put("com.digitalpetri.twilio-integration","com.garvozo.twilio");
        LEGACY_MODULE_IDS.put("dnp3-driver","com.garvozo.opcua.drivers.dnp3");
        LEGACY_MODULE_IDS.put("fpmi","com.garvozo.vision");
        LEGACY_MODULE_IDS.put("fsql","com.garvozo.sqlbridge");
        LEGACY_MODULE_IDS.put("logix-v21","com.garvozo.opcua.drivers.logix");
        LEGACY_MODULE_IDS.put("modbus-driver2","com.garvozo.opcua.drivers.modbus");
        LEGACY_MODULE_IDS.put("omron-driver","com.garvozo.opcua.drivers.omron");
        LEGACY_MODULE_IDS.put("opccom","com.garvozo.opccom");
        LEGACY_MODULE_IDS.put("opccomtunnel","com.garvozo.opcua.drivers.com-tunnel");
        LEGACY_MODULE_IDS.put("rept","com.garvozo.reporting");
        LEGACY_MODULE_IDS.put("secsgem","com.garvozo.secsgem");
        LEGACY_MODULE_IDS.put("siemens-drivers","com.garvozo.opcua.drivers.siemens");
        LEGACY_MODULE_IDS.put("symfact","com.garvozo.symbol-factory");
        LEGACY_MODULE_IDS.put("udp-driver","com.garvozo.opcua.drivers.tcpudp");
        LEGACY_MODULE_IDS.put("xopc","com.garvozo.opcua");
        LEGACY_MODULE_IDS.put("xopc-drivers","com.garvozo.opcua.drivers.ablegacy");
    }

    /**
     * Both licenses are transient, so they are left out when the panel is serialized. license
     * stays null when the CD key is null or the web service read fails.
     */
    private transient License license;
    private transient License agentLocalLicense;

    //maps Module ID to licenses
    private Map<String, LicenseDetails> agentInstalledModules = new HashMap<>();
    /**
     * Agent modules whose exact ids are absent from the account license. compareModuleLicenses
     * fills this, and the extra-licenses view shows each one with an empty account side.
     */
    private Map<String, LicenseDetails> agentExtraInstalledModules = new HashMap<>();

    /**
     * Account module licenses the agent lacks. A legacy id counts only when the agent also lacks
     * its mapped current id. This list only affects the comparison result.
     */
    private List<LicenseDetails> missingFromAgent = new ArrayList<>();

    private boolean licenseMatch;

    private IConfigPage configPage;
    private ConfigPanel parentPanel;
    private ServerId agentId;


    /**
     * A null cdKey skips the web service call, and a failed read only queues an error message. In
     * both cases license stays null, the comparison is skipped and the no-license notice is shown.
     * A null agentLocalLicense also skips the comparison, leaving no agent-side highlight and a
     * hidden update link.
     */
    public LicenseDetailPanel(String id, CDKey cdKey, License agentLocalLicense, ServerId agentId, IConfigPage configPage, ConfigPanel parentPanel){
        super(id);
        this.agentLocalLicense = agentLocalLicense;
        this.configPage = configPage;
        this.parentPanel = parentPanel;
        this.agentId = agentId;
        //read from the web service
        if (cdKey != null) {
            try {
                license = LicenseWebServiceReader.readFromWebService(cdKey.getCDKey());
            } catch (LicenseReadException e) {
                addFeedbackPanelMessage(e.getMessage(), FeedbackMessage.ERROR);
            }
        }

        // The model reads the license field on each call rather than holding a value, and
        // initComponents casts it back to build the compound and property models.
        setDefaultModel(new AbstractReadOnlyModel<License>() {
            @Override
            public License getObject() {
                return license;
            }
        });

        // The comparisons must run before initComponents because they fill agentInstalledModules
        // and agentExtraInstalledModules, which the list views read. compareModuleLicenses also
        // removes entries from, and sorts, the list getModuleLicenses returns.
        if (agentLocalLicense != null && license != null) {
            boolean platformMatch = comparePlatformLicense();
            boolean modulesMatch = compareModuleLicenses();
            updatePage(platformMatch, modulesMatch);
        }

        initComponents();
    }


    private void initComponents(){

        IModel<License> model = (AbstractReadOnlyModel)getDefaultModel();

        // CompoundPropertyModel lets children without their own model, such as the cdKey label and
        // the moduleLicenses list view, read the license property named by their id.
        WebMarkupContainer table = new WebMarkupContainer(LICENSE_CONTAINER, new CompoundPropertyModel(model));
        table.setVisible(model.getObject() != null);

        WebMarkupContainer noLicenseTable = new WebMarkupContainer(NO_LICENSE_CONTAINER, model);
        Label noLicenseLabel = new Label(NO_LICENSE_LABEL,
                new LenientResourceModel(NO_LICENSE_LABEL_KEY));

        noLicenseTable.setVisible(model.getObject() == null);
        noLicenseTable.add(noLicenseLabel);

        boolean agentLicenseVisible = (agentLocalLicense != null && !licenseMatch);

        table.add(new Label(CURRENT_LICENSE_LABEL, new LenientResourceModel(CURRENT_LICENSE_LABEL_KEY))
                .setVisible(agentLicenseVisible));
        table.add(new Label("account-license-label", new LenientResourceModel(ACCOUNT_LICENSE_LABEL_KEY))
                .setVisible(agentLicenseVisible));
        table.add(new Label(KEY_TITLE_LABEL, new LenientResourceModel(KEY_TITLE_LABEL_KEY)));
        table.add(new Label(KEY_LABEL));

        PropertyModel<LicenseDetails> platformLicenseModel
                = new PropertyModel(model, PLATFORM_LICENSE);

        // With no agent license, the platform table gets null for the installed side and no
        // highlight is applied.
        LicenseDetails installedPlatform = (agentLocalLicense != null) ? agentLocalLicense.getPlatformLicense() : null;

        CompareLicenseDetailsTable platformRow = new CompareLicenseDetailsTable(PLATFORM_LICENSE_TABLE,
                platformLicenseModel, new LenientResourceModel(PLATFORM_LICENSE_LABEL_KEY),
                installedPlatform);

        //if the platform license changed, highlight the platform version row
        if (agentLocalLicense != null &&
                !agentLocalLicense.getPlatformLicense().equals(platformLicenseModel.getObject())){
            platformRow.add(new CSSAttributeAppender(HIGHLIGHT_CSS_CLASS));
        }

        table.add(platformRow);

        // Having no model of its own, this view takes its items from the license's moduleLicenses
        // property through the compound model and builds one comparison table per account module.
        table.add(new ListView<LicenseDetails>(MODULE_LICENSE_ROW) {

            @Override
            protected void populateItem(ListItem<LicenseDetails> item) {
                IModel<LicenseDetails> moduleModel = item.getModel();
                LicenseDetails installedModule = null;

                // An account module the agent lacks is compared against a placeholder with version
                // -1 and an empty string list, and it is always highlighted. This includes modules
                // whose agent entry had version Integer.MAX_VALUE, because compareModuleLicenses
                // drops those entries.
                if (agentLocalLicense != null) {
                    String moduleId = moduleModel.getObject().getModuleId();
                    if (agentInstalledModules.containsKey(moduleId)) {
                        installedModule = agentInstalledModules.get(moduleId);
                        if (!installedModule.equals(moduleModel.getObject())) {
                            item.add(new CSSAttributeAppender(HIGHLIGHT_CSS_CLASS));
                        }
                    } else {
                        installedModule = new LicenseDetailsImpl(moduleId, -1, Collections.<String>emptyList());
                        item.add(new CSSAttributeAppender(HIGHLIGHT_CSS_CLASS));
                    }
                }
                IModel<String> moduleName = new PropertyModel(moduleModel, MODULE_NAME);

                item.add(new CompareLicenseDetailsTable(MODULE_LICENSE_DETAILS, moduleModel, moduleName, installedModule));
            }
        });

        // The extra modules are copied into a new list when the panel is built, so later changes
        // to the map do not reach this view. Each row has a blank account model and is always
        // highlighted.
        table.add(new ListView<LicenseDetails>(EXTRA_MODULE_LICENSE_ROW, new ArrayList<>(agentExtraInstalledModules.values())) {

            @Override
            protected void populateItem(ListItem<LicenseDetails> item) {
                IModel<LicenseDetails> blankModel = new Model<>();
                LicenseDetails extraModule = item.getModelObject();
                IModel<String> moduleName = new PropertyModel(extraModule, MODULE_NAME);

                item.add(new CompareLicenseDetailsTable(EXTRA_MODULE_LICENSE_DETAILS, blankModel, moduleName, extraModule ));
                item.add(new CSSAttributeAppender(HIGHLIGHT_CSS_CLASS));
            }
        });

        // A null agentId leaves the record null, and a null record hides the update link.
        AgentRecord agentRecord = null;
        if (agentId != null) {
            agentRecord = (AgentRecord) EAMGatewayHook.getInstance().getContext().getPersistenceInterface()
                    .queryOne(new SQuery<>(AgentRecord.META)
                            .eq(AgentRecord.ServerId, agentId.toEncodedString()));
        }

        UpdateLicenseAgentAction updateLink = new UpdateLicenseAgentAction(UPDATE_LICENSE_LINK,
                this.configPage, this.parentPanel, agentRecord);
        updateLink.setVisible(!licenseMatch && agentLocalLicense != null && agentRecord != null);

        add(updateLink);
        // add a feedback panel to hold any errors
        add(new FeedbackPanel(FEEDBACK_PANEL));

        add(noLicenseTable);
        add(table);
    }

    /**
     * Queues the message on this panel's own feedback messages. That lets the constructor call
     * this before any component exists, and the FeedbackPanel added later in initComponents shows
     * the message when the page renders.
     */
    private void addFeedbackPanelMessage(String msg, int level) {
        this.getFeedbackMessages().add(this, msg, level);
    }

    /**
     * Picks exactly one message: both mismatched, platform only, modules only, or up to date at
     * INFO level. The three mismatch messages fill in the CD key text. For example, platformMatch
     * true and modulesMatch false gives the module message.
     */
    private void updatePage(boolean platformMatch, boolean modulesMatch) {
        if (!platformMatch && !modulesMatch) {
            addFeedbackPanelMessage(BundleUtil.get().getString(UPDATE_BOTH_MSG_KEY, new Object[]{license.getCDKey().toString()}),
                    FeedbackMessage.ERROR);
        } else if (!platformMatch) {
            addFeedbackPanelMessage(BundleUtil.get().getString(UPDATE_PLATFORM_MSG_KEY, new Object[]{license.getCDKey().toString()}),
                    FeedbackMessage.ERROR);
        } else if (!modulesMatch) {
            addFeedbackPanelMessage(BundleUtil.get().getString(UPDATE_MODULE_MSG_KEY, new Object[]{license.getCDKey().toString()}),
                    FeedbackMessage.ERROR);
        } else {
            addFeedbackPanelMessage(BundleUtil.get().getString(UP_TO_DATE_MSG_KEY), FeedbackMessage.INFO);
        }
    }

    private boolean comparePlatformLicense(){
        LicenseDetails platformFromJson = license.getPlatformLicense();
        LicenseDetails platformFromModel = agentLocalLicense.getPlatformLicense();

        return platformFromJson.equals(platformFromModel);
    }

    /**
     * Returns true only when the agent has no extra module and lacks none of the account modules.
     * Modules present on both sides with differing details do not change the result; the row views
     * only highlight them. Collectors.toMap throws IllegalStateException if either license lists
     * the same module id twice. Agent entries with version Integer.MAX_VALUE are filtered out
     * before anything is compared.
     */
    private boolean compareModuleLicenses(){

        // All CDKEY modulelicenses, keyed by their (current) moduleID
        Map<String, LicenseDetails> accountMap = license.getModuleLicenses()
            .stream()
            .collect(Collectors.toMap(LicenseDetails::getModuleId, moduleLicense -> moduleLicense));

        // The licenses for the modules currently installed on the Agent, again keyed by the (current) moduleID
        agentInstalledModules = agentLocalLicense.getModuleLicenses()
            .stream()
            .filter(modlLicense -> modlLicense.getVersion() != Integer.MAX_VALUE)
            .collect(Collectors.toMap(LicenseDetails::getModuleId, moduleLicense -> moduleLicense));

        // Account entries whose legacy id maps to a module the agent has under its current id.
        // These are removed from the displayed list instead of being counted as missing.
        List<LicenseDetails> duplicateLegacyLicenses = new ArrayList<>();

        /*
             Module license for the current module isn't installed. Check for a legacy module license.
             If it looks like a legacy module where the modulelicense is still installed, don't bother
             highlighting.  If there's no legacy license, highlight it as missing.
         */
        for (Map.Entry<String, LicenseDetails> entry : accountMap.entrySet()) {
            if (!agentInstalledModules.containsKey(entry.getKey())) {
                // Example: an account license filed under fsql becomes a legacy duplicate when the
                // agent has com.garvozo.sqlbridge. Without sqlbridge on the agent, fsql is counted
                // as missing.
                if (LEGACY_MODULE_IDS.containsKey(entry.getKey())) {
                    if (agentInstalledModules.containsKey(LEGACY_MODULE_IDS.get(entry.getKey()))) {
                        duplicateLegacyLicenses.add(entry.getValue());
                    } else {
                        missingFromAgent.add(entry.getValue());
                    }
                } else {
                    missingFromAgent.add(entry.getValue());
                }
            }
        }

        // remove legacy duplicates from the list shown on the detail panel
        license.getModuleLicenses().removeAll(duplicateLegacyLicenses);

        // Add all Agent modules that are not in the modulelicenses for the CDKEY
        for (Map.Entry<String, LicenseDetails> entry : agentInstalledModules.entrySet()) {
            // Matching here uses exact ids, and legacy ids are not translated.
            if (!accountMap.containsKey(entry.getKey())) {
                agentExtraInstalledModules.put(entry.getKey(), entry.getValue());
            }
        }

        Comparator<LicenseDetails> comparator = Comparator.comparing(LicenseDetails::getModuleId);
        license.getModuleLicenses().sort(comparator);

        return (agentExtraInstalledModules.isEmpty() && missingFromAgent.isEmpty());
    }
}
