// Stand-in for the designer context, implemented by the stand-in designer. Not the platform's code.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.designer.DockingManager;
import com.garvozo.ignition.designer.tags.TagBrowser;

public interface DesignerContext {
    DockingManager getDockingManager();

    Object getModule(String moduleId);

    TagBrowser getTagBrowser();
}
