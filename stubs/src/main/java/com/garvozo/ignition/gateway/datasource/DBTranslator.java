// Stand-in for the platform's database dialect description: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.datasource;

public class DBTranslator {
    private final String columnQuoteChar;

    public DBTranslator(String columnQuoteChar) {
        this.columnQuoteChar = columnQuoteChar;
    }

    public String getColumnQuoteChar() {
        return columnQuoteChar;
    }
}
