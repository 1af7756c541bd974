// Stand-in for the platform's table of a record type, with actions for the table and for each record: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.actions.DeleteRecordAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

public abstract class RecordActionTable<R extends PersistentRecord> extends ConfigPanel {

    public RecordActionTable(IConfigPage configPage) {
        super(null, null, configPage, null);
    }

    protected abstract RecordMeta<R> getRecordMeta();

    protected String getTitleKey() {
        return getRecordMeta().getTableName();
    }

    protected IModel<List<R>> createRecordModel(RecordMeta<R> meta) {
        return new RecordListModel<>(meta);
    }

    protected List<ICalculatedField<R>> getCalculatedFields() {
        return Collections.emptyList();
    }

    protected WebMarkupContainer newRecordAction(String id) {
        return new WebMarkupContainer(id);
    }

    protected void addRecordActions(RepeatingView view) {
    }

    /** By default each record gets a delete action. */
    protected void addRecordInstanceActions(RepeatingView view, R record) {
        view.add(new DeleteRecordAction<R>(view.newChildId(), configPage, this, record) {
            @Override
            public Class<? extends Page> execute(Component owner) throws Exception {
                canDelete(getModelObjectAsRecord());
                return super.execute(owner);
            }

            @Override
            protected void doDeleteRelatedRecords(PersistenceSession session, R record) {
                RecordActionTable.this.doDeleteRelatedRecords(session, record);
            }
        });
    }

    /** Throws to refuse the delete. */
    public void canDelete(R record) throws ConfirmedTaskVetoException {
    }

    protected void doDeleteRelatedRecords(PersistenceSession session, R record) {
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        add(new Label("title", new LenientResourceModel(getTitleKey())));
        RepeatingView tableActions = new RepeatingView("actions");
        addRecordActions(tableActions);
        add(newRecordAction("new-record"));
        add(tableActions);
        List<ICalculatedField<R>> fields = getCalculatedFields();
        add(new ListView<ICalculatedField<R>>("headers", fields) {
            @Override
            protected void populateItem(ListItem<ICalculatedField<R>> item) {
                item.add(new Label("header", new LenientResourceModel(item.getModelObject().getHeaderKey())));
            }
        });
        add(new ListView<R>("rows", createRecordModel(getRecordMeta())) {
            @Override
            protected void populateItem(ListItem<R> item) {
                R record = item.getModelObject();
                RepeatingView cells = new RepeatingView("cells");
                for (ICalculatedField<R> field : fields) {
                    Object value = field.getFieldvalue(record);
                    cells.add(new Label(cells.newChildId(), value == null ? "" : value.toString()));
                }
                item.add(cells);
                RepeatingView actions = new RepeatingView("actions");
                addRecordInstanceActions(actions, record);
                item.add(actions);
            }
        });
    }

    public interface ICalculatedField<R> extends Serializable {
        String getHeaderKey();

        Object getFieldvalue(R record);
    }
}
