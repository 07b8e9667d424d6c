// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** The open files of a project, each with the editors that the plug-in's providers or the text editor made. */
public final class FileEditorManager {
    private static final Map<Project, FileEditorManager> MANAGERS = new LinkedHashMap<>();
    private static List<FileEditorProvider> providers;

    private final Project project;
    private final Map<VirtualFile, FileEditor[]> openEditors = new LinkedHashMap<>();

    private FileEditorManager(Project project) {
        this.project = project;
    }

    public static synchronized FileEditorManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, FileEditorManager::new);
    }

    public synchronized VirtualFile[] getOpenFiles() {
        return openEditors.keySet().toArray(VirtualFile[]::new);
    }

    /** Every accepting provider makes an editor; the text editor comes first unless one hides the others. */
    public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        // The focusEditor argument is ignored and nothing is shown or selected, whereas the
        // platform also opens the file in an editor tab and focuses it when asked.
        var editors = openEditors.get(file);
        if (editors != null) {
            return editors;
        }
        var created = new ArrayList<FileEditor>();
        boolean hideOthers = false;
        for (var provider : providers()) {
            if (provider.accept(project, file)) {
                created.add(provider.createEditor(project, file));
                hideOthers |= provider.getPolicy() == FileEditorPolicy.HIDE_OTHER_EDITORS;
            }
        }
        if (!hideOthers) {
            created.add(0, TextEditorProvider.getInstance().createEditor(project, file));
        }
        editors = created.toArray(FileEditor[]::new);
        openEditors.put(file, editors);
        return editors;
    }

    public void closeFile(VirtualFile file) {
        FileEditor[] editors;
        synchronized (this) {
            editors = openEditors.remove(file);
        }
        if (editors == null) {
            return;
        }
        project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
        for (var editor : editors) {
            Disposer.dispose(editor);
        }
    }

    /** The fileEditorProvider extensions that the plug-in's META-INF/plugin.xml registers. */
    private static synchronized List<FileEditorProvider> providers() {
        // Providers are read once from META-INF/plugin.xml on the class path and built with
        // no-argument constructors, not loaded through the platform's extension point.
        if (providers == null) {
            var loaded = new ArrayList<FileEditorProvider>();
            try (var pluginXml = FileEditorManager.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
                var extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml)
                    .getElementsByTagName("fileEditorProvider");
                for (int index = 0; index < extensions.getLength(); index++) {
                    var implementation = ((Element) extensions.item(index)).getAttribute("implementation");
                    loaded.add((FileEditorProvider) Class.forName(implementation).getDeclaredConstructor().newInstance());
                }
            } catch (Exception exception) {
                throw new IllegalStateException("Cannot load the plug-in from META-INF/plugin.xml", exception);
            }
            providers = loaded;
        }
        return providers;
    }
}
