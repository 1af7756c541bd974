// Stand-in for the platform's form editing the fields of one record: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

import java.util.List;
import java.util.stream.Collectors;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import simpleorm.dataset.SFieldScalar;

public class RecordEditForm extends ConfigPanel {

    public RecordEditForm(IConfigPage configPage, IModel<String> breadcrumb, IModel<String> title, PersistentRecord record) {
        super(null, title.getObject(), configPage, null);
        List<String> fields = record.getMeta().getFieldMetas().stream()
                .filter(f -> f instanceof SFieldScalar s && !s.isPrimary())
                .map(f -> f.getFieldName())
                .collect(Collectors.toList());
        Form<Void> form = new Form<Void>("form") {
            @Override
            protected void onSubmit() {
                PersistenceInterface pi = ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface();
                pi.save(record);
                pi.notifyRecordUpdated(record);
            }
        };
        form.add(new ListView<String>("fields", fields) {
            @Override
            protected void populateItem(ListItem<String> item) {
                String name = item.getModelObject();
                item.add(new Label("name", name));
                item.add(new TextField<>("value", new IModel<String>() {
                    @Override
                    public String getObject() {
                        return record.getString(record.getMeta().getField(name));
                    }

                    @Override
                    public void setObject(String value) {
                        record.setObject(record.getMeta().getField(name), value);
                    }
                }));
            }
        });
        add(form);
    }
}
