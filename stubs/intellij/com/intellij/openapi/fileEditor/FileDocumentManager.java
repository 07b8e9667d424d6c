// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One document a file, loaded on first use. */
public final class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();
    private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();

    private FileDocumentManager() {
    }

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    /** Null for a file that can't be read as text. */
    public Document getDocument(VirtualFile file) {
        return documents.computeIfAbsent(file, key -> {
            try {
                // Always UTF-8 here; the platform decodes with the file's own charset.
                return new Document(new String(key.contentsToByteArray(), StandardCharsets.UTF_8));
            } catch (IOException exception) {
                return null;
            }
        });
    }

    public VirtualFile getFile(Document document) {
        for (var entry : documents.entrySet()) {
            if (entry.getValue() == document) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Writes each document whose text differs from its file, announcing it just before; a deleted file's is dropped. */
    public void saveAllDocuments() {
        var publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC);
        try {
            for (var entry : documents.entrySet()) {
                var path = Path.of(entry.getKey().getPath());
                var text = entry.getValue().getText();
                if (!Files.isRegularFile(path)) {
                    documents.remove(entry.getKey());
                } else if (!text.equals(Files.readString(path))) {
                    publisher.beforeDocumentSaving(entry.getValue());
                    Files.writeString(path, text);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
