// Stand-in for the platform's localised action: text from "<key>.Name", tooltip from "<key>.Desc",
// the key itself when the bundle has no text. Not the platform's code.
package com.garvozo.ignition.client.util.action;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import com.garvozo.ignition.common.BundleUtil;

public abstract class BaseAction extends AbstractAction {
    static {
        BundleUtil.get().addBundle("Actions", BaseAction.class, "Actions");
    }

    public BaseAction(String key) {
        this(key, null);
    }

    public BaseAction(String key, Icon icon) {
        super(BundleUtil.get().getStringLenient(key + ".Name", key), icon);
        putValue(SHORT_DESCRIPTION, BundleUtil.get().getStringLenient(key + ".Desc", null));
    }
}
