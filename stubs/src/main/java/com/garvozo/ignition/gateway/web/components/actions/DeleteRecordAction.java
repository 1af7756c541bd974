// Stand-in for the platform's confirmed delete of one record: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.model.IModel;

public class DeleteRecordAction<R extends PersistentRecord> extends AbstractRecordInstanceAction<R> implements IConfirmedTask {

    public DeleteRecordAction(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
        super(id, configPage, parentPanel, record);
    }

    @Override
    public Class<? extends Page> execute(Component owner) throws Exception {
        R record = getModelObjectAsRecord();
        PersistenceInterface pi = ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface();
        PersistenceSession session = pi.getSession();
        doDeleteRelatedRecords(session, record);
        KeyValue key = new KeyValue(record);
        record.deleteRecord();
        pi.notifyRecordDeleted(record.getMeta(), key);
        return null;
    }

    protected void doDeleteRelatedRecords(PersistenceSession session, R record) {
    }

    @Override
    protected ConfigPanel createPanel(R record) {
        String noun = getRecordTypeNoun(this);
        return new ConfirmationPanel(configPage, parentPanel, this, "Delete " + noun, "Are you sure?");
    }

    protected String getRecordTypeNoun(Component owner) {
        Object key = getModelObjectAsRecord().getMeta().getUserProperty("RECORD_NOUN_KEY");
        return key == null ? getModelObjectAsRecord().getMeta().getTableName() : BundleUtil.get().getStringLenient((String) key);
    }

    @Override
    public IModel<?> getLabel() {
        return new LenientResourceModel("words.delete");
    }

    @Override
    protected String getCssClass() {
        return "delete";
    }
}
