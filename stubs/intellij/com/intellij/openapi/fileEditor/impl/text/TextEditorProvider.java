// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class TextEditorProvider {
    private static final TextEditorProvider INSTANCE = new TextEditorProvider();

    private TextEditorProvider() {
    }

    public static TextEditorProvider getInstance() {
        return INSTANCE;
    }

    /** A plain text area over the file's document, so typing changes the document. */
    public FileEditor createEditor(Project project, VirtualFile file) {
        var textArea = new JTextArea(FileDocumentManager.getInstance().getDocument(file));
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        var scrollPane = new JScrollPane(textArea);
        return new TextEditor() {
            @Override
            public JComponent getComponent() {
                return scrollPane;
            }

            // Releases nothing here; the platform's text editor frees its editor when disposed.
            @Override
            public void dispose() {
            }
        };
    }
}
