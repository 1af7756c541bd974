// Stand-in for the platform's model of all records of one table: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.models;

import java.util.List;
import java.util.stream.Collectors;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import org.apache.wicket.Application;
import org.apache.wicket.model.LoadableDetachableModel;
import simpleorm.dataset.SQuery;

public class RecordListModel<R extends PersistentRecord> extends LoadableDetachableModel<List<R>> {
    private final RecordMeta<?> meta;

    public RecordListModel(RecordMeta<?> meta) {
        this.meta = meta;
    }

    /** True drops the record from the list. */
    protected boolean filter(R record) {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<R> load() {
        List<R> all = ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface()
                .query(new SQuery<>((RecordMeta<R>) meta));
        return all.stream().filter(r -> !filter(r)).collect(Collectors.toList());
    }
}
