// Stand-in for the platform's dataset builder. Not the platform's code.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

public class DatasetBuilder {
    private List<String> names = new ArrayList<>();
    private List<Class<?>> types = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public DatasetBuilder colNames(String... names) {
        this.names = Arrays.asList(names);
        return this;
    }

    public DatasetBuilder colTypes(Class<?>... types) {
        this.types = Arrays.asList(types);
        return this;
    }

    public DatasetBuilder addRow(Object... values) {
        if (values.length != names.size()) {
            throw new IllegalArgumentException("Row has " + values.length + " values for " + names.size() + " columns");
        }
        rows.add(values);
        return this;
    }

    public Dataset build() {
        Object[][] columns = new Object[names.size()][rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < names.size(); c++) {
                columns[c][r] = rows.get(r)[c];
            }
        }
        return new BasicDataset(names, types, columns);
    }
}
