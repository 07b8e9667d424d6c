// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ToggleAction extends AnAction {
    protected ToggleAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public abstract boolean isSelected(AnActionEvent event);

    public abstract void setSelected(AnActionEvent event, boolean state);

    @Override
    public final void actionPerformed(AnActionEvent event) {
        setSelected(event, !isSelected(event));
    }
}
