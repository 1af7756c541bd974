// Stand-in for the designer's icon lookup: icons live on the classpath under images/. Not the platform's code.
package com.garvozo.ignition.designer.gui;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconUtil {
    public static Icon getRootIconScaled(String path, int size) {
        URL url = IconUtil.class.getClassLoader().getResource("images/" + path);
        if (url == null) {
            return null;
        }
        return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }
}
