// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.ui.scale;

import java.awt.Component;

/** The stand-in IDE runs at scale 1. */
public final class JBUIScale {
    private JBUIScale() {
    }

    public static int scale(int value) {
        return value;
    }

    public static float sysScale(Component component) {
        return 1f;
    }
}
