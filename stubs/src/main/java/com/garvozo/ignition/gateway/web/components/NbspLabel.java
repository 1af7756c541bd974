// Stand-in for the platform's label that keeps its spaces from wrapping: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.util.string.Strings;

public class NbspLabel extends Label {
    public NbspLabel(String id, String text) {
        super(id, text == null ? null : Strings.escapeMarkup(text).toString().replace(" ", "&nbsp;"));
        setEscapeModelStrings(false);
    }
}
