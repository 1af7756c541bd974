// Stand-in for the platform's column properties used when declaring tables: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.db.schema;

public enum ColumnProperty {
    AutoIncrement, PrimaryKey, NotNull, Indexed
}
