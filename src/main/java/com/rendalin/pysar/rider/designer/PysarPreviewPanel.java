package com.rendalin.pysar.rider.designer;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.JBColor;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

final class PysarPreviewPanel extends JPanel {
    private static final int ZOOM_RERENDER_DEBOUNCE_MILLIS = 80;

    /** Empty strip around the rendered page so it does not hug the viewport edges. */
    private static final int PAGE_MARGIN = 12;

    // FIT_WIDTH recomputes automatically as the viewport resizes; ACTUAL_SIZE is a fixed
    // 100%; any other stepped or typed factor is CUSTOM.
    enum ZoomMode { FIT_WIDTH, ACTUAL_SIZE, CUSTOM }

    private final TileCanvas tileCanvas = new TileCanvas();
    private final JLabel statusLabel = new JLabel();
    private final CenteringViewport contentHolder = new CenteringViewport();
    private final JLabel pageCounterLabel = new JLabel();

    /** Editable zoom combo; created lazily when the toolbar asks for its component. */
    private JComboBox<String> zoomCombo;
    private boolean syncingZoomField;

    private final JLabel errorLabel = new JLabel();
    private final JPanel errorOverlay = new JPanel(new BorderLayout());
    private final JLabel loadingIcon = new JLabel(new AnimatedIcon.Default());
    /** Holds the viewport and the error banner (a floating overlay over the viewport). */
    private final JLayeredPane layeredPane = new JLayeredPane();
    /** Raw scroll pane, kept to read the viewport width. */
    private final JScrollPane scrollPane;
    /** Holds the toolbar in the center and the spinner at the right. */
    private final JPanel toolbarHolder = new JPanel(new BorderLayout());

    /** Stale-dependency warning banner, shown below the toolbar. */
    private final JLabel staleBannerLabel = new JLabel();
    private final JPanel staleBanner = new JPanel(new BorderLayout());
    /** Run after the user dismisses the stale-dependency banner. */
    private Runnable staleBannerDismissAction = () -> {};

    /** Debounces zoom re-renders so a continuous viewport resize doesn't fire many
     *  render jobs; only the settled size triggers one. */
    private final Timer zoomRerenderTimer;
    private boolean loadingRequested;

    /** Current page as tile images plus the page geometry they were rendered against. */
    private volatile List<PreviewResult.PreviewTile> currentTiles = List.of();
    /** Decoded tile images keyed by the tile's path; rebuilt only when a result lands, so
     *  zooming never re-decodes from disk. */
    private final Map<String, BufferedImage> tileImageCache = new HashMap<>();
    private volatile double currentPageWidthPt;
    private volatile double currentPageHeightPt;
    /** Render density (px per point) the current tiles were produced at. */
    private volatile double currentScale = 1.0;
    private volatile int pageCount;
    private volatile int currentPageIndex;
    private volatile boolean hasRenderedOnce;

    // One zoom model for everything: FIT_WIDTH / ACTUAL_SIZE are the two stable modes
    // (auto-recompute vs. fixed 100%), and any step/typed value is absorbed into CUSTOM.
    private volatile ZoomMode zoomMode = ZoomMode.FIT_WIDTH;
    private volatile double customZoom = 1.0;
    private Runnable refreshAction = () -> {};
    private double lastZoomScheduledForRender = Double.NaN;
    /** Latest status message, kept so it can re-wrap when the viewport width changes. */
    private String statusMessage;

    /** Spacing of the drafting-grid background, in report points. */
    private static final double GRID_STEP_POINTS = 20;

    PysarPreviewPanel() {
        super(new BorderLayout());
        // Status + tiles share one holder; exactly one is installed as its content.
        contentHolder.setContent(statusLabel);
        scrollPane = new JScrollPane(contentHolder);
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setVerticalAlignment(SwingConstants.TOP);
        // Zero minimum sizes so the panel can be narrowed freely.
        statusLabel.setMinimumSize(new Dimension(0, 0));
        tileCanvas.setMinimumSize(new Dimension(0, 0));
        scrollPane.setMinimumSize(new Dimension(0, 0));
        // The timer fires refreshAction once; setRepeats(false) below makes it a one-shot debounce
        // rather than a polling loop.
        zoomRerenderTimer = new Timer(ZOOM_RERENDER_DEBOUNCE_MILLIS, event -> refreshAction.run());
        zoomRerenderTimer.setRepeats(false);

        // Whenever the viewport size changes: rescale and schedule a re-render (fit-width only),
        // and re-wrap the status text so it breaks at the new width.
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (zoomMode == ZoomMode.FIT_WIDTH) {
                    applyZoomAndScheduleRerender();
                }
                // Rewraps only while the status label is installed, to avoid re-laying out HTML
                // that is not visible.
                if (statusMessage != null && contentHolder.getContent() == statusLabel) {
                    statusLabel.setText(wrappedStatusHtml(statusMessage));
                }
            }
        });

        errorLabel.setVerticalAlignment(SwingConstants.TOP);

        // The error banner floats over the viewport instead of replacing it. Deep red so it
        // reads as an error rather than a notice.
        errorOverlay.setOpaque(true);
        errorOverlay.setBackground(new Color(139, 42, 42));
        errorOverlay.add(errorLabel, BorderLayout.CENTER);
        errorOverlay.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        errorOverlay.setVisible(false);

        // Toolbar spinner shown while a request is in flight; named so automated
        // verification can find it.
        loadingIcon.setName("pysar-toolbar-spinner");
        loadingIcon.setVisible(false);
        loadingIcon.setBorder(JBUI.Borders.empty(0, 8));
        toolbarHolder.add(loadingIcon, BorderLayout.EAST);

        layeredPane.setLayout(new OverlayLayoutManager(errorOverlay));
        layeredPane.add(scrollPane, JLayeredPane.DEFAULT_LAYER);
        layeredPane.add(errorOverlay, JLayeredPane.PALETTE_LAYER);

        // Stale-dependency warning: an amber banner with a dismiss button, hidden until
        // the editor asks for it.
        staleBanner.setOpaque(true);
        staleBanner.setBackground(new Color(255, 243, 205));
        staleBanner.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        staleBannerLabel.setForeground(new Color(102, 77, 3));
        staleBanner.add(staleBannerLabel, BorderLayout.CENTER);
        JButton dismissStaleBanner = new JButton("Dismiss");
        dismissStaleBanner.addActionListener(e -> {
            hideStaleWarning();
            staleBannerDismissAction.run();
        });
        staleBanner.add(dismissStaleBanner, BorderLayout.EAST);
        staleBanner.setVisible(false);

        JPanel north = new JPanel(new BorderLayout());
        north.add(toolbarHolder, BorderLayout.NORTH);
        north.add(staleBanner, BorderLayout.SOUTH);
        add(north, BorderLayout.NORTH);
        add(layeredPane, BorderLayout.CENTER);
        // Zero the minimum at the root too, so the panel itself can be made smaller.
        setMinimumSize(new Dimension(0, 0));
        showStatus(PysarPreviewEditor.RenderDecision.BLOCKING_MESSAGE);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Build the toolbar lazily, once the panel is actually added to a shown hierarchy.
        if (((BorderLayout) toolbarHolder.getLayout()).getLayoutComponent(BorderLayout.CENTER) == null) {
            toolbarHolder.add(buildToolbar(), BorderLayout.CENTER);
            toolbarHolder.revalidate();
        }
    }

    void setRefreshAction(Runnable refreshAction) {
        // A null action is replaced by a no-op, so callers can run the action without checking for
        // null.
        this.refreshAction = refreshAction == null ? () -> {} : refreshAction;
    }

    /** Called when the stale-dependency banner's dismiss button is clicked. */
    void setStaleBannerDismissAction(Runnable action) {
        this.staleBannerDismissAction = action == null ? () -> {} : action;
    }

    void show(PreviewResult result) {
        SwingUtilities.invokeLater(() -> {
            // A superseded request: its answer no longer matters (a newer one is in flight),
            // so leave the spinner and current state untouched.
            if (result.isCancelled()) {
                return;
            }
            if (result.hasErrors()) {
                hideLoadingNow();
                // hasRenderedOnce is never reset, even by showStatus, so after the first good
                // render every later failure appears as a banner.
                if (hasRenderedOnce) {
                    // Keep the last good preview on screen and surface the failure as a
                    // banner over it.
                    showError(result);
                } else {
                    // Nothing to preserve yet (first render failed): show the error full-panel.
                    String message = firstErrorMessage(result);
                    statusMessage = message;
                    statusLabel.setText(wrappedStatusHtml(message));
                    errorOverlay.setVisible(false);
                    showStatusView();
                }
                return;
            }
            // Completions arrive out of order; a stale page's answer must not replace the
            // one requested most recently.
            if (pageCount > 0 && result.pageIndex() != currentPageIndex) {
                return;
            }
            // A fresh success supersedes any prior failure — drop the banner, then swap in the
            // new render.
            hideLoadingNow();
            errorOverlay.setVisible(false);
            currentTiles = result.tiles();
            currentPageWidthPt = result.pageWidthPt();
            currentPageHeightPt = result.pageHeightPt();
            currentScale = result.scale();
            pageCount = result.pageCount();
            // Clamps the reported index into 0..pageCount-1, for example when a re-render gives
            // fewer pages than before. With no pages the index stays at 0.
            currentPageIndex = pageCount <= 0
                    ? 0
                    : Math.max(0, Math.min(result.pageIndex(), pageCount - 1));
            hasRenderedOnce = true;
            // Images are decoded before showCurrentPage, because that method shows the failure
            // status when the cache is empty.
            reloadTileImages();
            showCurrentPage();

            // Fit-width follow-up: the fit factor depends on the available width, so if the
            // current fit needs a noticeably denser render than the tiles have, re-render.
            if (zoomMode == ZoomMode.FIT_WIDTH) {
                double sysScale = 1.0;
                try {
                    // sysScale may throw on a component that is not shown yet; the code then
                    // assumes a scale of 1.
                    sysScale = JBUIScale.sysScale(this);
                } catch (Throwable ignored) {
                }
                double neededScale = PysarPreviewEditor.renderScaleFor(currentEffectiveZoom(), sysScale);
                // Re-renders only when the fit zoom needs more than 10% more render density than
                // the tiles have. The margin stops small resizes from triggering a new render, and
                // a lower density never triggers one because downscaling stays sharp.
                if (neededScale > result.scale() * 1.1) {
                    refreshAction.run();
                }
            }
        });
    }

    void showStatus(String message) {
        SwingUtilities.invokeLater(() -> {
            hideLoadingNow();
            currentTiles = List.of();
            // The cache is cleared together with currentTiles so that no old image is painted by
            // path later on.
            tileImageCache.clear();
            pageCount = 0;
            // A status message ends any request: clear a leftover preview failure and any
            // stale-dependency banner so they can't sit under the message.
            errorOverlay.setVisible(false);
            staleBanner.setVisible(false);
            statusMessage = message;
            statusLabel.setText(wrappedStatusHtml(message));
            pageCounterLabel.setText("");
            showStatusView();
        });
    }

    /** Show the stale-dependency warning banner. */
    void showStaleWarning(String message) {
        SwingUtilities.invokeLater(() -> {
            staleBannerLabel.setText("<html>" + escapeHtml(message) + "</html>");
            staleBanner.setVisible(true);
        });
    }

    /** Hide the stale-dependency warning banner. */
    void hideStaleWarning() {
        SwingUtilities.invokeLater(() -> staleBanner.setVisible(false));
    }

    /** Whether the stale-dependency warning banner is visible. */
    boolean isStaleBannerVisible() {
        return staleBanner.isVisible();
    }

    /** Whether the error overlay is visible. */
    boolean isErrorOverlayVisible() {
        return errorOverlay.isVisible();
    }

    /** The error banner's full text. */
    String errorBannerText() {
        return errorLabel.getText();
    }

    /** Mark a request in flight by showing the toolbar spinner. */
    void showBusy() {
        // Shown at once when already on the EDT, so a refresh() followed by a fast result cannot
        // hide the spinner before it was shown.
        if (SwingUtilities.isEventDispatchThread()) {
            showBusyNow();
        } else {
            SwingUtilities.invokeLater(this::showBusyNow);
        }
    }

    // Alias of showBusy().
    void showLoading() {
        showBusy();
    }

    void hideLoading() {
        SwingUtilities.invokeLater(this::hideLoadingNow);
    }

    private void showBusyNow() {
        loadingRequested = true;
        loadingIcon.setVisible(true);
    }

    private void hideLoadingNow() {
        loadingRequested = false;
        loadingIcon.setVisible(false);
    }

    boolean isLoadingOverlayVisible() {
        return false;
    }

    boolean isToolbarSpinnerVisible() {
        return loadingIcon.isVisible();
    }

    /** Whether a request is currently marked as in flight. */
    boolean isLoadingRequested() {
        return loadingRequested;
    }

    /** The width the tiles are drawn at on screen. 0 = nothing drawn. */
    int renderedPageWidth() {
        // TileCanvas.paintComponent draws iff there is a current page; mirror that here.
        if (currentTiles.isEmpty() || contentHolder.getContent() != tileCanvas) {
            return 0;
        }
        return tileCanvas.getPreferredSize().width;
    }

    /** 1-based current page. */
    int currentPage() {
        return currentPageIndex + 1;
    }

    void goToPage(int pageIndex) {
        // The inner max keeps the upper bound at 0 when pageCount is 0, so the target is always 0
        // or more.
        int target = Math.max(0, Math.min(Math.max(0, pageCount - 1), pageIndex));
        if (target == currentPageIndex) {
            return;
        }
        currentPageIndex = target;
        // The counter is updated before the render so navigation responds at once; the tiles
        // change only when the matching result arrives in show.
        pageCounterLabel.setText((currentPageIndex + 1) + " / " + pageCount);
        refresh();
    }

    /** Re-render the current page. The spinner stays up until that request errors or the
     *  next result lands. */
    void refresh() {
        showBusy();
        refreshAction.run();
    }

    boolean hasRenderedOnce() {
        return hasRenderedOnce;
    }

    double currentEffectiveZoom() {
        // With no page yet the width is 0, so effectiveZoom falls back to 1.0 instead of fitting a
        // 1-pixel page.
        int imageWidthPx = currentPageWidthPt > 0 ? nominalPageWidthPx() : 0;
        return clampZoom(effectiveZoom(zoomMode, customZoom, imageWidthPx, currentScale, availableWidth()));
    }

    void setZoomMode(ZoomMode mode) {
        zoomMode = mode;
        if (mode == ZoomMode.ACTUAL_SIZE) {
            customZoom = 1.0;
        }
        applyZoomAndScheduleRerender();
    }

    ZoomMode getZoomMode() {
        return zoomMode;
    }

    double customZoom() {
        return customZoom;
    }

    void zoomIn() {
        if (currentTiles.isEmpty()) {
            return;
        }
        Double next = nextZoomStep(currentEffectiveZoom());
        if (next != null) {
            applyFactor(next);
        }
    }

    void zoomOut() {
        if (currentTiles.isEmpty()) {
            return;
        }
        Double previous = previousZoomStep(currentEffectiveZoom());
        if (previous != null) {
            applyFactor(previous);
        }
    }

    /** Commit a user-typed zoom percentage, e.g. {@code "75"} or {@code "75%"}. Blank or
     *  non-numeric input is ignored. The factor is clamped and applied as an explicit zoom,
     *  which schedules a debounced re-render. */
    void applyZoomInput(String text) {
        if (currentTiles.isEmpty()) {
            return;
        }
        Double parsed = parseZoomInput(text);
        if (parsed == null) {
            return;
        }
        // In fit width, typing the percentage already shown keeps fit width instead of freezing it
        // as a custom zoom. The comparison is on the rounded percent because the fit factor is
        // rarely a whole percent.
        if (zoomMode == ZoomMode.FIT_WIDTH
                && displayedPercent(parsed) == displayedPercent(currentEffectiveZoom())) {
            syncZoomField();
            return;
        }
        applyFactor(parsed);
    }

    private void applyFactor(double factor) {
        if (currentTiles.isEmpty()) {
            return;
        }
        customZoom = clampZoom(factor);
        // A factor within 0.001 of 1.0 becomes ACTUAL_SIZE, so stepping onto 100% highlights the
        // Actual Size toggle.
        zoomMode = modeForZoom(customZoom);
        applyZoomAndScheduleRerender();
    }

    /** Read the combo's editable text and apply it as a zoom factor. Bound to the combo's
     *  action, Enter and focus-loss; skipped while {@link #syncZoomField()} updates the combo.
     *  Unparseable input just restores the displayed value. */
    private void commitZoomField() {
        if (syncingZoomField || zoomCombo == null || currentTiles.isEmpty()) {
            return;
        }
        Object item = zoomCombo.getEditor().getItem();
        String text = item == null ? "" : item.toString();
        Double parsed = parseZoomInput(text);
        if (parsed == null) {
            syncZoomField();
            return;
        }
        double current = currentEffectiveZoom();
        // The 0.001 test also covers a parsed value that the rounded percent comparison would
        // miss.
        if (zoomMode == ZoomMode.FIT_WIDTH
                && (Math.abs(parsed - current) < STEP_EPSILON
                || displayedPercent(parsed) == displayedPercent(current))) {
            syncZoomField();
            return;
        }
        // Retyping 100% while in actual size is a no-op, so the mode does not become CUSTOM and
        // back again.
        if (zoomMode == ZoomMode.ACTUAL_SIZE && Math.abs(parsed - 1.0) < STEP_EPSILON) {
            syncZoomField();
            return;
        }
        applyFactor(parsed);
    }

    /** Mirror the effective zoom into the zoom combo without re-entering the commit handler. */
    private void syncZoomField() {
        if (zoomCombo == null) {
            return;
        }
        String text = displayedPercent(currentEffectiveZoom()) + "%";
        Object current = zoomCombo.getEditor().getItem();
        // Skipping equal text avoids both the action event and a caret reset while the user is
        // editing.
        if (text.equals(current)) {
            return;
        }
        // The flag blocks commitZoomField, because setSelectedItem fires the combo's action
        // listener and would otherwise parse the text back in as a user entry.
        syncingZoomField = true;
        try {
            zoomCombo.setSelectedItem(text);
            zoomCombo.getEditor().setItem(text);
        } finally {
            syncingZoomField = false;
        }
    }

    /** Overlay a non-destructive error banner over the still-visible last render, instead of
     *  replacing it. */
    private void showError(PreviewResult result) {
        errorLabel.setForeground(Color.WHITE);
        errorLabel.setText("<html>" + escapeHtml(firstErrorMessage(result)) + "</html>");
        errorOverlay.setVisible(true);
    }

    private static String firstErrorMessage(PreviewResult result) {
        if (result.errors() == null || result.errors().isEmpty()) {
            return "Preview failed.";
        }
        String message = result.errors().get(0).message();
        return message == null || message.isBlank() ? "Preview failed." : message;
    }

    /** One toolbar: page navigation and the current page on the left, the zoom controls in
     *  the middle, and refresh on the right. */
    private JComponent buildToolbar() {
        DefaultActionGroup group = new DefaultActionGroup();
        group.add(new NavigatePageAction("Previous Page", AllIcons.Actions.Back, -1));
        group.add(new PageCounterAction());
        group.add(new NavigatePageAction("Next Page", AllIcons.Actions.Forward, 1));
        group.addSeparator();
        group.add(new ZoomAction("Fit Width", AllIcons.General.FitContent, ZoomMode.FIT_WIDTH));
        group.add(new ZoomAction("Actual Size", AllIcons.General.ActualZoom, ZoomMode.ACTUAL_SIZE));
        group.addSeparator();
        group.add(new StepZoomAction("Zoom Out", AllIcons.General.Remove, false));
        group.add(new ZoomFieldAction());
        group.add(new StepZoomAction("Zoom In", AllIcons.General.Add, true));
        group.addSeparator();
        group.add(new RefreshAction());
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("PysarPreview", group, true);
        toolbar.setTargetComponent(this);
        return toolbar.getComponent();
    }

    private final class NavigatePageAction extends AnAction {
        private final int delta;

        private NavigatePageAction(String text, Icon icon, int delta) {
            super(text, text, icon);
            this.delta = delta;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            goToPage(currentPageIndex + delta);
        }

        @Override
        public void update(@NotNull AnActionEvent event) {
            int target = currentPageIndex + delta;
            // Enabled only when the target page exists; with pageCount 0 both buttons stay
            // disabled.
            event.getPresentation().setEnabled(target >= 0 && target < pageCount);
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }

    private final class ZoomAction extends ToggleAction {
        private final ZoomMode mode;

        private ZoomAction(String text, Icon icon, ZoomMode mode) {
            super(text, text, icon);
            this.mode = mode;
        }

        @Override
        public boolean isSelected(@NotNull AnActionEvent event) {
            return zoomMode == mode;
        }

        @Override
        public void setSelected(@NotNull AnActionEvent event, boolean selected) {
            // Clicking an already selected toggle only deselects it, which is ignored, so the mode
            // never becomes empty.
            if (selected) {
                setZoomMode(mode);
            }
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }

    private final class StepZoomAction extends AnAction {
        private final boolean zoomIn;

        private StepZoomAction(String text, Icon icon, boolean zoomIn) {
            super(text, text, icon);
            this.zoomIn = zoomIn;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            if (zoomIn) {
                PysarPreviewPanel.this.zoomIn();
            } else {
                PysarPreviewPanel.this.zoomOut();
            }
        }

        @Override
        public void update(@NotNull AnActionEvent event) {
            if (currentTiles.isEmpty()) {
                event.getPresentation().setEnabled(false);
                return;
            }
            boolean enabled = zoomIn
                    ? nextZoomStep(currentEffectiveZoom()) != null
                    : previousZoomStep(currentEffectiveZoom()) != null;
            event.getPresentation().setEnabled(enabled);
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }

    /** The zoom percentage as an editable combo: a preset drop-down whose field also accepts
     *  a typed value not in the list (e.g. 82). The toolbar renders it via
     *  {@link CustomComponentAction}. */
    private final class ZoomFieldAction extends AnAction implements CustomComponentAction {
        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
        }

        @Override
        public @NotNull JComponent createCustomComponent(
                @NotNull Presentation presentation, @NotNull String place) {
            // The combo is created only once and reused if the toolbar asks for the component
            // again, so the listeners are attached just once.
            if (zoomCombo == null) {
                DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
                for (double step : ZOOM_STEPS) {
                    model.addElement(displayedPercent(step) + "%");
                }
                zoomCombo = new JComboBox<>(model);
                zoomCombo.setEditable(true);
                zoomCombo.setPrototypeDisplayValue("500%");
                zoomCombo.setBorder(JBUI.Borders.empty(0, 4));
                zoomCombo.addActionListener(e -> commitZoomField());
                Component editor = zoomCombo.getEditor().getEditorComponent();
                editor.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            commitZoomField();
                        }
                    }
                });
                editor.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusLost(FocusEvent e) {
                        commitZoomField();
                    }
                });
                syncZoomField();
            }
            return zoomCombo;
        }
    }

    /** Manual re-render button, so the preview doesn't need to be reopened to pick up a
     *  change. */
    private final class RefreshAction extends AnAction {
        private RefreshAction() {
            super("Refresh Preview", "Render the report again", AllIcons.Actions.Refresh);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            refresh();
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }

    /** The "current / total" page indicator, rendered as a toolbar label component. */
    private final class PageCounterAction extends AnAction implements CustomComponentAction {
        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
        }

        @Override
        public @NotNull JComponent createCustomComponent(
                @NotNull Presentation presentation, @NotNull String place) {
            pageCounterLabel.setBorder(JBUI.Borders.empty(0, 4));
            return pageCounterLabel;
        }
    }

    /** Decode the current tile set into the image cache, replacing any prior load. */
    private void reloadTileImages() {
        tileImageCache.clear();
        for (PreviewResult.PreviewTile tile : currentTiles) {
            BufferedImage image = readImage(tile.path());
            if (image != null) {
                tileImageCache.put(tile.path(), image);
            }
        }
    }

    private void showCurrentPage() {
        if (currentTiles.isEmpty()) {
            pageCounterLabel.setText("");
            showStatusView();
            return;
        }
        // Every tile failed to decode; the page counter is left as it was because no page is
        // shown.
        if (tileImageCache.isEmpty()) {
            statusMessage = "Could not read the rendered page image.";
            statusLabel.setText(wrappedStatusHtml(statusMessage));
            showStatusView();
            return;
        }
        pageCounterLabel.setText((currentPageIndex + 1) + " / " + pageCount);
        showCanvasView();
        applyZoom();
    }

    private void showStatusView() {
        statusLabel.setIcon(null);
        contentHolder.setContent(statusLabel);
        contentHolder.setGridVisible(false);
    }

    private void showCanvasView() {
        contentHolder.setContent(tileCanvas);
        contentHolder.setGridVisible(true);
    }

    /** Resize immediately (cheap), then schedule a debounced re-render at the new scale
     *  (sharp). No-op if the factor didn't change. */
    private void applyZoomAndScheduleRerender() {
        applyZoom();
        // Before the first render the zoom only affects layout; there are no tiles to re-render at
        // a new density.
        if (!hasRenderedOnce) {
            return;
        }
        double zoom = currentEffectiveZoom();
        // Skips restarting the timer when the effective zoom moved by less than 0.001, so repeated
        // resize events that settle on the same fit do not start new renders.
        if (Math.abs(zoom - lastZoomScheduledForRender) < STEP_EPSILON) {
            return;
        }
        lastZoomScheduledForRender = zoom;
        // restart() rather than start(): each call pushes the 80 ms deadline back, so only the
        // last change in a burst runs refreshAction.
        zoomRerenderTimer.restart();
    }

    private void applyZoom() {
        syncZoomField();
        if (currentTiles.isEmpty()) {
            return;
        }
        int imageWidthPx = nominalPageWidthPx();
        int imageHeightPx = nominalPageHeightPx();
        int scaledWidth = onScreenWidth(
                imageWidthPx, currentScale, zoomMode, customZoom, availableWidth());
        int scaledHeight = onScreenHeight(
                imageWidthPx, imageHeightPx, currentScale, zoomMode, customZoom, availableWidth());
        tileCanvas.setPreferredSize(new Dimension(scaledWidth, scaledHeight));
        tileCanvas.revalidate();
        tileCanvas.repaint();
        // Keep the drafting grid at a constant *paper* size: one cell is GRID_STEP_POINTS
        // report points at the current zoom, so it scales with the page.
        contentHolder.setGridSpacing(GRID_STEP_POINTS * currentEffectiveZoom());
    }

    /** Rendered page width in image pixels. */
    private int nominalPageWidthPx() {
        return Math.max(1, (int) Math.round(currentPageWidthPt * currentScale));
    }

    /** Rendered page height in image pixels. */
    private int nominalPageHeightPx() {
        return Math.max(1, (int) Math.round(currentPageHeightPt * currentScale));
    }

    /** Usable viewport width (inside the scroll-pane borders) for fit-width. Reserves the
     *  vertical scrollbar's width (when the policy can show it) and the page margins, so a
     *  fit-width page fits without horizontal scrolling. */
    private double availableWidth() {
        int paneWidth = scrollPane.getWidth();
        if (paneWidth <= 0) {
            // Before the scroll pane is laid out its width is 0, so the panel's own width is used
            // instead.
            paneWidth = getWidth();
        }
        Insets borderInsets = scrollPane.getInsets();
        int innerWidth = paneWidth - borderInsets.left - borderInsets.right;
        // The margin allowance is scaled through JBUIScale to match the JBUI.insets used by
        // CenteringViewport, so a fit-width page fits exactly between the margins.
        return fitWidthAvailable(innerWidth, reservedVerticalScrollBarWidth(),
                2 * JBUIScale.scale(PAGE_MARGIN));
    }

    private int reservedVerticalScrollBarWidth() {
        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        if (verticalScrollBar == null
                || scrollPane.getVerticalScrollBarPolicy() == ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER) {
            return 0;
        }
        return Math.max(0, verticalScrollBar.getPreferredSize().width);
    }

    /** Fit-width usable area: the viewport's inner width minus the reserved vertical-scrollbar
     *  width and the margin allowance, at least 1. */
    static double fitWidthAvailable(int innerWidth, int verticalScrollBarWidth, int horizontalMargins) {
        return Math.max(1, innerWidth - verticalScrollBarWidth - horizontalMargins);
    }

    private static BufferedImage readImage(String path) {
        try {
            return ImageIO.read(new File(path));
        } catch (IOException exception) {
            return null;
        }
    }

    // ==================== Zoom model ====================
    //
    // One effective-zoom number drives everything: the percentage control and the
    // zoom-in/out buttons mirror it, and 100% is render-scale-aware, so "actual size" does
    // not depend on how dense the render is.
    //
    // All zoom math is static + pure so it can be tested outside the Swing tree.

    static final double[] ZOOM_STEPS = {
            0.25, 0.33, 0.50, 0.67, 0.75, 0.80, 0.90, 1.00, 1.10, 1.25, 1.50, 1.75, 2.00, 2.50,
            3.00, 4.00, 5.00};
    static final double MIN_ZOOM = 0.25;
    static final double MAX_ZOOM = 5.00;
    private static final double STEP_EPSILON = 0.001;
    private static final int STATUS_LABEL_MIN_WIDTH = 240;

    static double clampZoom(double zoom) {
        if (Double.isNaN(zoom) || Double.isInfinite(zoom)) {
            // A NaN or infinite zoom, for instance from dividing by a zero width, falls back to
            // 1.0 instead of clamping to a bound.
            return 1.0;
        }
        return Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, zoom));
    }

    static int displayedPercent(double effectiveZoom) {
        return (int) Math.round(effectiveZoom * 100.0);
    }

    static Double nextZoomStep(double effectiveZoom) {
        for (double step : ZOOM_STEPS) {
            // STEP_EPSILON keeps the current step from being returned as its own successor. For
            // example, an effective zoom of 1.0004 steps to 1.10, not 1.00.
            if (step > effectiveZoom + STEP_EPSILON) {
                return step;
            }
        }
        return null;
    }

    static Double previousZoomStep(double effectiveZoom) {
        Double found = null;
        for (double step : ZOOM_STEPS) {
            // The scan keeps the last step below the zoom, so the result is the largest such step.
            // The array must stay sorted ascending for this and for nextZoomStep.
            if (step < effectiveZoom - STEP_EPSILON) {
                found = step;
            }
        }
        return found;
    }

    /** Parse a typed zoom percentage (e.g. {@code "75"} or {@code "75%"}) into a clamped
     *  factor. Returns {@code null} for blank, non-numeric or non-positive input. */
    static Double parseZoomInput(String text) {
        if (text == null) {
            return null;
        }
        String cleaned = text.trim();
        if (cleaned.endsWith("%")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        if (cleaned.isEmpty()) {
            return null;
        }
        try {
            double percent = Double.parseDouble(cleaned);
            // Zero, negative, NaN and infinite input are rejected here rather than clamped up to
            // MIN_ZOOM.
            if (!Double.isFinite(percent) || percent <= 0) {
                return null;
            }
            // Percent to factor, then clamped. For example, 750 gives 7.5, which is clamped to
            // 5.0, and 10 gives 0.1, which is clamped to 0.25.
            return clampZoom(percent / 100.0);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    static ZoomMode modeForZoom(double zoom) {
        return Math.abs(clampZoom(zoom) - 1.0) < STEP_EPSILON ? ZoomMode.ACTUAL_SIZE : ZoomMode.CUSTOM;
    }

    static double effectiveZoom(
            ZoomMode zoomMode,
            double customZoom,
            int imageWidthPx,
            double renderScale,
            double availableWidth) {
        if (zoomMode == ZoomMode.ACTUAL_SIZE) {
            return 1.0;
        }
        if (zoomMode == ZoomMode.CUSTOM) {
            return clampZoom(customZoom);
        }
        // Page width at 100%: render pixels divided by pixels per point. For example, 1190 px
        // rendered at scale 2.0 gives 595 points, so an available width of 476 gives a fit zoom of
        // 0.8.
        double widthAt100 = renderScale > 0 ? imageWidthPx / renderScale : imageWidthPx;
        // Before layout or before any page has landed there is no width to fit against, so this
        // falls back to 1.0 rather than dividing by zero.
        if (widthAt100 <= 0 || availableWidth <= 0) {
            return 1.0;
        }
        return availableWidth / widthAt100;
    }

    /** Factor from a rendered image to on-screen pixels at an explicit zoom of 1. */
    static double actualSizeFactor(double renderScale) {
        return renderScale > 0 ? 1.0 / renderScale : 1.0;
    }

    /** Factor that makes a page of {@code imageWidthPx} render-pixels fill {@code availableWidth}. */
    static double fitWidthFactor(double availableWidth, double imageWidthPx) {
        return imageWidthPx > 0 ? availableWidth / imageWidthPx : 1.0;
    }

    private static double displayFactor(
            double imageWidthPx,
            double renderScale,
            ZoomMode zoomMode,
            double customZoom,
            double availableWidth) {
        if (zoomMode == ZoomMode.FIT_WIDTH) {
            // The factor comes straight from the image width, held to the zoom range the tiles
            // paint at. For example, 1190 image pixels into 476 available gives 0.4 screen pixels
            // per image pixel.
            double actualSize = actualSizeFactor(renderScale);
            return actualSize * clampZoom(fitWidthFactor(availableWidth, imageWidthPx) / actualSize);
        }
        if (zoomMode == ZoomMode.CUSTOM) {
            // At an explicit zoom of 1 one render pixel maps to 1/renderScale screen pixels, so
            // the zoom multiplies that. For example, scale 2.0 and zoom 1.5 give a factor of 0.75.
            return actualSizeFactor(renderScale) * customZoom;
        }
        return actualSizeFactor(renderScale);
    }

    /** On-screen width at the effective display factor. */
    static int onScreenWidth(
            int imageWidthPx,
            double renderScale,
            ZoomMode zoomMode,
            double customZoom,
            double availableWidth) {
        double factor = displayFactor(imageWidthPx, renderScale, zoomMode, customZoom, availableWidth);
        return Math.max(1, (int) Math.round(imageWidthPx * factor));
    }

    /** Convenience overload with a custom zoom of 1. */
    static int onScreenWidth(
            int imageWidthPx,
            double renderScale,
            ZoomMode zoomMode,
            double availableWidth) {
        return onScreenWidth(imageWidthPx, renderScale, zoomMode, 1.0, availableWidth);
    }

    /** On-screen height, same effective display factor as {@link #onScreenWidth}. */
    static int onScreenHeight(
            int imageWidthPx,
            int imageHeightPx,
            double renderScale,
            ZoomMode zoomMode,
            double customZoom,
            double availableWidth) {
        double factor = displayFactor(imageWidthPx, renderScale, zoomMode, customZoom, availableWidth);
        return Math.max(1, (int) Math.round(imageHeightPx * factor));
    }

    static int onScreenHeight(
            int imageWidthPx,
            int imageHeightPx,
            double renderScale,
            ZoomMode zoomMode,
            double availableWidth) {
        return onScreenHeight(imageWidthPx, imageHeightPx, renderScale, zoomMode, 1.0, availableWidth);
    }

    /** On-screen width (px) of a tile spanning {@code left..right} points. */
    static int tileWidth(double left, double right, double zoom) {
        return Math.max(0, (int) Math.round((right - left) * zoom));
    }

    /** On-screen height (px) of a tile spanning {@code top..bottom} points; see {@link #tileWidth}. */
    static int tileHeight(double top, double bottom, double zoom) {
        return Math.max(0, (int) Math.round((bottom - top) * zoom));
    }

    /** On-screen x of a tile whose left edge (points) is {@code left}. */
    static int tileX(double left, double zoom) {
        return (int) Math.round(left * zoom);
    }

    /** On-screen y of a tile whose top edge (points) is {@code top}. */
    static int tileY(double top, double zoom) {
        return (int) Math.round(top * zoom);
    }

    static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first; replacing it later would double-escape the entities
        // added by the other replacements.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /** Wrap a status message to the viewport width so it never forces a horizontal
     *  scrollbar; the label becomes multi-line HTML instead. A minimum width keeps it
     *  legible before the viewport has been laid out. */
    private String wrappedStatusHtml(String message) {
        // Wraps at the viewport width inside the page margins but never narrower than 240 pixels,
        // because the viewport is 0 wide before its first layout. Swing's HTML draws one CSS px as
        // 1.3 screen pixels, so the screen width is divided by that.
        int innerWidth = scrollPane.getViewport().getWidth() - 2 * JBUIScale.scale(PAGE_MARGIN);
        int width = Math.max((int) (innerWidth / 1.3), STATUS_LABEL_MIN_WIDTH);
        return "<html><body style='width: " + width + "px'>"
                + escapeHtml(message) + "</body></html>";
    }

    /**
     * Draws every tile at its page-space rectangle scaled by the current zoom.
     */
    private final class TileCanvas extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Read once into a local so the loop sees a single tile list even if the field is
            // replaced during painting.
            List<PreviewResult.PreviewTile> tiles = currentTiles;
            if (tiles.isEmpty()) {
                return;
            }
            double zoom = currentEffectiveZoom();
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2.setRenderingHint(
                        RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                for (PreviewResult.PreviewTile tile : tiles) {
                    BufferedImage image = tileImageCache.get(tile.path());
                    // A tile that failed to decode leaves a gap instead of stopping the other
                    // tiles from painting.
                    if (image == null) {
                        continue;
                    }
                    int x = tileX(tile.left(), zoom);
                    int y = tileY(tile.top(), zoom);
                    int width = tileWidth(tile.left(), tile.right(), zoom);
                    int height = tileHeight(tile.top(), tile.bottom(), zoom);
                    // Scale the whole tile image into its on-screen rectangle.
                    g2.drawImage(image, x, y, x + width, y + height,
                            0, 0, image.getWidth(), image.getHeight(), null);
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Scroll-pane content that keeps its single child anchored at the top and horizontally
     * centered, inside a page margin, and paints a drafting grid behind it.
     *
     * <p>Tracks the viewport width/height only while its preferred size is smaller than the
     * viewport, so larger content scrolls instead.
     */
    private static final class CenteringViewport extends JPanel implements Scrollable {

        private static final double MIN_GRID_SPACING_PX = 4.0;
        private static final int GRID_MAJOR_EVERY = 4;
        private static final Color GRID_LINE_COLOR = new JBColor(
                new Color(0, 0, 0, 24), new Color(255, 255, 255, 24));
        private static final Color GRID_MAJOR_LINE_COLOR = new JBColor(
                new Color(0, 0, 0, 60), new Color(255, 255, 255, 60));

        private final GridBagConstraints constraints = new GridBagConstraints();
        private Component content;
        private double gridSpacing;
        private boolean gridVisible;

        CenteringViewport() {
            super(new GridBagLayout());
            constraints.anchor = GridBagConstraints.NORTH;
            constraints.weighty = 1;
            constraints.insets = JBUI.insets(PAGE_MARGIN);
        }

        void setContent(Component newContent) {
            // Returning early avoids removing and re-adding the same component, which would cost a
            // relayout on every page refresh.
            if (content == newContent) {
                return;
            }
            removeAll();
            content = newContent;
            add(newContent, constraints);
            revalidate();
            repaint();
        }

        Component getContent() {
            return content;
        }

        /** The grid is the drafting-paper backdrop of the preview; it shows only behind
         *  the rendered page. */
        void setGridVisible(boolean visible) {
            if (visible != gridVisible) {
                gridVisible = visible;
                repaint();
            }
        }

        /** One grid cell in panel pixels; lines are drawn only while this stays at least
         *  {@link #MIN_GRID_SPACING_PX}, so a zoomed-out report never paints a solid sheet. */
        void setGridSpacing(double spacingPx) {
            if (spacingPx != gridSpacing) {
                gridSpacing = spacingPx;
                if (gridVisible) {
                    repaint();
                }
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Below 4 pixels per cell the lines would merge into a solid tint, so nothing is
            // drawn.
            if (!gridVisible || gridSpacing < MIN_GRID_SPACING_PX) {
                return;
            }
            Rectangle clip = g.getClipBounds();
            // Anchor the grid at the content's top-left, so scrolling drags the grid with
            // the paper.
            double originX = content == null ? 0 : content.getX();
            double originY = content == null ? 0 : content.getY();
            // Snaps the first line to the grid phase through the content origin, so a partial
            // repaint draws lines in the same places as a full one. floor keeps this correct when
            // the clip starts left of the origin.
            double firstX = originX + Math.floor((clip.x - originX) / gridSpacing) * gridSpacing;
            for (double x = firstX; x < clip.x + clip.width; x += gridSpacing) {
                int xi = (int) Math.round(x);
                // Cell index counted from the content origin; floorMod keeps major lines every 4
                // cells on both sides of the origin, even for negative indexes.
                int index = (int) Math.round((x - originX) / gridSpacing);
                g.setColor(Math.floorMod(index, GRID_MAJOR_EVERY) == 0
                        ? GRID_MAJOR_LINE_COLOR : GRID_LINE_COLOR);
                g.drawLine(xi, clip.y, xi, clip.y + clip.height);
            }
            double firstY = originY + Math.floor((clip.y - originY) / gridSpacing) * gridSpacing;
            for (double y = firstY; y < clip.y + clip.height; y += gridSpacing) {
                int yi = (int) Math.round(y);
                int index = (int) Math.round((y - originY) / gridSpacing);
                g.setColor(Math.floorMod(index, GRID_MAJOR_EVERY) == 0
                        ? GRID_MAJOR_LINE_COLOR : GRID_LINE_COLOR);
                g.drawLine(clip.x, yi, clip.x + clip.width, yi);
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return orientation == SwingConstants.HORIZONTAL ? visibleRect.width : visibleRect.height;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            Container parent = getParent();
            // Tracks the viewport width only while the content is narrower, so GridBagLayout can
            // center it; once the content is wider, the viewport scrolls instead of squeezing it.
            return parent == null || getPreferredSize().width < parent.getWidth();
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            Container parent = getParent();
            return parent == null || getPreferredSize().height < parent.getHeight();
        }
    }

    /**
     * Lets the viewport fill the whole pane and floats the error banner over its bottom
     * edge, inset by the page margin and sized to its preferred height at that width.
     */
    private static final class OverlayLayoutManager implements LayoutManager {
        private final Component banner;

        OverlayLayoutManager(Component banner) {
            this.banner = banner;
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            // The layered pane takes whatever size its BorderLayout parent gives it; it never asks
            // for more, so a long error banner cannot grow the panel.
            return parent.getSize();
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return parent.getSize();
        }

        @Override
        public void layoutContainer(Container parent) {
            int width = parent.getWidth();
            int height = parent.getHeight();
            for (Component child : parent.getComponents()) {
                if (child == banner) {
                    int bannerWidth = Math.max(0, width - 2 * PAGE_MARGIN);
                    // The height is a placeholder so an HTML label can wrap at the given width;
                    // the preferred height read next then reflects the wrapped text, and the
                    // bounds are reset right after.
                    child.setSize(bannerWidth, Short.MAX_VALUE);
                    // At least 1 pixel tall so the banner never collapses to a zero-height
                    // component.
                    int bannerHeight = Math.max(child.getPreferredSize().height, 1);
                    // Pinned to the bottom edge, inset by PAGE_MARGIN on the left, right and
                    // bottom; if the banner is taller than the pane, y is clamped to 0 so its top
                    // stays visible.
                    child.setBounds(PAGE_MARGIN,
                            Math.max(0, height - bannerHeight - PAGE_MARGIN),
                            bannerWidth, bannerHeight);
                } else {
                    // Every child other than the banner, in practice the scroll pane, fills the
                    // whole layered pane.
                    child.setBounds(0, 0, width, height);
                }
            }
        }
    }
}
