// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.util.messages.Topic;

public interface FileDocumentManagerListener {
    Topic<FileDocumentManagerListener> TOPIC = Topic.create("File document manager", FileDocumentManagerListener.class);

    default void beforeDocumentSaving(Document document) {
    }
}
