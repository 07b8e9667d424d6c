// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

public final class ProjectFileIndex {
    private final Project project;

    private ProjectFileIndex(Project project) {
        this.project = project;
    }

    public static ProjectFileIndex getInstance(Project project) {
        return new ProjectFileIndex(project);
    }

    /** The project's module when the file lies under its base folder, else null. */
    public Module getModuleForFile(VirtualFile file) {
        var base = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
        if (base == null || !Path.of(file.getPath()).startsWith(Path.of(base.getPath()))) {
            return null;
        }
        // A new Module per call; the platform reuses one.
        return new Module(base);
    }
}
