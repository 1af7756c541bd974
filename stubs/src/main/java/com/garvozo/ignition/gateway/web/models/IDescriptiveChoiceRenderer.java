// Stand-in for the platform's choice renderer that also gives a description per choice: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.markup.html.form.IChoiceRenderer;

public interface IDescriptiveChoiceRenderer<T> extends IChoiceRenderer<T> {
    Object getDescriptionValue(T choice);
}
