/*
 * Drives the designer editor end to end through the IDE's FileEditorManager. Each test builds a
 * throwaway .NET project folder under a JUnit temp directory, writes report markup, opens it, and
 * then polls Swing state on the EDT until the expected label, button, banner or page width
 * appears. Render counts come from PNG files in the newest pysar-preview-<name> folder under
 * java.io.tmpdir, and the tests expect one new PNG per render. Every project made is recorded so
 * the after-each hook can close its open files and dispose it, and the licence-skip property is
 * cleared between tests.
 */
package com.rendalin.pysar.rider.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBSplitter;
import com.rendalin.pysar.rider.designer.license.DesignerLicense;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each through the editor that the IDE makes from plugin.xml, over the stand-in .NET CLI. */
class DesignerJobsTest {
    /**
     * System property the tests set to "true" before opening an editor; j9 leaves it unset and so
     * sees the licence request and no render.
     */
    private static final String SKIP_LICENSE = "pysar.designer.skipLicense";

    @TempDir
    Path temp;
    /**
     * Every project created by project(...), kept so closeEverything can close its editors and
     * dispose it.
     */
    private final List<Project> projects = new ArrayList<>();

    @AfterEach
    void closeEverything() {
        // Cleared first so a test that set it does not leak into a later one, above all j9, which
        // needs it unset.
        System.clearProperty(SKIP_LICENSE);
        for (var project : projects) {
            var manager = FileEditorManager.getInstance(project);
            // Closing each open file runs the editors' close path, which j10 shows ends the
            // preview host, before the project itself is disposed.
            Arrays.stream(manager.getOpenFiles()).forEach(manager::closeFile);
            project.dispose();
        }
    }

    @Test
    void j1OpensOnlyPysarReportsInTheSplitEditor() throws Exception {
        var project = project("Shop", "net8.0", false);
        var manager = FileEditorManager.getInstance(project);
        // A .rxaml whose root is bound to the pysar namespace gets exactly one editor, the split
        // preview: a scroll pane on the left and the preview panel on the right.
        var editors = manager.openFile(write(project, "Prefixed.rxaml", "<p:Report xmlns:p=\"https://rendalin.com/pysar\"/>"), true);

        assertEquals(1, editors.length);
        var splitter = assertInstanceOf(JBSplitter.class, assertInstanceOf(PysarPreviewEditor.class, editors[0]).getComponent());
        assertInstanceOf(JScrollPane.class, splitter.getLeftComponent());
        assertInstanceOf(PysarPreviewPanel.class, splitter.getRightComponent());
        // A .rxaml bound to another namespace and a .xml holding valid report markup both get one
        // plain text editor, so both the extension and the root namespace decide.
        for (var declined : List.of(write(project, "Other.rxaml", "<Report xmlns=\"https://example.com\"/>"),
                write(project, "Report.xml", report("A")))) {
            var plain = manager.openFile(declined, true);
            assertEquals(1, plain.length);
            assertInstanceOf(TextEditor.class, plain[0]);
        }
    }

    @Test
    void j2RendersTheFirstPageOfABuiltProject() throws Exception {
        System.setProperty(SKIP_LICENSE, "true");
        var project = project("Shop", "net8.0", true);
        var panel = open(project, write(project, "Invoice.rxaml", report("Invoice", "Terms")));

        // "1 / 2" is the page indicator for a two-page report; a single PNG means opening rendered
        // the first page once, not twice.
        waitUntil("the first page", () -> panel.renderedPageWidth() > 0 && shows(panel, "1 / 2"));
        assertEquals(1, renders("Invoice"));
    }

    @Test
    void j3ShowsTheBuildState() throws Exception {
        System.setProperty(SKIP_LICENSE, "true");
        // Three projects cover the three build states: no assembly, an android target framework,
        // and a source file newer than the assembly.
        var unbuiltProject = project("Unbuilt", "net8.0", false);
        var unbuilt = open(unbuiltProject, write(unbuiltProject, "Unbuilt.rxaml", report("A")));
        var mobileProject = project("Mobile", "net8.0-android", true);
        var mobile = open(mobileProject, write(mobileProject, "Mobile.rxaml", report("A")));
        var staleProject = project("Stale", "net8.0", true);
        var source = Files.writeString(Path.of(staleProject.getBasePath(), "Page.cs"), "class Page {}");
        // Dating Page.cs a minute ahead makes it newer than the assembly; under
        // BuildFreshness.isStale a .cs at the project root, outside bin and obj, marks the build
        // stale.
        assertTrue(source.toFile().setLastModified(System.currentTimeMillis() + 60_000));
        var stale = open(staleProject, write(staleProject, "Stale.rxaml", report("A")));

        waitUntil("the build message", () -> settled(unbuilt) && shows(unbuilt, PysarPreviewEditor.RenderDecision.BLOCKING_MESSAGE));
        waitUntil("the platform message", () -> settled(mobile)
                && shows(mobile, PysarPreviewEditor.RenderDecision.unsupportedPlatformMessage("net8.0-android")));
        waitUntil("the stale banner", () -> stale.renderedPageWidth() > 0 && stale.isStaleBannerVisible());
        // After Dismiss, the refresh must not bring the banner back even though Page.cs is still
        // newer than the assembly.
        click(stale, "Dismiss");
        click(stale, "Refresh Preview");
        waitUntil("the render after dismissal", () -> settled(stale));
        assertFalse(stale.isStaleBannerVisible());
        assertTrue(stale.renderedPageWidth() > 0);
    }

    @Test
    void j4RendersAgainOnTypingSavingAndOtherOpenReports() throws Exception {
        System.setProperty(SKIP_LICENSE, "true");
        var project = project("Shop", "net8.0", true);
        var live = write(project, "Live.rxaml", report("A"));
        var sibling = write(project, "Sibling.rxaml", report("S"));
        var document = FileDocumentManager.getInstance().getDocument(live);
        // Setting the text before opening means the first render must come from the unsaved
        // document, two pages, not the one-page file on disk.
        document.setText(report("A", "B"));
        var panel = open(project, live);
        waitUntil("the unsaved text", () -> settled(panel) && shows(panel, "1 / 2"));

        FileDocumentManager.getInstance().saveAllDocuments();
        // Saving renders again with the same text, which gives the second PNG; the file on disk
        // then holds the typed markup.
        waitUntil("the render on saving", () -> renders("Live") == 2);
        assertEquals(report("A", "B"), Files.readString(Path.of(live.getPath())));

        document.setText(report("A", "B", "C"));
        // Typing alone, without saving, re-renders to three pages.
        waitUntil("the render after typing", () -> shows(panel, "1 / 3"));

        FileEditorManager.getInstance(project).openFile(sibling, true);
        int before = renders("Live");
        // Editing the open sibling renders Live again with the sibling's text sent as an overlay,
        // which drawsOverlay detects along the bottom of the page.
        FileDocumentManager.getInstance().getDocument(sibling).setText(report("S2"));
        waitUntil("the render with the overlay", () -> renders("Live") > before && settled(panel));
        assertTrue(drawsOverlay(newestRender("Live")));

        int beforeClose = renders("Live");
        // Closing the sibling removes it from the open markup, so the next render of Live carries
        // no overlay.
        FileEditorManager.getInstance(project).closeFile(sibling);
        waitUntil("the render without the overlay", () -> renders("Live") > beforeClose && settled(panel));
        assertFalse(drawsOverlay(newestRender("Live")));
    }

    @Test
    void j5ShowsParseAndHostErrors() throws Exception {
        System.setProperty(SKIP_LICENSE, "true");
        var project = project("Shop", "net8.0", true);
        var file = write(project, "Broken.rxaml", "<Report xmlns=\"https://rendalin.com/pysar\"><x:Text/></Report>");
        var panel = open(project, file);
        // The unbound x: prefix still passes the well-formedness check in LiveMarkup.parseError,
        // so this error comes from the host; with no page rendered yet it shows in the panel, not
        // as an overlay banner.
        waitUntil("the host error in the panel", () -> settled(panel) && shows(panel, "is not bound") && !panel.isErrorOverlayVisible());

        var document = FileDocumentManager.getInstance().getDocument(file);
        document.setText(report("A"));
        waitUntil("a good render", () -> settled(panel) && panel.renderedPageWidth() > 0);
        // Once a good page exists, the same host error appears as a banner over the kept page
        // instead.
        document.setText("<Report xmlns=\"https://rendalin.com/pysar\"><x:Text/></Report>");
        waitUntil("the host error banner", () -> panel.isErrorOverlayVisible() && panel.errorBannerText().contains("is not bound"));
        document.setText("<Report xmlns=\"https://rendalin.com/pysar\"><Page>");
        waitUntil("the parse error banner", () -> panel.errorBannerText().contains("(line 1, column"));
        assertTrue(panel.renderedPageWidth() > 0);
    }

    @Test
    void j6PagesThroughTheReport() throws Exception {
        System.setProperty(SKIP_LICENSE, "true");
        var project = project("Shop", "net8.0", true);
        var panel = open(project, write(project, "Pages.rxaml", report("One", "Two")));
        waitUntil("page one", () -> settled(panel) && shows(panel, "1 / 2") && button(panel, "Next Page").isEnabled());
        assertFalse(button(panel, "Previous Page").isEnabled());

        // On page one of two, Next is enabled and Previous is not; after Next the states swap and
        // currentPage reports the 1-based page 2.
        click(panel, "Next Page");
        waitUntil("page two", () -> settled(panel) && shows(panel, "2 / 2") && !button(panel, "Next Page").isEnabled());
        assertTrue(button(panel, "Previous Page").isEnabled());
        assertEquals(2, panel.currentPage());
    }

    @Test
    void j7ZoomsAtOnceAndRendersDenser() throws Exception {
        System.setProperty(SKIP_LICENSE, "true");
        var project = project("Shop", "net8.0", true);
        var panel = open(project, write(project, "Zoom.rxaml", report("A")));
        waitUntil("the page", () -> settled(panel) && panel.renderedPageWidth() > 0);

        click(panel, "Actual Size");
        // Actual Size draws a 595-point page at 595 pixels; Zoom In gives 655, which is 595 times
        // 1.1 rounded, at once, before the host's denser PNG of 655 pixels arrives.
        assertEquals(595, panel.renderedPageWidth(), 1);
        click(panel, "Zoom In");
        assertEquals(655, panel.renderedPageWidth(), 1);
        waitUntil("the denser render", () -> settled(panel) && ImageIO.read(newestRender("Zoom")).getWidth() == 655);

        var zoomField = find(panel, JComboBox.class, combo -> true);
        // 75% gives 595 × 0.75 = 446.25, within 1 of 446; an empty or non-numeric entry is
        // rejected and the field reverts to "75%".
        typeZoom(zoomField, "75%");
        assertEquals(446, panel.renderedPageWidth(), 1);
        for (var invalid : List.of("", "abc")) {
            typeZoom(zoomField, invalid);
            assertEquals("75%", zoomField.getEditor().getItem());
        }
    }

    @Test
    void j8RefreshRendersAgain() throws Exception {
        System.setProperty(SKIP_LICENSE, "true");
        var project = project("Shop", "net8.0", true);
        var panel = open(project, write(project, "Refresh.rxaml", report("A")));
        waitUntil("the page", () -> settled(panel) && renders("Refresh") == 1);

        // Refresh renders again although nothing changed, so a second PNG appears.
        click(panel, "Refresh Preview");
        waitUntil("the second render", () -> renders("Refresh") == 2);
    }

    @Test
    void j9AsksForALicenceAndRendersNothing() throws Exception {
        var requests = new ArrayList<Object>();
        var registration = ActionManager.getInstance().getAction("RegisterPlugins");
        // The replaced RegisterPlugins action records the "register.message" value instead of
        // opening registration; the finally puts the original action back for later tests.
        ActionManager.getInstance().replaceAction("RegisterPlugins", new AnAction() {
            @Override
            public void actionPerformed(AnActionEvent event) {
                requests.add(event.getDataContext().getData("register.message"));
            }
        });
        try {
            var project = project("Shop", "net8.0", true);
            var panel = open(project, write(project, "Licensed.rxaml", report("A")));
            waitUntil("the licence request", () -> shows(panel, DesignerLicense.UNLICENSED_MESSAGE) && !requests.isEmpty());
            assertEquals(List.of(DesignerLicense.UNLICENSED_MESSAGE), requests);
            assertEquals(0, renders("Licensed"));
        } finally {
            ActionManager.getInstance().replaceAction("RegisterPlugins", registration);
        }
    }

    @Test
    void j10ClosingEndsTheHostAndDeletesTheOutput() throws Exception {
        System.setProperty(SKIP_LICENSE, "true");
        var project = project("Shop", "net8.0", true);
        var file = write(project, "Closing.rxaml", report("A"));
        var panel = open(project, file);
        waitUntil("the page", () -> settled(panel) && renders("Closing") == 1);
        // Taken before closing, because the assertion below expects the folder to be gone
        // afterwards.
        var output = outputDirectory("Closing");

        FileEditorManager.getInstance(project).closeFile(file);
        // Waits until no descendant process of the test JVM has PreviewHost in its command line.
        waitUntil("the host to end", () -> ProcessHandle.current().descendants()
                .noneMatch(process -> process.info().commandLine().orElse("").contains("PreviewHost")));
        assertFalse(output.exists());

        // A report name too long for a temp folder leaves the editor on the shared temp folder, which closing keeps.
        var shared = Files.createDirectories(temp.resolve("shared"));
        var otherProgramsFile = Files.writeString(shared.resolve("other.txt"), "kept");
        // System.setProperty returns the old value, which the finally restores; the shared folder
        // holds a file the editor did not make.
        var tmpdir = System.setProperty("java.io.tmpdir", shared.toString());
        try {
            // A base name of 249 characters; after the editor closes, other.txt in the shared temp
            // folder must still exist.
            var longNamed = write(project, "L".repeat(249) + ".rxaml", report("A"));
            var longPanel = open(project, longNamed);
            waitUntil("the page", () -> settled(longPanel) && longPanel.hasRenderedOnce());
            FileEditorManager.getInstance(project).closeFile(longNamed);
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        assertTrue(Files.exists(otherProgramsFile));
    }

    /** A .NET project folder named {@code name}; built means its assembly is at its TargetPath, after its sources. */
    private Project project(String name, String targetFramework, boolean built) throws Exception {
        // Files live directly in the project folder, and the editor reads the project from its
        // base path.
        var folder = Files.createDirectories(temp.resolve(name));
        var projectFile = Files.writeString(folder.resolve(name + ".csproj"), "<Project Sdk=\"Microsoft.NET.Sdk\"><PropertyGroup>"
                + "<TargetFramework>" + targetFramework + "</TargetFramework></PropertyGroup></Project>");
        // Backdated a minute so the .csproj is older than the assembly written next, keeping a
        // built project fresh.
        assertTrue(projectFile.toFile().setLastModified(System.currentTimeMillis() - 60_000));
        if (built) {
            // The assembly goes to bin/Debug/<framework>/<name>.dll; its single zero byte only has
            // to exist and be new.
            var assembly = folder.resolve("bin/Debug/" + targetFramework + "/" + name + ".dll");
            Files.createDirectories(assembly.getParent());
            Files.write(assembly, new byte[] {0});
        }
        var project = new Project(folder.toString());
        projects.add(project);
        return project;
    }

    private static VirtualFile write(Project project, String name, String text) throws Exception {
        // Written through java.nio, then found by path in the local file system to get a
        // VirtualFile the editor manager can open.
        return LocalFileSystem.getInstance().findFileByPath(Files.writeString(Path.of(project.getBasePath(), name), text).toString());
    }

    /**
     * report("A", "B") yields two Page elements with one TextBlock each, so the page count equals
     * the number of arguments.
     */
    private static String report(String... pages) {
        var markup = new StringBuilder("<Report xmlns=\"https://rendalin.com/pysar\">");
        for (var page : pages) {
            markup.append("<Page><TextBlock Text=\"").append(page).append("\"/></Page>");
        }
        return markup.append("</Report>").toString();
    }

    /** Opens the file as the IDE does and shows its editor at a window's size. */
    private static PysarPreviewPanel open(Project project, VirtualFile file) throws Exception {
        var component = FileEditorManager.getInstance(project).openFile(file, true)[0].getComponent();
        // addNotify plus a 1200 by 800 size, on the EDT, give the split editor a laid-out window
        // size before the panel is looked up.
        SwingUtilities.invokeAndWait(() -> {
            component.addNotify();
            component.setSize(1200, 800);
            component.validate();
        });
        return find(component, PysarPreviewPanel.class, panel -> true);
    }

    private static void waitUntil(String what, Check condition) throws Exception {
        // Polls every 50 ms for up to 20 seconds; each check runs on the EDT, and any exception,
        // such as a missing output folder or button, counts as not yet met.
        long deadline = System.currentTimeMillis() + 20_000;
        // A one-element array carries the EDT lambda's result back to this thread.
        var met = new boolean[1];
        while (true) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    met[0] = condition.holds();
                } catch (Exception exception) {
                    met[0] = false;
                }
            });
            if (met[0]) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** No request in flight: the spinner is down once a render or a status ends it. */
    private static boolean settled(PysarPreviewPanel panel) {
        // A loading request that is still raised means a render or status has not yet ended it.
        return !panel.isLoadingRequested();
    }

    private static boolean shows(PysarPreviewPanel panel, String text) {
        // Matches against the text as escapeHtml renders it, so messages holding characters like <
        // or & still match the label.
        return find(panel, JLabel.class, label -> label.getText() != null
                && label.getText().contains(PysarPreviewPanel.escapeHtml(text))) != null;
    }

    private static AbstractButton button(PysarPreviewPanel panel, String text) {
        // Matches the button's exact text, not a part of it.
        return find(panel, AbstractButton.class, button -> text.equals(button.getText()));
    }

    private static void click(PysarPreviewPanel panel, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> button(panel, text).doClick());
    }

    private static void typeZoom(JComboBox<?> zoomField, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Setting the editor item and posting an action event is what pressing Enter in the
            // field does.
            zoomField.getEditor().setItem(text);
            ((JTextField) zoomField.getEditor().getEditorComponent()).postActionEvent();
        });
    }

    /**
     * Depth first, a parent before its children; returns the first match or null, and a
     * non-container has no children to search.
     */
    private static <T> T find(Component root, Class<T> type, Predicate<T> matching) {
        if (type.isInstance(root) && matching.test(type.cast(root))) {
            return type.cast(root);
        }
        for (var child : root instanceof Container container ? container.getComponents() : new Component[0]) {
            var found = find(child, type, matching);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The editor's temporary output folder: the newest one made for that report name. */
    private static File outputDirectory(String reportName) {
        var folders = new File(System.getProperty("java.io.tmpdir"))
                .listFiles(folder -> folder.getName().startsWith("pysar-preview-" + reportName));
        // Several folders may share the prefix, so the newest by modification time is taken; none
        // found throws, which waitUntil counts as not yet met.
        return Arrays.stream(folders).max(Comparator.comparingLong(File::lastModified)).orElseThrow();
    }

    private static File[] renderedPages(String reportName) {
        // Only PNG files count as rendered pages.
        return outputDirectory(reportName).listFiles((folder, name) -> name.endsWith(".png"));
    }

    private static int renders(String reportName) {
        return renderedPages(reportName).length;
    }

    private static File newestRender(String reportName) {
        // The most recently modified PNG is the latest render.
        return Arrays.stream(renderedPages(reportName)).max(Comparator.comparingLong(File::lastModified)).orElseThrow();
    }

    /** The host draws the names of the overlay files along the bottom of the page. */
    private static boolean drawsOverlay(File page) throws Exception {
        var image = ImageIO.read(page);
        // Scans the bottom tenth of rows, for an 800-pixel-high page rows 720 to 799; any pixel
        // whose RGB, with alpha masked off, is not pure white counts as drawn.
        for (int y = image.getHeight() * 9 / 10; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }
}
