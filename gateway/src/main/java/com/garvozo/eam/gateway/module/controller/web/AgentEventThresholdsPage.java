/*
 * Config page that edits the single EventThresholdRecord with id 0 through the generic record edit
 * form, listed under the module's menu category as events-agent.
 */
package com.garvozo.eam.gateway.module.controller.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;

public class AgentEventThresholdsPage extends RecordEditForm
{
    public AgentEventThresholdsPage(IConfigPage configPage){
        // The row is looked up once, when the page is built, and no breadcrumb trail is passed.
        super(configPage,
                null, //breadcrumb trail model
                new LenientResourceModel("EventThresholdRecord.Title"), //page title model
                ((IgnitionWebApp)Application.get()).getContext().getPersistenceInterface().find(EventThresholdRecord.META, 0L));

    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "events-agent");
    }

}
