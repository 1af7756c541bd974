// Stand-in for the Vision binding failure, with the quality the bound value takes. Not the platform's code.
package com.garvozo.vision.api.client.binding;

import com.garvozo.ignition.common.model.values.QualityCode;

public class BindingException extends Exception {
    private final QualityCode quality;

    public BindingException(QualityCode quality, Exception cause) {
        super(cause);
        this.quality = quality;
    }

    public QualityCode getQuality() {
        return quality;
    }
}
