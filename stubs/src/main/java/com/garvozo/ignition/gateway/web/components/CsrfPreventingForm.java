// Stand-in for the platform's form that submits only with the session's token: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.HiddenField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class CsrfPreventingForm<T> extends Form<T> {
    private final String token = java.util.UUID.randomUUID().toString();
    private final Model<String> posted = new Model<>();

    public CsrfPreventingForm(String id) {
        this(id, null);
    }

    public CsrfPreventingForm(String id, IModel<T> model) {
        super(id, model);
        add(new HiddenField<>("csrf-token", posted) {
            @Override
            protected void onBeforeRender() {
                posted.setObject(token);
                super.onBeforeRender();
            }
        });
    }

    @Override
    protected final void onSubmit() {
        if (token.equals(posted.getObject())) {
            onSubmitInternal();
        } else {
            error("Form token mismatch");
        }
    }

    protected void onSubmitInternal() {
    }
}
