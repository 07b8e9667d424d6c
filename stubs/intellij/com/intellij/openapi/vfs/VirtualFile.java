// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** A local file; two are equal when their paths are. */
public final class VirtualFile {
    private final File file;

    VirtualFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public String getNameWithoutExtension() {
        int dot = getName().lastIndexOf('.');
        return dot < 0 ? getName() : getName().substring(0, dot);
    }

    public String getExtension() {
        int dot = getName().lastIndexOf('.');
        return dot < 0 ? null : getName().substring(dot + 1);
    }

    public String getPath() {
        return file.getPath().replace(File.separatorChar, '/');
    }

    public VirtualFile getParent() {
        var parent = file.getParentFile();
        return parent == null ? null : new VirtualFile(parent);
    }

    public VirtualFile[] getChildren() {
        var children = file.listFiles();
        return children == null ? new VirtualFile[0] : Arrays.stream(children).map(VirtualFile::new).toArray(VirtualFile[]::new);
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Override
    public boolean equals(Object other) {
        // Files are equal here when their paths are equal. The platform instead keeps one instance
        // per file. This stub builds a new object on each lookup, so comparing by identity would
        // tell two copies of the same file apart.
        return other instanceof VirtualFile virtualFile && virtualFile.file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "file://" + getPath();
    }
}
