// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.util.ui;

import java.awt.Insets;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/** At scale 1, sizes stay as given. */
public final class JBUI {
    private JBUI() {
    }

    public static Insets insets(int all) {
        return new Insets(all, all, all, all);
    }

    public static final class Borders {
        private Borders() {
        }

        public static Border empty(int topAndBottom, int leftAndRight) {
            return new EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
        }
    }
}
