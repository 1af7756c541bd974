// Stand-in for the platform's link that opens another config panel: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;

public abstract class AbstractLinkAction extends Link<Void> {
    protected final IConfigPage configPage;
    protected final ConfigPanel parentPanel;

    public AbstractLinkAction(String id, IConfigPage configPage, ConfigPanel parentPanel) {
        super(id);
        this.configPage = configPage;
        this.parentPanel = parentPanel;
    }

    public abstract IModel<?> getLabel();

    protected abstract String getCssClass();

    public abstract ConfigPanel getPanel();

    @Override
    protected void onInitialize() {
        super.onInitialize();
        setBody(getLabel());
        if (getCssClass() != null) {
            add(AttributeModifier.append("class", getCssClass()));
        }
    }

    @Override
    public void onClick() {
        configPage.setConfigPanel(getPanel());
    }
}
