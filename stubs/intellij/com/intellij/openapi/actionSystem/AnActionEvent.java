// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.actionSystem;

public final class AnActionEvent {
    private final Presentation presentation;
    private final DataContext dataContext;

    private AnActionEvent(Presentation presentation, DataContext dataContext) {
        this.presentation = presentation;
        this.dataContext = dataContext;
    }

    /** The stand-in keeps no per-place behaviour, so the place is not kept. */
    public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
        return new AnActionEvent(presentation == null ? new Presentation() : presentation, dataContext);
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public DataContext getDataContext() {
        return dataContext;
    }
}
