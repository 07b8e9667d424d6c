// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBSplitter;

import javax.swing.JComponent;

/** The text editor and a preview side by side. */
public class TextEditorWithPreview implements FileEditor {
    private final TextEditor editor;
    private final FileEditor preview;
    private JComponent component;

    /** The stand-in IDE names tabs after their files, so the editor name is not kept. */
    public TextEditorWithPreview(TextEditor editor, FileEditor preview, String editorName) {
        this.editor = editor;
        this.preview = preview;
    }

    /**
     * Always split here; the platform can also show either side alone.
     */
    @Override
    public JComponent getComponent() {
        if (component == null) {
            var splitter = createSplitter();
            splitter.setFirstComponent(editor.getComponent());
            splitter.setSecondComponent(preview.getComponent());
            component = splitter;
        }
        return component;
    }

    protected JBSplitter createSplitter() {
        return new JBSplitter(false, 0.5f);
    }

    @Override
    public void dispose() {
        Disposer.dispose(editor);
        Disposer.dispose(preview);
    }
}
