// Stand-in for the platform's table of values. Not the platform's code.
package com.garvozo.ignition.common;

import java.util.List;

public interface Dataset {
    List<String> getColumnNames();

    List<Class<?>> getColumnTypes();

    int getColumnCount();

    int getRowCount();

    Object getValueAt(int row, int col);

    default Object getValueAt(int row, String colName) {
        int col = getColumnNames().indexOf(colName);
        if (col < 0) {
            throw new IllegalArgumentException("No column named " + colName);
        }
        return getValueAt(row, col);
    }
}
