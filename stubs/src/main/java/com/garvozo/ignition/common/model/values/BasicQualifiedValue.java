// Stand-in for the platform's value with quality and timestamp: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.model.values;

import java.util.Date;

public class BasicQualifiedValue {
    private final Object value;
    private final QualityCode quality;
    private final Date timestamp;

    public BasicQualifiedValue(Object value) {
        this(value, QualityCode.Good);
    }

    public BasicQualifiedValue(Object value, QualityCode quality) {
        this.value = value;
        this.quality = quality;
        this.timestamp = new Date();
    }

    public Object getValue() {
        return value;
    }

    public QualityCode getQuality() {
        return quality;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return value + " [" + quality + "]";
    }
}
