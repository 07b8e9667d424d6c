// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.idea;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The stand-in IDE: opens a project folder and the given files in tabs, each with the editor that
 * the plug-in's registered provider makes for it, or the plain text editor.
 * Usage: Main PROJECT_FOLDER FILE...
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] arguments) {
        if (arguments.length < 1) {
            System.err.println("Usage: Main PROJECT_FOLDER FILE...");
            System.exit(2);
        }
        var project = new Project(new File(arguments[0]).getAbsolutePath());
        var editorManager = FileEditorManager.getInstance(project);
        SwingUtilities.invokeLater(() -> {
            var frame = new JFrame("Stand-in IDE - " + new File(project.getBasePath()).getName());
            var tabs = new JTabbedPane();
            for (int index = 1; index < arguments.length; index++) {
                var file = LocalFileSystem.getInstance().findFileByPath(arguments[index]);
                if (file == null) {
                    System.err.println("No such file: " + arguments[index]);
                    continue;
                }
                // Only the first editor made for a file becomes its tab, so any other editors stay
                // hidden, whereas the platform offers every editor of a file as a choice within
                // that file's tab.
                var editor = editorManager.openFile(file, true)[0].getComponent();
                tabs.addTab(file.getName(), editor);
                var close = new JButton("x");
                close.setBorder(null);
                close.addActionListener(event -> {
                    tabs.remove(editor);
                    editorManager.closeFile(file);
                });
                var tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
                tab.setOpaque(false);
                tab.add(new JLabel(file.getName()));
                tab.add(close);
                tabs.setTabComponentAt(tabs.indexOfComponent(editor), tab);
            }
            frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK), "save-all");
            frame.getRootPane().getActionMap().put("save-all", new AbstractAction() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent event) {
                    FileDocumentManager.getInstance().saveAllDocuments();
                }
            });
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    for (var file : editorManager.getOpenFiles()) {
                        editorManager.closeFile(file);
                    }
                    project.dispose();
                    frame.dispose();
                    System.exit(0);
                }
            });
            frame.add(tabs, BorderLayout.CENTER);
            frame.setSize(new Dimension(1280, 800));
            frame.setVisible(true);
        });
    }
}
