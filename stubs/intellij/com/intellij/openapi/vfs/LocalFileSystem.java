// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.vfs;

import java.io.File;

public final class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    private LocalFileSystem() {
    }

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    /** The file at that path, or null when nothing is there. */
    public VirtualFile findFileByPath(String path) {
        var file = new File(path).getAbsoluteFile().toPath().normalize().toFile();
        return file.exists() ? new VirtualFile(file) : null;
    }
}
