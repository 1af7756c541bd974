// Stand-in for the platform's link acting on one record of a table: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public abstract class AbstractRecordInstanceAction<R extends PersistentRecord> extends Link<R> {
    protected final IConfigPage configPage;
    protected final ConfigPanel parentPanel;

    public AbstractRecordInstanceAction(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
        super(id, new Model<>(record));
        this.configPage = configPage;
        this.parentPanel = parentPanel;
    }

    /** The panel to show for the record; null shows nothing new. */
    protected abstract ConfigPanel createPanel(R record);

    public abstract IModel<?> getLabel();

    protected abstract String getCssClass();

    public R getModelObjectAsRecord() {
        return getModelObject();
    }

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
        ConfigPanel panel = createPanel(getModelObject());
        if (panel != null) {
            configPage.setConfigPanel(panel);
        }
    }
}
