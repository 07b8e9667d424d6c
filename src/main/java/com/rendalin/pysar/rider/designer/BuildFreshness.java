package com.rendalin.pysar.rider.designer;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

/** Tells whether the project's sources changed after its assembly was built. */
final class BuildFreshness {

    private BuildFreshness() {
    }

    /**
     * True when a {@code .cs} or {@code .csproj} file under the project directory, outside its
     * {@code bin} and {@code obj} output folders, is newer than the assembly.
     */
    static boolean isStale(File assembly, File projectDirectory) {
        // A missing assembly reads as 0 here, so any source file then makes the build stale.
        long built = assembly.lastModified();
        var root = projectDirectory.toPath();
        // One-element array, because the visitor cannot assign a captured local.
        boolean[] stale = {false};
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) {
                    // Build output is written after the sources, so it never counts as a change.
                    String relative = root.relativize(directory).toString();
                    // Only the top-level bin and obj are skipped. A nested one relativizes to,
                    // say, "Sub/bin" and is walked; the root itself relativizes to "".
                    return relative.equals("bin") || relative.equals("obj")
                            ? FileVisitResult.SKIP_SUBTREE
                            : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    // Lower-cased, so "Page.CS" counts too.
                    String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                    if ((name.endsWith(".cs") || name.endsWith(".csproj"))
                            && attributes.lastModifiedTime().toMillis() > built) {
                        stale[0] = true;
                        // One newer file decides the answer, so the walk stops at the first.
                        return FileVisitResult.TERMINATE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // An unreadable tree is treated as fresh; the preview still renders.
        }
        return stale[0];
    }
}
