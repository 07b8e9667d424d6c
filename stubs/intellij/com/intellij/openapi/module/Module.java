// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.module;

import com.intellij.openapi.vfs.VirtualFile;

/** The one module of a stand-in project: named after its content root, the project's base folder. */
public final class Module {
    private final VirtualFile contentRoot;

    public Module(VirtualFile contentRoot) {
        this.contentRoot = contentRoot;
    }

    public String getName() {
        return contentRoot.getName();
    }

    public VirtualFile getContentRoot() {
        return contentRoot;
    }
}
