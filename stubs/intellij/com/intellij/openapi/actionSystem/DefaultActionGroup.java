// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup {
    private final List<AnAction> actions = new ArrayList<>();

    public void add(AnAction action) {
        actions.add(action);
    }

    public void addSeparator() {
        add(Separator.getInstance());
    }

    public AnAction[] getChildActionsOrStubs() {
        return actions.toArray(AnAction[]::new);
    }
}
