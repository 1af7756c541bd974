// Stand-in for the platform's query text cache: $name$ marks a column name to quote with the datasource's quote character: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QueryCache {
    private final String quote;
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public QueryCache(Object quoteChar) {
        this.quote = quoteChar == null ? "" : quoteChar.toString();
    }

    /** A null key formats without caching. */
    public String getQuery(String key, String rawQuery) {
        if (key == null) {
            return format(rawQuery);
        }
        return cache.computeIfAbsent(key, k -> format(rawQuery));
    }

    private String format(String rawQuery) {
        return rawQuery.replaceAll("\\$([^$]+)\\$", java.util.regex.Matcher.quoteReplacement(quote) + "$1" + java.util.regex.Matcher.quoteReplacement(quote));
    }
}
