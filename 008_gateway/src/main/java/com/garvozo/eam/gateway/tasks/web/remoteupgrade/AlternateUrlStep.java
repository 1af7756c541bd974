/*
 * Wizard step where the user enters one upgrade zip URL for each architecture group of the
 * selected agents, and where those choices are written back into the task settings. The
 * constructor passes any saved "installData" array to ArchitectureGroup.processZipUrlSettings
 * along with groupsList. It then builds a form with a validator and a list view over groupsList.
 * The inherited refreshList runs on every configure and regroups agents when the gateway selection
 * changes. applyState turns the groups back into JSON under "installData".
 */
package com.garvozo.eam.gateway.tasks.web.remoteupgrade;

import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.AgentUpgradeInfo;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.ArchitectureGroup;
import com.garvozo.eam.upgrader.ArchType;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.metro.utils.StringUtils;

import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.validation.AbstractFormValidator;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.visit.IVisitor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlternateUrlStep extends BaseSelectUpgradeZip {
    private final Form<?> mainForm = new Form<>("mainForm");
    private static final String ZIP_URL = "zipUrl";

    public AlternateUrlStep(IModel<?> dataModel) {
        super(BundleUtil.i18n("eam.tasks.remoteUpgrade.alternateUrls"), null, dataModel);
        add(mainForm);

        // settings is the record the base constructor took from the wizard model, and
        // "installData" has the same shape that applyState writes; nothing is restored when the
        // key is absent.
        final JSONArray mainSettings = (JSONArray) settings.get("installData");
        if (mainSettings != null) {
            try {
                 ArchitectureGroup.processZipUrlSettings(mainSettings, this.groupsList);
            } catch (JSONException e) {
                // The parse failure is reported on the form instead of thrown, so the step is
                // still built.
                mainForm.error("JSONException thrown when loading task settings:" + e.getMessage());
            }
        }

        mainForm.add(new AbstractFormValidator() {
            @Override
            public FormComponent<?>[] getDependentFormComponents() {
                // With no dependent components, no single field's validity decides whether this
                // validator runs.
                return new FormComponent[0];
            }

            @Override
            public void validate(Form<?> form) {
                final IVisitor<FormComponent<?>, TextField<String>> visitor = (formComponent, visit) -> {
                    if (ZIP_URL.equals(formComponent.getId())) {
                        // Raw input is read because form validation runs before models are
                        // updated, so the group's zipUrl still holds the old value here.
                        final String inputVal =  formComponent.getRawInput();
                        if (StringUtils.isBlank(inputVal)) {
                            form.error(BundleUtil.i18n("eam.tasks.remoteUpgrade.missingUrlError"));
                            // This only stops descent into the field's children, and the visit
                            // moves on to the other fields, so each blank URL field adds its own
                            // message.
                            visit.dontGoDeeper();
                        }
                    }
                };

                form.visitFormComponents(visitor);

                // Error reasons come from refreshList, for example agents that cannot use
                // alternate URLs, so the step cannot be passed while any such agent is selected.
                if (hasFailedAgents()) {
                    form.error(BundleUtil.i18n("eam.tasks.remoteUpgrade.agentSelectError"));
                }
            }
        });

        // The PropertyModel reads the groupsList field on every render, so refreshList refilling
        // the list in place shows up without rebuilding this view.
        final ListView<ArchitectureGroup> groupsView = new ListView<ArchitectureGroup>("architectures", new PropertyModel(this, "groupsList")) {
            @Override
            protected void populateItem(final ListItem<ArchitectureGroup> item) {
                final ArchitectureGroup group = item.getModelObject();
                final Label archTypeLbl = new Label("archType", group.humanArchtype());
                item.add(archTypeLbl);

                String tooltipMsg =
                        BundleUtil.get().getString(getLocale(), "eam.tasks.remoteUpgrade.alternateUrl.tooltip",
                                group.humanArchtype());
                Label tooltip = new Label("tooltip", tooltipMsg) {
                    @Override
                    public boolean isVisible() {
                        // The tooltip is hidden by comparing the display text with "Unknown",
                        // while the URL table below checks the enum value.
                        return !"Unknown".equals(group.humanArchtype());
                    }
                };
                item.add(tooltip);

                final WebMarkupContainer uploadUrlTable = new WebMarkupContainer("uploadUrlTable") {
                    public boolean isVisible() {
                        // Groups of unknown architecture get no URL field at all.
                        return ArchType.Unknown != group.archType;
                    }
                };
                item.add(uploadUrlTable);
                // The field is bound to the group's zipUrl property, so a valid submit stores the
                // typed URL in the same object that applyState later reads through getZipUrl.
                final TextField<String> urlField = new TextField<>(ZIP_URL, new PropertyModel(group, ZIP_URL));
                uploadUrlTable.add(urlField);

                final List<AgentUpgradeInfo> agents = group.agents;

                final AgentsListView agentView =  new AgentsListView(agents);
                item.add(agentView);

                if (ArchType.Unknown == group.archType) {
                    // This message is raised on the step each time the item is populated, which
                    // happens on every render.
                    error(BundleUtil.i18n("eam.tasks.remoteUpgrade.unknownArchError"));
                }

            }
        };

        mainForm.add(groupsView);
    }

    @Override
    public void applyState() {
        final JSONArray installDataJson = new JSONArray();
        for (ArchitectureGroup group : this.groupsList) {
            try {
                JSONObject archJson = new JSONObject();
                archJson.put("arch", group.archType.name());
                archJson.put(ZIP_URL, group.getZipUrl());

                JSONArray arr = new JSONArray();
                for (AgentUpgradeInfo server : group.agents) {
                        JSONObject serverJson = new JSONObject();
                        serverJson.put("serverId", server.server.toEncodedString());
                        arr.put(serverJson);
                }

                archJson.put("servers", arr);
                installDataJson.put(archJson);
            } catch (JSONException e) {
                throw new RuntimeException("Could not save agent selections to JSON", e);
            }
        }

        settings.set("installData", installDataJson);
        // The fixed label records which transfer mode these settings were saved by.
        settings.set("upgradeZipTransferType", "Alternate URL");
    }
}
