/*
 * Builds a Wicket config panel that lists each stored license key as a label and offers a link
 * that opens an add-licenses panel, placed in the menu under the EAM category.
 */
package com.garvozo.eam.gateway.module.controller.web.licensing;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;

/**
 * Lists the license keys the controller manages, with a link to add more.
 */
public class LicenseManagementPage extends ConfigPanel {

    /**
     * Pairs the EAM category name with "licensing"; getMenuLocation returns this pair.
     */
    public static final Pair<String, String> MENU_LOCATION = Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "licensing");

    public LicenseManagementPage(final IConfigPage configPage) {
        super("eam.menu.licensing");

        // populateItem runs once per record that the model supplies, binding its key to the
        // "licenseKey" label.
        add(new ListView<LicenseRecord>("licenses", new RecordListModel<>(LicenseRecord.META)) {
            @Override
            protected void populateItem(ListItem<LicenseRecord> item) {
                item.add(new Label("licenseKey", item.getModelObject().getLicenseKey()));
            }
        });
        // The intersection cast makes the lambda Serializable so Wicket can store it with the
        // page; each click builds a new AddLicensesPanel given this panel.
        add(configPage.createLink("addLicenses", (IConfigPage.IConfigLinkHandler & Serializable) () ->
            new AddLicensesPanel(configPage, this)));
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_LOCATION;
    }
}
