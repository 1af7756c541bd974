// Stand-in for the platform's interface of values shown in the user's language: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.i18n;

import java.util.Locale;

public interface Localized {
    String toString(Locale locale);
}
