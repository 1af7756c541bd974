// Stand-in for the platform's in-memory dataset: data held column-major. Not the platform's code.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.List;

public class BasicDataset implements Dataset {
    private final List<String> names;
    private final List<Class<?>> types;
    private final Object[][] columns;

    @SuppressWarnings("unchecked")
    public BasicDataset(List<String> names, List<? extends Class<?>> types, Object[][] columns) {
        this.names = new ArrayList<>(names);
        this.types = new ArrayList<>((List<Class<?>>) types);
        this.columns = columns;
    }

    @Override
    public List<String> getColumnNames() {
        return names;
    }

    @Override
    public List<Class<?>> getColumnTypes() {
        return types;
    }

    @Override
    public int getColumnCount() {
        return names.size();
    }

    @Override
    public int getRowCount() {
        return columns.length == 0 ? 0 : columns[0].length;
    }

    @Override
    public Object getValueAt(int row, int col) {
        return columns[col][row];
    }
}
