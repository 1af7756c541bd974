// Stand-in for the platform's well-known tag properties: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public final class WellKnownTagProps {
    public static final Property<com.garvozo.ignition.common.sqltags.model.types.DataType> DataType =
        new BasicProperty<>("dataType", com.garvozo.ignition.common.sqltags.model.types.DataType.class);

    private WellKnownTagProps() {
    }
}
