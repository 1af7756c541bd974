// Stand-in for the platform's text given by a bundle key (or raw text): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.i18n;

import java.util.Locale;

import com.garvozo.ignition.common.BundleUtil;

public class LocalizedString implements Localized {
    private final String key;
    private final boolean raw;

    public LocalizedString(String bundleKey) {
        this(bundleKey, false);
    }

    private LocalizedString(String key, boolean raw) {
        this.key = key;
        this.raw = raw;
    }

    public static LocalizedString createRaw(String text) {
        return new LocalizedString(text, true);
    }

    @Override
    public String toString(Locale locale) {
        return raw ? key : BundleUtil.get().getStringLenient(locale, key);
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }
}
