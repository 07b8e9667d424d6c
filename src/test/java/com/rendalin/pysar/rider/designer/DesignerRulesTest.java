/*
 * Unit tests that pin down the rules the preview designer's jobs rest on, one test method per
 * group of related cases. Most cases call static helpers directly with literal inputs and check
 * the chosen value or null. File-based cases build project trees under the JUnit temporary
 * directory through the write helper, which sets each file's modification time relative to now, so
 * freshness and "newest copy" rules can be checked by offset. The host-runner case starts a
 * PreviewHostRunner and closes it in a finally block. The licence case sets a system property and
 * clears it afterwards, so other tests still see the default denial.
 */
package com.rendalin.pysar.rider.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.rendalin.pysar.rider.designer.LatestRenderQueue.RenderKey;
import com.rendalin.pysar.rider.designer.PysarPreviewPanel.ZoomMode;
import com.rendalin.pysar.rider.designer.license.DesignerLicense;
import com.rendalin.pysar.rider.designer.license.LicenseGate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, a group of related cases a test. */
class DesignerRulesTest {
    /**
     * Namespace a report root must be bound to, whether it is declared as the default namespace or
     * through a prefix.
     */
    private static final String PYSAR = "https://rendalin.com/pysar";

    /**
     * JUnit supplies a new empty directory for each test method, so trees and file times built by
     * the write helper do not carry over between tests.
     */
    @TempDir
    Path temp;

    @Test
    void recognisesReportsByRootElementAndNamespace() {
        // Plain case: an .rxaml file whose root Report element is in the default Pysar namespace.
        assertTrue(PysarPreviewEditorProvider.isPysarXaml("a.rxaml", "<Report xmlns=\"" + PYSAR + "\"/>"));
        // Extension matching ignores case, and a prefixed root counts when its prefix is bound to
        // the namespace.
        assertTrue(PysarPreviewEditorProvider.isPysarXaml("a.RXAML", "<p:Report xmlns:p='" + PYSAR + "'/>"));
        // The XML declaration and a comment that holds another element are passed over before the
        // real root is judged.
        assertTrue(PysarPreviewEditorProvider.isPysarXaml("a.rxaml",
                "<?xml version=\"1.0\"?><!-- <Other/> --><Report xmlns=\"" + PYSAR + "\">"));
        // The namespace is right, but a root other than Report is refused.
        assertFalse(PysarPreviewEditorProvider.isPysarXaml("a.rxaml", "<Page xmlns=\"" + PYSAR + "\"/>"));
        // Only a default namespace is declared here and the prefix p is never bound, so p:Report
        // is not in the Pysar namespace and is refused.
        assertFalse(PysarPreviewEditorProvider.isPysarXaml("a.rxaml", "<p:Report xmlns=\"" + PYSAR + "\"/>"));
        // A Report that appears only inside an unclosed comment is not a root element.
        assertFalse(PysarPreviewEditorProvider.isPysarXaml("a.rxaml", "<!-- <Report xmlns=\"" + PYSAR + "\"/>"));
        // Even a valid report is refused when the file name lacks the .rxaml extension.
        assertFalse(PysarPreviewEditorProvider.isPysarXaml("a.xml", "<Report xmlns=\"" + PYSAR + "\"/>"));
    }

    @Test
    void ranksTargetFrameworksAndRefusesMobilePlatforms() {
        // Entries are trimmed, the blank entry and the duplicate net8.0 are dropped, and the plain
        // framework is ranked first. On a macOS name, Mac Catalyst then comes before Android,
        // which reverses the order they were listed in.
        assertEquals(List.of("net8.0", "net8.0-maccatalyst", "net8.0-android"),
                ProjectOutput.targetFrameworkCandidates(" net8.0-android;net8.0-maccatalyst;;net8.0;net8.0 ", "Mac OS X"));
        // On Linux, the platform-specific frameworks keep their listed order after the plain one.
        assertEquals(List.of("net8.0", "net8.0-android", "net8.0-maccatalyst"),
                ProjectOutput.targetFrameworkCandidates("net8.0-android;net8.0-maccatalyst;net8.0", "Linux"));
        // iOS and Android frameworks are refused and returned verbatim, with the OS version
        // included.
        assertEquals("net9.0-ios18.0", ProjectOutput.unsupportedFrameworkOrNull("net9.0-ios18.0"));
        assertEquals("net8.0-android34.0", ProjectOutput.unsupportedFrameworkOrNull("net8.0-android34.0"));
        // Mac Catalyst and netstandard are not refused, so null means the framework is supported.
        assertNull(ProjectOutput.unsupportedFrameworkOrNull("net8.0-maccatalyst"));
        assertNull(ProjectOutput.unsupportedFrameworkOrNull("netstandard2.1"));
        // Tool output may begin with warnings and end with CRLF and blank lines; only the last
        // line with text is taken as the path.
        assertEquals("/out/a.dll", ProjectOutput.lastNonBlankLine("warning\r\n/out/a.dll\r\n\r\n"));
    }

    @Test
    void cachesTargetPathsUntilTheProjectFileChanges() throws Exception {
        // The project file has to exist so that its modification time can be read and moved
        // forward.
        var projectFile = Files.writeString(temp.resolve("A.csproj"), "<Project/>").toFile();
        var evaluations = new AtomicInteger();
        // Each evaluation returns a new numbered value, so the returned string shows how many
        // evaluations have run. The second argument marks value3 as a result not to keep.
        var cache = new TargetPathCache<String>(file -> "value" + evaluations.incrementAndGet(), value -> !value.equals("value3"));

        assertEquals("value1", cache.resolve(projectFile));
        // The file time is unchanged, so the cached value1 comes back without a second evaluation.
        assertEquals("value1", cache.resolve(projectFile));
        // A 5 s step makes sure the new time differs even where the file system stores times to
        // whole seconds.
        assertTrue(projectFile.setLastModified(projectFile.lastModified() + 5_000));
        assertEquals("value2", cache.resolve(projectFile));
        assertTrue(projectFile.setLastModified(projectFile.lastModified() + 5_000));
        // The third evaluation yields value3, which is returned but fails the check and so is not
        // cached.
        assertEquals("value3", cache.resolve(projectFile));
        // Because value3 was not cached, the next call evaluates again with no file change and
        // gets value4.
        assertEquals("value4", cache.resolve(projectFile));
    }

    @Test
    void fallsBackToTheNewestBuiltCopyBesideTheEvaluatedPath() throws Exception {
        var evaluated = temp.resolve("bin/Debug/A.dll").toFile();
        // Nothing is built yet, so the evaluated path is returned unchanged even though the file
        // does not exist.
        assertEquals(evaluated, ProjectOutput.resolveBuiltFile(evaluated));
        var older = write("bin/Debug/net8.0/A.dll", 0);
        var newer = write("bin/Debug/net9.0/A.dll", 10_000);
        // This copy is the newest, but it sits a level deeper than the others, and the expected
        // answer shows it is not picked.
        write("bin/Debug/net9.0/deeper/A.dll", 20_000);

        // The net9.0 copy, 10 s newer than the net8.0 one, is chosen over it.
        assertEquals(newer, ProjectOutput.resolveBuiltFile(evaluated));
        // A path that exists is kept as is, even when a newer copy sits beside it.
        assertEquals(older, ProjectOutput.resolveBuiltFile(older));
    }

    @Test
    void findsTheProjectThroughTheModelElseByWalkingUpAndResolvesMultiTargetBuilds() throws Exception {
        var shop = Files.createDirectories(temp.resolve("Shop"));
        // Two projects share the folder: Alpha targets only net8.0, while Shop targets Android and
        // net8.0.
        Files.writeString(shop.resolve("Alpha.csproj"), csproj("<TargetFramework>net8.0</TargetFramework>"));
        Files.writeString(shop.resolve("Shop.csproj"), csproj("<TargetFrameworks>net8.0-android;net8.0</TargetFrameworks>"));
        var report = LocalFileSystem.getInstance().findFileByPath(Files.writeString(shop.resolve("R.rxaml"), "").toString());

        // This project's base path is the Shop folder itself, the case the test name calls finding
        // the project through the model.
        var viaModel = new Project(shop.toString());
        var unbuilt = ProjectOutput.resolve(viaModel, report);
        // With no build output, Shop.csproj is used and its assembly is predicted under the net8.0
        // folder, because the plain framework is ranked ahead of Android.
        assertEquals(shop.resolve("bin/Debug/net8.0/Shop.dll").toFile(), unbuilt.assembly());
        assertFalse(unbuilt.isUnsupportedPlatform());
        // Once only the Android build exists, resolving again reports that framework as
        // unsupported instead of using it.
        write("Shop/bin/Debug/net8.0-android/Shop.dll", 0);
        assertEquals("net8.0-android", ProjectOutput.resolve(viaModel, report).unsupportedTargetFramework());

        // The project is rooted in an unrelated folder, so the report is matched by walking up
        // from its own directory. There, Alpha.csproj is expected, not Shop.csproj.
        var outside = new Project(Files.createDirectories(temp.resolve("Elsewhere")).toString());
        assertEquals(shop.resolve("bin/Debug/net8.0/Alpha.dll").toFile(), ProjectOutput.resolveAssembly(outside, report));
        // The walk-up also gives the folder holding that project file as the project directory.
        assertEquals(shop.toFile(), ProjectOutput.resolveProjectDirectory(outside, report));
    }

    @Test
    void staleWhenSourcesOutsideBuildOutputAreNewer() throws Exception {
        // The assembly is written now. The files below are one minute newer, except Old.cs, which
        // is one minute older.
        var assembly = write("bin/Debug/net8.0/A.dll", 0);
        write("obj/Generated.cs", 60_000);
        write("bin/Copied.cs", 60_000);
        write("Notes.txt", 60_000);
        write("Old.cs", -60_000);
        // Newer files under obj and bin, a newer non-C# file and an older source file all leave
        // the build fresh.
        assertFalse(BuildFreshness.isStale(assembly, temp.toFile()));

        // A single newer .cs file outside the output folders is enough to make the build stale.
        write("Pages/Invoice.cs", 60_000);
        assertTrue(BuildFreshness.isStale(assembly, temp.toFile()));
    }

    @Test
    void parsesHostEnvelopes() {
        // A cancelled answer needs no result object.
        assertTrue(PreviewServeClient.parseEnvelope("{\"id\":\"1\",\"cancelled\":true}").isCancelled());
        // A successful answer nests the tiles, page index, page count and scale inside result.
        var result = PreviewServeClient.parseEnvelope("{\"id\":\"1\",\"cancelled\":false,\"result\":{\"tiles\":[{\"path\":\"p.png\","
                + "\"left\":0,\"top\":0,\"right\":595,\"bottom\":842}],\"pageIndex\":1,\"pageCount\":3,\"scale\":2}}");
        assertFalse(result.isCancelled() || result.hasErrors());
        assertEquals(List.of(new PreviewResult.PreviewTile("p.png", 0, 0, 595, 842)), result.tiles());
        assertEquals(3, result.pageCount());
        // An errors array at the top level with no id still yields an error carrying its message
        // and line.
        assertEquals(new PreviewResult.PreviewError("bad", 4),
                PreviewServeClient.parseEnvelope("{\"errors\":[{\"message\":\"bad\",\"line\":4}]}").errors().get(0));
        // Non-JSON text, an empty line, the host's ready line and a JSON array are not render
        // answers. Each must become one readable error rather than an exception.
        for (var unreadable : List.of("Unhandled exception.", "", "{\"ready\":true}", "[1]")) {
            var failed = PreviewServeClient.parseEnvelope(unreadable);
            assertTrue(failed.hasErrors() && failed.errors().get(0).message().contains("could not be read"), unreadable);
        }
    }

    @Test
    void renderQueueRunsTheNewestPendingRequestAndCancelsTheOneInFlight() {
        var queue = new LatestRenderQueue();
        var first = new RenderKey(1, 1.0, 1);
        // An idle queue hands the first request straight back, so the caller renders it now.
        assertEquals(first, queue.request(first));
        // While a render is busy, requests return null and replace the pending one, so generation
        // 2 is superseded by generation 3.
        assertNull(queue.request(new RenderKey(2, 1.0, 2)));
        assertNull(queue.request(new RenderKey(3, 1.0, 3)));
        // The busy requests ask for the running render to be cancelled; that flag is handed out
        // once and then cleared.
        assertTrue(queue.takeCancelInflight());
        assertFalse(queue.takeCancelInflight());

        var rendered = new ArrayList<Long>();
        var errors = new ArrayList<Exception>();
        // Draining starts with the in-flight key. Its exception goes to the error callback, and
        // the loop moves on to the newest pending key.
        LatestRenderQueue.drainRenderQueue(queue, first, key -> {
            rendered.add(key.generation());
            if (key.generation() == 1) {
                throw new IllegalStateException("host failed");
            }
        }, errors::add);
        // Generation 2 was replaced before it could run, so only generations 1 and 3 render.
        assertEquals(List.of(1L, 3L), rendered);
        assertEquals(1, errors.size());
        var next = new RenderKey(1, 2.0, 4);
        // After draining, the queue is idle again, so a new request is returned to run at once.
        assertEquals(next, queue.request(next));
    }

    @Test
    void hostRunnerDropsTheCancelledRenderServesTheNextAndRestartsAfterExit() throws Exception {
        var assembly = write("A.dll", 0);
        var report = write("R.rxaml", 0);
        var markup = "<Report><Page><T Text='one'/></Page><Page/></Report>";
        var runner = new PreviewHostRunner();
        try {
            // The render runs on another thread so that this thread can send cancels while it is
            // under way.
            var slow = CompletableFuture.supplyAsync(() -> runner.render(assembly, report, temp.toFile(), 6, 1, markup, Map.of()));
            // A cancel sent before the render is in progress may not reach it, so the cancel is
            // repeated every 20 ms until the future completes.
            while (!slow.isDone()) {
                runner.cancel();
                Thread.sleep(20);
            }
            // At least one cancel must have landed during the render, so the answer is the
            // cancelled one, not a result.
            assertTrue(slow.get().isCancelled());

            // The runner keeps serving after the cancelled render. This render is expected back at
            // page index 1 of 2, with the default 595 pt width because the markup sets none.
            var page = runner.render(assembly, report, temp.toFile(), 1, 9, markup, Map.of());
            assertEquals(1, page.pageIndex());
            assertEquals(2, page.pageCount());
            assertEquals(595, page.pageWidthPt());
            // After close, the next render must start the host again rather than fail.
            runner.close();
            assertEquals(2, runner.render(assembly, report, temp.toFile(), 1, 2, markup, Map.of()).pageCount());
        } finally {
            // Closing a second time, after the close inside the try, is expected to be harmless.
            runner.close();
        }
    }

    @Test
    void zoomStepsAndTypedPercentages() {
        // 1.0004 is treated as the 1.0 step, so the next step is 1.10.
        assertEquals(1.10, PysarPreviewPanel.nextZoomStep(1.0004));
        assertEquals(0.90, PysarPreviewPanel.previousZoomStep(1.0));
        // No step exists above 5.0 or below 0.25.
        assertNull(PysarPreviewPanel.nextZoomStep(5.0));
        assertNull(PysarPreviewPanel.previousZoomStep(0.25));
        // Spaces and the percent sign are stripped, and the number is read as a percentage.
        assertEquals(0.75, PysarPreviewPanel.parseZoomInput(" 75 % "));
        // Out-of-range input is clamped rather than refused: 750 becomes 5.0 and 10% becomes 0.25.
        assertEquals(5.0, PysarPreviewPanel.parseZoomInput("750"));
        assertEquals(0.25, PysarPreviewPanel.parseZoomInput("10%"));
        // Null, empty, non-numeric, zero, negative and non-finite input all give null.
        for (var invalid : new String[] {null, "", "%", "abc", "0", "-5", "NaN", "Infinity"}) {
            assertNull(PysarPreviewPanel.parseZoomInput(invalid), invalid);
        }
        // The same tolerance makes 1.0004 count as actual size, while 1.1 is a custom zoom.
        assertEquals(ZoomMode.ACTUAL_SIZE, PysarPreviewPanel.modeForZoom(1.0004));
        assertEquals(ZoomMode.CUSTOM, PysarPreviewPanel.modeForZoom(1.1));
        // The expected 0.8 equals 476 / (1190 / 2.0), that is, 476 / 595.
        assertEquals(0.8, PysarPreviewPanel.effectiveZoom(ZoomMode.FIT_WIDTH, 3, 1190, 2.0, 476), 1e-9);
        var unrendered = new PysarPreviewPanel();
        unrendered.setSize(600, 400);
        // With nothing rendered yet, the panel reports a zoom of 1.0.
        assertEquals(1.0, unrendered.currentEffectiveZoom(), 1e-9);
        // The expected 3.0 is 1.5 × 2.0. A NaN second factor falls back to the zoom alone, 1.5.
        assertEquals(3.0, PysarPreviewEditor.renderScaleFor(1.5, 2.0), 1e-9);
        assertEquals(1.5, PysarPreviewEditor.renderScaleFor(1.5, Double.NaN), 1e-9);
    }

    @Test
    void renderDecisionBlocksUnbuiltProjectsAndBannersStaleOnes() {
        // With the first flag false, nothing renders and the build message is given instead.
        var unbuilt = PysarPreviewEditor.RenderDecision.of(false, true, false);
        assertFalse(unbuilt.shouldRender());
        assertEquals("Build the project to enable preview.", unbuilt.blockingMessage());
        // With the first two flags true, the preview renders and shows the stale banner.
        var stale = PysarPreviewEditor.RenderDecision.of(true, true, false);
        assertTrue(stale.shouldRender());
        assertEquals(PysarPreviewEditor.RenderDecision.STALE_BANNER_MESSAGE, stale.staleBannerMessage());
        // Setting the third flag removes the banner but still renders.
        var dismissed = PysarPreviewEditor.RenderDecision.of(true, true, true);
        assertTrue(dismissed.shouldRender());
        assertNull(dismissed.staleBannerMessage());
    }

    @Test
    void licenceDecisionRefusesWithoutAStampUnlessSkipped() {
        // With no stamp and no override, the gate denies.
        assertEquals(LicenseGate.Decision.DENY, DesignerLicense.decision());
        System.setProperty("pysar.designer.skipLicense", "true");
        try {
            assertEquals(LicenseGate.Decision.ALLOW, DesignerLicense.decision());
        } finally {
            // The property is cleared in finally, so a failed assertion cannot leave the override
            // on for later tests.
            System.clearProperty("pysar.designer.skipLicense");
        }
    }

    @Test
    void findsDotnetFromHostPathRootThenPath() throws Exception {
        var resolver = new DotNetExecutableResolver();
        var host = write("host/dotnet-host", 0).getPath();
        var rooted = write("root/dotnet", 0).getPath();
        var onPath = write("bin/dotnet", 0).getPath();
        var path = temp.resolve("empty") + File.pathSeparator + temp.resolve("bin");

        // A DOTNET_HOST_PATH that names an existing file wins over DOTNET_ROOT.
        assertEquals(host, resolver.resolve(Map.of("DOTNET_HOST_PATH", host, "DOTNET_ROOT", temp.resolve("root").toString())));
        // Here DOTNET_HOST_PATH names a folder, so it is passed over, and the dotnet file under
        // DOTNET_ROOT is used ahead of PATH.
        assertEquals(rooted, resolver.resolve(Map.of("DOTNET_HOST_PATH", temp.resolve("host").toString(),
                "DOTNET_ROOT", temp.resolve("root").toString(), "PATH", path)));
        // DOTNET_ROOT names the executable itself rather than a folder holding it. The expected
        // file is the one on PATH, found after the empty folder listed first.
        assertEquals(onPath, resolver.resolve(Map.of("DOTNET_ROOT", temp.resolve("bin/dotnet").toString(), "PATH", path)));
        // When nothing is found, the bare command name dotnet is returned.
        assertEquals("dotnet", resolver.resolve(Map.of("PATH", temp.resolve("empty").toString())));
    }

    @Test
    void checksWellFormednessAndCollectsOtherOpenMarkup() {
        // Well-formed markup with a prefix gives no error.
        assertNull(LiveMarkup.parseError("<p:Report xmlns:p='" + PYSAR + "'><Page/></p:Report>"));
        assertTrue(LiveMarkup.parseError("<Report>\n  <Page>\n</Report>").contains("(line 3, column"));
        var open = new LinkedHashMap<String, String>();
        open.put("/b.rxaml", "b");
        open.put("/current.rxaml", "c");
        open.put("/a.rxaml", "a");
        // The current file is left out, and the other files keep their insertion order.
        assertEquals(List.of("/b.rxaml", "/a.rxaml"), List.copyOf(LiveMarkup.collectOverlays("/current.rxaml", open).keySet()));
    }

    /**
     * Creates an empty file at the relative path with its time set relative to now, older for a
     * negative offset. The assertion stops a test from going on with the wrong time if the file
     * system refuses the change.
     */
    private File write(String relative, long ageOffsetMillis) throws Exception {
        var file = temp.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "");
        assertTrue(file.toFile().setLastModified(System.currentTimeMillis() + ageOffsetMillis));
        return file.toFile();
    }

    private static String csproj(String properties) {
        // Builds a minimal SDK-style project holding the given properties in one PropertyGroup.
        return "<Project Sdk=\"Microsoft.NET.Sdk\"><PropertyGroup>" + properties + "</PropertyGroup></Project>";
    }
}
