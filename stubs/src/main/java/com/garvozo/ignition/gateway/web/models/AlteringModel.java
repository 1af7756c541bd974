// Stand-in for the platform's model that converts another model's value: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.model.IModel;

public abstract class AlteringModel<F, T> implements IModel<T> {
    private final IModel<F> source;

    public AlteringModel(IModel<F> source) {
        this.source = source;
    }

    protected abstract T alter(F value);

    @Override
    public T getObject() {
        return alter(source.getObject());
    }

    @Override
    public void detach() {
        source.detach();
    }
}
