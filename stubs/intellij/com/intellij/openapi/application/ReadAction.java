// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;

public final class ReadAction {
    private ReadAction() {
    }

    public static <T> T computeBlocking(Computable<T> action) {
        return ApplicationManager.getApplication().runReadAction(action);
    }
}
