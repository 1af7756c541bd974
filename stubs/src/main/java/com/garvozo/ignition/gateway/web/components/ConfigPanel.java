// Stand-in for the platform's configuration panel (titled, with a panel to return to): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

public class ConfigPanel extends Panel {
    public static final String ID = "config-contents";

    protected IConfigPage configPage;
    protected ConfigPanel returnPanel;
    private final String title;

    public ConfigPanel() {
        this(null);
    }

    public ConfigPanel(String titleKey) {
        this(titleKey, null, null);
    }

    public ConfigPanel(String titleKey, IConfigPage configPage, ConfigPanel returnPanel) {
        this(titleKey, null, configPage, returnPanel);
    }

    public ConfigPanel(String titleKey, String title, IConfigPage configPage, ConfigPanel returnPanel) {
        super(ID);
        this.title = title != null || titleKey == null ? title : BundleUtil.get().getStringLenient(titleKey);
        this.configPage = configPage;
        this.returnPanel = returnPanel;
        setOutputMarkupId(true);
    }

    public String getTitle() {
        return title;
    }

    /** Category and item of the menu entry this panel belongs to; by default its return panel's. */
    public Pair<String, String> getMenuLocation() {
        return returnPanel == null ? null : returnPanel.getMenuLocation();
    }
}
