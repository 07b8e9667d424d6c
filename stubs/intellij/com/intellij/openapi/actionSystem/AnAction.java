// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** The stand-in toolbar labels buttons with the text, so the description and icon are not kept. */
public abstract class AnAction {
    private final String text;

    protected AnAction() {
        this(null, null, null);
    }

    protected AnAction(String text, String description, Icon icon) {
        this.text = text;
    }

    public String getTemplateText() {
        return text;
    }

    public abstract void actionPerformed(AnActionEvent event);

    public void update(AnActionEvent event) {
    }

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
