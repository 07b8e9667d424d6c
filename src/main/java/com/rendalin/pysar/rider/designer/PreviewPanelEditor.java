package com.rendalin.pysar.rider.designer;

import com.intellij.openapi.fileEditor.FileEditor;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** The preview half of the split editor: its component is the preview panel. */
final class PreviewPanelEditor implements FileEditor {
    /**
     * One panel per editor, created with it.
     */
    private final PysarPreviewPanel panel = new PysarPreviewPanel();

    /**
     * The same instance getComponent shows, so the owner drives the visible panel.
     */
    PysarPreviewPanel getPanel() {
        return panel;
    }

    @Override
    public @NotNull JComponent getComponent() {
        return panel;
    }

    @Override
    public void dispose() {
        // The owning PysarPreviewEditor ends the host and the render state; the panel holds nothing else.
    }
}
