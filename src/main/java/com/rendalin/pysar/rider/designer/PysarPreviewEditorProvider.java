/*
 * Decides whether the IDE opens a file in the preview editor and, if so, creates a
 * PysarPreviewEditor that replaces the other editors for that file. accept reads the file's bytes
 * as UTF-8 and passes the name and text to isPysarXaml. isPysarXaml requires the .rxaml extension
 * in any case, then finds the first real element by skipping comments and processing instructions.
 * It accepts the file only if that element is a Report bound to the expected namespace by a
 * default or prefixed xmlns attribute on that same tag.
 */
package com.rendalin.pysar.rider.designer;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class PysarPreviewEditorProvider implements FileEditorProvider, DumbAware {
    private static final String NAMESPACE = "https://rendalin.com/pysar";
    private static final String EDITOR_TYPE_ID = "pysar-xaml-preview";

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // The whole file is read on each accept call, and an unreadable file yields empty text,
        // which isPysarXaml rejects.
        return isPysarXaml(file.getName(), readTextQuietly(file));
    }

    @Override
    public @NotNull FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        return new PysarPreviewEditor(project, file);
    }

    @Override
    public @NotNull String getEditorTypeId() {
        return EDITOR_TYPE_ID;
    }

    @Override
    public @NotNull FileEditorPolicy getPolicy() {
        // HIDE_OTHER_EDITORS makes this preview the only editor shown for accepted files.
        return FileEditorPolicy.HIDE_OTHER_EDITORS;
    }

    private static String readTextQuietly(VirtualFile file) {
        try {
            return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // An empty result makes isPysarXaml return false, so a read failure simply declines
            // the file.
            return "";
        }
    }

    static boolean isPysarXaml(String fileName, String fileText) {
        if (fileName == null || !fileName.toLowerCase(Locale.ROOT).endsWith(".rxaml")) {
            return false;
        }

        if (fileText == null || fileText.isEmpty()) {
            return false;
        }

        String rootTag = rootElement(fileText);
        return rootTag != null && isReportElement(rootTag);
    }

    /** Returns the opening tag of the first element, skipping comments and processing instructions. */
    private static String rootElement(String text) {
        int index = 0;
        while (index < text.length()) {
            int open = text.indexOf('<', index);
            if (open < 0) {
                return null;
            }

            if (text.startsWith("<!--", open)) {
                int close = text.indexOf("-->", open);
                // An unterminated comment moves index to the end of the text, so the loop exits
                // and null is returned.
                index = close < 0 ? text.length() : close + 3;
                continue;
            }

            if (text.startsWith("<?", open)) {
                int close = text.indexOf("?>", open);
                index = close < 0 ? text.length() : close + 2;
                continue;
            }

            int close = text.indexOf('>', open);
            // A tag with no closing '>' is returned up to the end of the text, so a truncated file
            // can still match on its name and declarations.
            return close < 0 ? text.substring(open) : text.substring(open, close + 1);
        }
        return null;
    }

    /** Checks that the root tag is a Report whose (possibly prefixed) namespace is the Pysar one. */
    private static boolean isReportElement(String rootTag) {
        // Group 1 is the optional prefix and group 2 the local name; for "<r:Report xmlns:r=...>"
        // they are "r" and "Report".
        Matcher name = Pattern.compile("^<\\s*(?:([\\w.]+):)?([\\w.]+)").matcher(rootTag);
        if (!name.find() || !"Report".equals(name.group(2))) {
            return false;
        }

        String prefix = name.group(1);
        // The namespace must be declared on the root tag itself: an unprefixed Report needs xmlns,
        // and prefix r needs xmlns:r; single or double quotes both match.
        String declaration = prefix == null ? "xmlns" : "xmlns:" + prefix;
        return Pattern.compile(Pattern.quote(declaration) + "\\s*=\\s*[\"']" + Pattern.quote(NAMESPACE) + "[\"']")
            .matcher(rootTag)
            .find();
    }
}
