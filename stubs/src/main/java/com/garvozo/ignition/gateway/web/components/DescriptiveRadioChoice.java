// Stand-in for the platform's radio choice with a description under each option: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

import java.util.List;

import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;
import org.apache.wicket.markup.html.form.RadioChoice;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.string.Strings;

public class DescriptiveRadioChoice<T> extends RadioChoice<T> {
    private final IDescriptiveChoiceRenderer<T> renderer;

    public DescriptiveRadioChoice(String id, IModel<T> model, IModel<? extends List<? extends T>> choices, IDescriptiveChoiceRenderer<T> renderer) {
        super(id, model, choices, renderer);
        this.renderer = renderer;
    }

    @Override
    protected String getSuffix(int index, T choice) {
        Object description = renderer.getDescriptionValue(choice);
        return (description == null ? "" : "<div class=\"description\">" + Strings.escapeMarkup(description.toString()) + "</div>")
                + super.getSuffix(index, choice);
    }
}
