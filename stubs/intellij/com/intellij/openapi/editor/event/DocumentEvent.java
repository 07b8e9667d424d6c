// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

public class DocumentEvent {
    private final Document document;

    public DocumentEvent(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
