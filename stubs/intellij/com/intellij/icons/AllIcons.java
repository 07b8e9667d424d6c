// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Blank placeholders: the stand-in toolbar shows each action's text instead. */
public final class AllIcons {
    private AllIcons() {
    }

    private static Icon placeholder() {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    public static final class Actions {
        public static final Icon Back = placeholder();
        public static final Icon Forward = placeholder();
        public static final Icon Refresh = placeholder();
    }

    public static final class General {
        public static final Icon FitContent = placeholder();
        public static final Icon ActualZoom = placeholder();
        public static final Icon Add = placeholder();
        public static final Icon Remove = placeholder();
    }
}
