/*
 * Panel holding only a loading image, read from the icons package beside the setup package, with
 * no model or behavior of its own.
 */
package com.garvozo.eam.gateway.module.setup;

import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.resource.PackageResourceReference;

public class RegistrationWaitingPanel extends Panel
{
    public RegistrationWaitingPanel(String id)
    {
        super(id);

        Image waitingImg = new Image("waitingIcon", new PackageResourceReference(getClass(), "../icons/loading.gif"));
        add(waitingImg);
    }
}
