// Stand-in for the platform's localised label: a label with the bundle text of its key. Not the platform's code.
package com.garvozo.ignition.client.util.gui.i18n;

import javax.swing.JLabel;

import com.garvozo.ignition.common.BundleUtil;

public class LocalizedLabel extends JLabel {
    public LocalizedLabel(String key) {
        super(BundleUtil.get().getString(key));
    }
}
