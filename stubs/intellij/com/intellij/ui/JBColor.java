// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.ui;

import java.awt.Color;

/** The stand-in IDE has only its light theme, so the dark colour is not kept. */
public class JBColor extends Color {
    public JBColor(Color regular, Color dark) {
        super(regular.getRGB(), true);
    }
}
