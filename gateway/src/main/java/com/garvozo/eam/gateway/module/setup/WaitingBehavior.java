/*
 * Abstract ajax form-update behavior that also implements IAjaxIndicatorAware and keeps the
 * AjaxIndicatorAppender passed at construction. Subclasses supply the indicator markup id and the
 * update handling.
 */
package com.garvozo.eam.gateway.module.setup;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.extensions.ajax.markup.html.AjaxIndicatorAppender;

public abstract class WaitingBehavior extends AjaxFormComponentUpdatingBehavior implements IAjaxIndicatorAware {

    AjaxIndicatorAppender indicator;

    public WaitingBehavior(String event, AjaxIndicatorAppender indicator) {
        super(event);
        this.indicator = indicator;
    }

    public abstract String getAjaxIndicatorMarkupId();

    protected abstract void onUpdate(AjaxRequestTarget ajaxRequestTarget);
}
