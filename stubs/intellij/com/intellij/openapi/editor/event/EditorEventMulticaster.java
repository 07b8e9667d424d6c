// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands every document's changes to each listener until the listener's parent is disposed. */
public final class EditorEventMulticaster implements DocumentListener {
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();

    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        for (var listener : listeners) {
            listener.documentChanged(event);
        }
    }
}
