/*
 * Runs a split editor that pairs the text editor for a .rxaml file with a rendered preview panel.
 * Saves of this file, edits to open .rxaml documents, closing another .rxaml file and the panel's
 * refresh action all lead to scheduleRender on the UI thread. scheduleRender snapshots the page
 * and render scale into a RenderKey, hands it to the LatestRenderQueue, and may start a
 * pooled-thread drain that calls render. render checks the license, resolves the built assembly
 * through ProjectOutput, decides via RenderDecision, reads the in-memory markup, asks
 * PreviewHostRunner to render and applies the result to the panel. dispose stops pending work,
 * closes the host and removes the temp output directory.
 */
package com.rendalin.pysar.rider.designer;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileDocumentManagerListener;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.TextEditorWithPreview;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.Alarm;
import com.rendalin.pysar.rider.designer.license.CheckLicense;
import com.rendalin.pysar.rider.designer.license.DesignerLicense;
import com.rendalin.pysar.rider.designer.license.LicenseGate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * The message bus connection, the document listener and the debounce alarm are all registered with
 * this editor as their parent disposable, so they stop when the editor is disposed.
 */
final class PysarPreviewEditor extends TextEditorWithPreview {

    private final Project project;
    private final VirtualFile file;
    private final PysarPreviewPanel panel;
    private final PreviewHostRunner runner = new PreviewHostRunner();
    /** Coalesces fast preview requests (save/zoom/page) so the host never races overlapping renders. */
    private final LatestRenderQueue renderQueue = new LatestRenderQueue();
    /**
     * Incremented on every scheduleRender call, so two requests with the same page and scale still
     * carry different keys.
     */
    private long renderGeneration;
    /** Per-editor-session flag: once dismissed, stale warnings stay hidden for this editor. */
    private final AtomicBoolean staleBannerDismissed = new AtomicBoolean(false);
    /**
     * Temp directory for the host's rendered output; if creating it fails this is the system temp
     * directory, which dispose then leaves in place.
     */
    private final File outputDirectory;
    /**
     * Runs on the Swing thread, so debounced renders reach scheduleRender on the same thread as
     * direct ones.
     */
    private final Alarm liveDebounceAlarm;
    /**
     * Volatile because render reads it on a pooled thread after dispose sets it on the UI thread.
     */
    private volatile boolean disposed;

    PysarPreviewEditor(Project project, VirtualFile file) {
        this(
            project,
            file,
            createTextEditor(project, file),
            new PreviewPanelEditor()
        );
    }

    private PysarPreviewEditor(
        Project project,
        VirtualFile file,
        TextEditor textEditor,
        PreviewPanelEditor previewEditor
    ) {
        super(textEditor, previewEditor, "Pysar Preview");
        this.project = project;
        this.file = file;
        this.panel = previewEditor.getPanel();
        this.outputDirectory = createOutputDirectory(file);
        this.liveDebounceAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, this);
        // The refresh button re-renders at once, without the live-edit debounce.
        this.panel.setRefreshAction(this::scheduleRender);
        // Only sets the flag; the next render passes it to RenderDecision, which then yields no
        // banner message, so hideStaleWarning runs.
        this.panel.setStaleBannerDismissAction(() -> this.staleBannerDismissed.set(true));

        var connection = project.getMessageBus().connect(this);
        connection.subscribe(FileDocumentManagerListener.TOPIC, new FileDocumentManagerListener() {
            @Override
            public void beforeDocumentSaving(@NotNull Document document) {
                // The listener fires for every document saved in the project, so only saves of
                // this editor's file trigger a render.
                var savedFile = FileDocumentManager.getInstance().getFile(document);
                if (PysarPreviewEditor.this.file.equals(savedFile)) {
                    scheduleRender();
                }
            }
        });

        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
            @Override
            public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile closedFile) {
                // Closing another .rxaml drops its in-memory text from the overlays collected for
                // the next render, so the preview is refreshed after the debounce.
                if (isRxaml(closedFile) && !PysarPreviewEditor.this.file.equals(closedFile)) {
                    scheduleLiveDebounce();
                }
            }
        });

        // The multicaster reports edits to every document in the IDE; isLiveMarkupSource filters
        // them, and passing this editor as the disposable removes the listener on dispose.
        EditorFactory.getInstance().getEventMulticaster().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent event) {
                var changedFile = FileDocumentManager.getInstance().getFile(event.getDocument());
                if (isLiveMarkupSource(changedFile)) {
                    scheduleLiveDebounce();
                }
            }
        }, PysarPreviewEditor.this);

        scheduleRender();
    }

    @Override
    protected JBSplitter createSplitter() {
        var splitter = super.createSplitter();
        // Lets the divider move past the components' minimum sizes, so either side can be shrunk
        // fully.
        splitter.setHonorComponentsMinimumSize(false);
        return splitter;
    }

    private static TextEditor createTextEditor(Project project, VirtualFile file) {
        return (TextEditor) TextEditorProvider.getInstance().createEditor(project, file);
    }

    private static File createOutputDirectory(VirtualFile file) {
        try {
            // For Invoice.rxaml this creates a fresh directory whose name starts with
            // pysar-preview-Invoice, unique per editor.
            return Files.createTempDirectory("pysar-preview-" + file.getNameWithoutExtension()).toFile();
        } catch (IOException ignored) {
            return new File(System.getProperty("java.io.tmpdir"));
        }
    }

    private void scheduleRender() {
        if (isEditorGone()) {
            return;
        }

        // Snapshot the desired render state on the EDT (where panel zoom/toolbar changes happen): the
        // current page, and a scale in "bitmap pixels per logical point" = zoom × monitor scale.
        int page = panel.currentPage();
        // Before any page has rendered there is no meaningful panel zoom yet, so the first render
        // uses 1.0.
        double zoom = panel.hasRenderedOnce() ? panel.currentEffectiveZoom() : 1.0;
        // Reads the monitor scale from the panel's component on the UI thread, together with the
        // page and zoom.
        double renderScale = renderScaleFor(zoom, JBUIScale.sysScale(panel));
        var requested = new LatestRenderQueue.RenderKey(page, renderScale, ++renderGeneration);
        // A null means no new drain is started here; only when takeCancelInflight reports true is
        // the host render running now cancelled and the panel set busy.
        var toStart = renderQueue.request(requested);
        if (toStart == null) {
            if (renderQueue.takeCancelInflight()) {
                runner.cancel();
                panel.showBusy();
            }
            return;
        }

        // Busy state is set on the UI thread before the work moves to a pooled thread, where
        // MSBuild calls and host rendering do not block the UI.
        panel.showBusy();
        ApplicationManager.getApplication().executeOnPooledThread(() ->
            LatestRenderQueue.drainRenderQueue(
                renderQueue,
                toStart,
                this::render,
                this::reportUnexpectedRenderError
            )
        );
    }

    /** Off-EDT: check the license, resolve the assembly, read the documents, render, and apply the result. */
    private void render(LatestRenderQueue.RenderKey key) {
        // The editor can close while earlier requests run, so each panel update is guarded by
        // another isEditorGone check.
        if (isEditorGone()) {
            return;
        }

        // A denied license stops the render before any MSBuild process or host render is started.
        if (DesignerLicense.decision() == LicenseGate.Decision.DENY) {
            if (!isEditorGone()) {
                panel.showStatus("Pysar Designer requires a license to render the preview.");
                CheckLicense.requestLicense("Pysar Designer requires a license to render the preview.");
            }
            return;
        }

        // Resolve the rendered assembly via MSBuild (TargetPath); RenderDecision requires that the
        // reported dll actually exists on disk. Android/iOS targets are flagged as unsupported;
        // the host cannot load those outputs, so surface an actionable message.
        var resolution = ProjectOutput.resolve(project, file);
        // Checked before the file-existence test because an Android/iOS resolution keeps its
        // framework even when no dll is built, so the platform message wins over the build prompt.
        if (resolution != null && resolution.isUnsupportedPlatform()) {
            if (!isEditorGone()) {
                panel.showStatus(RenderDecision.unsupportedPlatformMessage(resolution.unsupportedTargetFramework()));
            }

            return;
        }

        var assembly = resolution == null ? null : resolution.assembly();
        // A null resolution and a dll missing on disk both count as unresolved and lead to the
        // blocking build message.
        boolean assemblyResolved = assembly != null && assembly.isFile();
        // The project directory and the staleness check are only computed when a built assembly
        // exists.
        File projectDirectory = assemblyResolved ? ProjectOutput.resolveProjectDirectory(project, file) : null;
        boolean stale = assemblyResolved && projectDirectory != null
            && BuildFreshness.isStale(assembly, projectDirectory);
        // For example resolved, stale and not dismissed gives a render with the banner; the same
        // with dismissed true still renders, with no banner.
        var decision = RenderDecision.of(assemblyResolved, stale, staleBannerDismissed.get());
        if (!decision.shouldRender()) {
            if (!isEditorGone()) {
                panel.showStatus(decision.blockingMessage());
            }
            return;
        }

        // Read under a read action because this runs off the UI thread; unsaved edits in the open
        // document are what gets rendered.
        String xamlText = ApplicationManager.getApplication().runReadAction(
            (Computable<String>) () -> documentText(file)
        );
        Map<String, String> overlays = ApplicationManager.getApplication().runReadAction(
            (Computable<Map<String, String>>) this::collectOpenRxamlOverlays
        );

        // Markup that fails to parse is shown as a single preview error without sending anything
        // to the host.
        String parseError = firstParseError(xamlText);
        if (parseError != null) {
            if (!isEditorGone()) {
                panel.show(new PreviewResult(List.of(), 0, 0, 0, 0, 0, List.of(
                    new PreviewResult.PreviewError(parseError, null)
                )));
            }
            return;
        }

        // Page and scale come from the key snapshotted on the UI thread, not from the panel's
        // current state.
        var result = runner.render(
            assembly,
            new File(file.getPath()),
            outputDirectory,
            key.scale(),
            key.page(),
            xamlText,
            overlays
        );

        // A cancelled render is dropped silently; the request that replaced it shows its own
        // result.
        if (isEditorGone() || result.isCancelled()) {
            return;
        }

        // If the user changed page during the render the result belongs to the old page and is
        // discarded; scale is not compared.
        if (key.page() != panel.currentPage()) {
            return;
        }

        panel.show(result);
        // The banner is set or cleared on every applied render, so a rebuild or a dismissal
        // removes it on the next result.
        if (decision.staleBannerMessage() != null) {
            panel.showStaleWarning(decision.staleBannerMessage());
        } else {
            panel.hideStaleWarning();
        }
    }

    private void reportUnexpectedRenderError(Exception error) {
        if (!isEditorGone()) {
            panel.showStatus("Preview render failed: " + describeError(error));
        }
    }

    private static String describeError(Exception error) {
        String message = error.getMessage();
        // Falls back to toString, so an exception with no message still shows its class name.
        return message == null || message.isBlank() ? error.toString() : message;
    }

    /**
     * The bitmap-pixels-per-logical-point scale to render at for the current panel
     * {@code effectiveZoom} on a monitor with the given {@code systemScaleFactor}. Pure (no IntelliJ
     * calls) so it is unit-testable.
     */
    static double renderScaleFor(double effectiveZoom, double systemScaleFactor) {
        // For an effective zoom of 1.5 on a monitor with scale 2.0 this gives 3.0, provided
        // clampZoom keeps 1.5; a zero, negative or non-finite monitor scale is treated as 1.0.
        double zoom = PysarPreviewPanel.clampZoom(effectiveZoom);
        double ratio = Double.isFinite(systemScaleFactor) && systemScaleFactor > 0 ? systemScaleFactor : 1.0;
        return zoom * ratio;
    }

    private boolean isEditorGone() {
        return disposed || project.isDisposed();
    }

    private void scheduleLiveDebounce() {
        if (isEditorGone()) {
            return;
        }

        // Cancelling first restarts the 500 ms timer on every edit, so a burst of typing yields
        // one render 500 ms after the last keystroke.
        liveDebounceAlarm.cancelAllRequests();
        liveDebounceAlarm.addRequest(this::scheduleRender, 500);
    }

    /** True when the edit affects this preview: the opened {@code .rxaml} or one of its open siblings. */
    private boolean isLiveMarkupSource(VirtualFile changed) {
        if (changed == null || !isRxaml(changed)) {
            return false;
        }

        if (file.equals(changed)) {
            return true;
        }

        // Any open .rxaml file counts, because its in-memory text can be passed to this page's
        // render as an overlay.
        for (var openFile : FileEditorManager.getInstance(project).getOpenFiles()) {
            if (changed.equals(openFile)) {
                return true;
            }
        }

        return false;
    }

    /** In-memory text of the open {@code .rxaml} files, turned into overlays for this page. */
    private Map<String, String> collectOpenRxamlOverlays() {
        // Keyed by file path in open-file order, holding the unsaved document text rather than the
        // disk contents.
        var openMarkup = new LinkedHashMap<String, String>();
        for (var openFile : FileEditorManager.getInstance(project).getOpenFiles()) {
            if (!isRxaml(openFile)) {
                continue;
            }

            var document = FileDocumentManager.getInstance().getDocument(openFile);
            if (document != null) {
                openMarkup.put(openFile.getPath(), document.getText());
            }
        }

        return LiveMarkup.collectOverlays(file.getPath(), openMarkup);
    }

    private static String documentText(VirtualFile virtualFile) {
        var document = FileDocumentManager.getInstance().getDocument(virtualFile);
        // With no document the text is empty, and that empty text goes on to the parse check.
        return document == null ? "" : document.getText();
    }

    private static String firstParseError(String xamlText) {
        return LiveMarkup.parseError(xamlText);
    }

    private static boolean isRxaml(VirtualFile virtualFile) {
        // Case-insensitive, so Page.RXAML matches; a file with no extension gives null here and
        // does not match.
        return "rxaml".equalsIgnoreCase(virtualFile.getExtension());
    }

    @Override
    public void dispose() {
        // Set first so a render still running on a pooled thread stops touching the panel.
        disposed = true;
        liveDebounceAlarm.cancelAllRequests();
        // The running render is cancelled before the host process is shut down.
        runner.cancel();
        // Tear down the persistent preview host.
        runner.close();
        panel.hideLoading();
        // If temp directory creation failed this is the shared system temp directory, which other
        // programs use, so it is left alone; deletion is best effort and failures are ignored.
        if (!outputDirectory.equals(new File(System.getProperty("java.io.tmpdir")))) {
            deleteRecursivelyBestEffort(outputDirectory.toPath());
        }
        super.dispose();
    }

    private static void deleteRecursivelyBestEffort(Path directory) {
        try (var paths = Files.walk(directory)) {
            // Reverse order visits children before their parent directory, so each directory is
            // empty when its own delete is attempted.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Decision the live preview makes for a resolved build state: a missing build blocks the
     * preview, a stale build still renders but shows a banner.
     */
    record RenderDecision(
        boolean shouldRender,
        String blockingMessage,
        String staleBannerMessage
    ) {

        /** Blocking message when no usable output exists on disk. */
        static final String BLOCKING_MESSAGE = "Build the project to enable preview.";
        static final String STALE_BANNER_MESSAGE = "Rebuild the project to update the preview with the latest changes.";

        /** {@code staleBannerDismissed} suppresses only the banner message, not {@link #shouldRender()}. */
        static RenderDecision of(boolean assemblyResolved, boolean stale, boolean staleBannerDismissed) {
            // Without a built assembly the preview is blocked whatever the stale and dismissed
            // flags say.
            if (!assemblyResolved) {
                return new RenderDecision(false, BLOCKING_MESSAGE, null);
            }

            String banner = stale && !staleBannerDismissed ? STALE_BANNER_MESSAGE : null;
            return new RenderDecision(true, null, banner);
        }

        static String unsupportedPlatformMessage(String targetFramework) {
            return "Preview isn't available for " + targetFramework + " builds: Android and iOS outputs can't be loaded "
                + "by the preview host. Build a Mac Catalyst/macOS/Windows configuration, or move report XAML into a "
                + "class library with no platform-specific target framework.";
        }
    }
}
