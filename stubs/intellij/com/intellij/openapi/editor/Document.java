// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentEvent;

import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A file's text in memory; a text area types into it, and each change reaches the event multicaster. */
public final class Document extends PlainDocument {
    public Document(String text) {
        setText(text);
        addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent event) {
                changed();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent event) {
                changed();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent event) {
            }
        });
    }

    private void changed() {
        EditorFactory.getInstance().getEventMulticaster().documentChanged(new DocumentEvent(this));
    }

    public String getText() {
        try {
            return getText(0, getLength());
        } catch (BadLocationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Needs no write action here, unlike the platform, which refuses the change outside one.
     */
    public void setText(CharSequence text) {
        try {
            replace(0, getLength(), text.toString(), null);
        } catch (BadLocationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
