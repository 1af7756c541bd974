// Stand-in for SimpleORM's data set: the records a session commits together: written from the module's calls; not the platform's code.
package simpleorm.dataset;

import java.util.List;

public class SDataSet {
    private final List<SRecordInstance> records;

    public SDataSet(SRecordInstance... records) {
        this.records = List.of(records);
    }

    public List<SRecordInstance> getRecords() {
        return records;
    }
}
