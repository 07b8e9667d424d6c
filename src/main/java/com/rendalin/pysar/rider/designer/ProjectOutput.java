package com.rendalin.pysar.rider.designer;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.EnvironmentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Resolves the built assembly the design-preview render runner needs from a project. We ask
 * MSBuild directly for the built output path instead of re-deriving the project directory,
 * configuration, and OutputPath from string parsing.
 *
 * <p>Logic flow for {@link #resolveAssembly}: find the user's {@code .csproj}, run
 * {@code msbuild -getProperty:TargetPath} and
 * {@code -getProperty:TargetFramework} through the host .NET SDK,
 * then resolve the reported path to a built {@code .dll} that exists on disk.
 */
final class ProjectOutput {

    /** Upper bound for a single {@code dotnet msbuild -getProperty} call. */
    private static final long MSBUILD_TIMEOUT_SECONDS = 30;

    /** The preview assembly resolution per .csproj, reused while it stays cacheable. */
    private static final TargetPathCache<AssemblyResolution> TARGET_PATH_CACHE =
            new TargetPathCache<>(ProjectOutput::resolveTargetPath, ProjectOutput::isCacheable);

    /**
     * Only a resolution for a supported platform whose assembly exists on disk is cached; missing
     * builds, unsupported platforms and failed resolutions are resolved again next time.
     */
    static boolean isCacheable(AssemblyResolution resolution) {
        // A null assembly or one missing on disk is not cached, so a later build is seen on the
        // next request without any invalidation.
        return resolution != null && !resolution.isUnsupportedPlatform() && resolution.assembly() != null
                && resolution.assembly().isFile();
    }

    /**
     * Result of resolving the preview assembly: the built dll file plus, when a project targets an
     * Android/iOS (device) platform, the offending framework string. The preview host cannot load
     * those outputs, so the preview surfaces an actionable message instead.
     */
    record AssemblyResolution(File assembly, String unsupportedTargetFramework) {
        boolean isUnsupportedPlatform() {
            return unsupportedTargetFramework != null;
        }
    }

    private static final DotNetExecutableResolver DOTNET_EXECUTABLE_RESOLVER = new DotNetExecutableResolver();

    private ProjectOutput() {
    }

    /**
     * Returns the resolved preview assembly status for {@code xamlFile}, or {@code null} when
     * the owning project cannot be found or MSBuild reports no target path.
     */
    static AssemblyResolution resolve(Project project, VirtualFile xamlFile) {
        var projectFile = findProjectFile(project, xamlFile);
        if (projectFile == null) {
            return null;
        }
        // The cache is keyed by the .csproj file, so every .rxaml in one project shares a single
        // resolution.
        return TARGET_PATH_CACHE.resolve(new File(projectFile.getPath()));
    }

    /**
     * Returns the resolved assembly path for {@code xamlFile}, or {@code null} when it cannot
     * be resolved. The path is returned even for unsupported platforms or missing builds
     * ({@link #resolve} disambiguates them). Kept for callers that only need the assembly.
     */
    static File resolveAssembly(Project project, VirtualFile xamlFile) {
        AssemblyResolution resolution = resolve(project, xamlFile);
        return resolution == null ? null : resolution.assembly();
    }

    /**
     * Returns the owning project directory for {@code xamlFile}, or {@code null} when no project
     * files can be found. Used for stale-build detection.
     */
    static File resolveProjectDirectory(Project project, VirtualFile xamlFile) {
        var projectFile = findProjectFile(project, xamlFile);
        if (projectFile == null || projectFile.getParent() == null) {
            return null;
        }
        return new File(projectFile.getParent().getPath());
    }

    private static VirtualFile findProjectFile(Project project, VirtualFile xamlFile) {
        // Prefer the IDE project model: when the .rxaml is part of a project module, that module
        // owns the content root and .csproj, so resolve the render target from it. We only walk up
        // from the file when the project model yields no .csproj.
        var viaProjectModel = findProjectFileViaProjectModel(project, xamlFile);
        if (viaProjectModel != null) {
            return viaProjectModel;
        }

        var startDirectory = xamlFile.isDirectory() ? xamlFile : xamlFile.getParent();
        return findProjectFileByWalkingUp(startDirectory);
    }

    private static VirtualFile findProjectFileViaProjectModel(Project project, VirtualFile xamlFile) {
        try {
            // Module and content-root lookups need read access; a RuntimeException from the
            // project model yields null, which means falling back to walking up.
            return ReadAction.computeBlocking(() -> {
                var module = ProjectFileIndex.getInstance(project).getModuleForFile(xamlFile);
                if (module == null) {
                    return null;
                }

                for (var contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
                    var projectFile = findCsprojInDirectory(contentRoot, module.getName());
                    if (projectFile != null) {
                        return projectFile;
                    }
                }

                return null;
            });
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static VirtualFile findCsprojInDirectory(VirtualFile directory, String preferredName) {
        var children = directory.getChildren();
        var csprojFiles = Arrays.stream(children)
                .filter(file -> !file.isDirectory() && file.getName().endsWith(".csproj"))
                .sorted(Comparator.comparing(VirtualFile::getName))
                .toArray(VirtualFile[]::new);

        if (csprojFiles.length == 0) {
            return null;
        }

        for (var candidate : csprojFiles) {
            // A .csproj named after the module wins; otherwise the first name in alphabetical
            // order is used, so the choice is stable between runs.
            if (candidate.getNameWithoutExtension().equals(preferredName)) {
                return candidate;
            }
        }

        return csprojFiles[0];
    }

    private static VirtualFile findProjectFileByWalkingUp(VirtualFile directory) {
        for (var current = directory; current != null; current = current.getParent()) {
            var projectFiles = Arrays.stream(current.getChildren())
                    .filter(file -> !file.isDirectory() && file.getName().endsWith(".csproj"))
                    .sorted(Comparator.comparing(VirtualFile::getName))
                    .toArray(VirtualFile[]::new);
            if (projectFiles.length > 0) {
                // The nearest directory holding any .csproj wins, picking its alphabetically first
                // file; parents are never examined past it.
                return projectFiles[0];
            }
        }
        return null;
    }

    private static String runMsbuildGetProperty(File projectFile, String property, String... extraArguments) {
        // Forward the full environment so the child process resolves HOME, DOTNET_HOST_PATH, etc.
        var environment = EnvironmentUtil.getEnvironmentMap();
        var parameters = new ArrayList<String>(List.of("msbuild", projectFile.getAbsolutePath(),
                "-getProperty:" + property));
        parameters.addAll(List.of(extraArguments));
        var commandLine = new GeneralCommandLine(DOTNET_EXECUTABLE_RESOLVER.resolve(environment))
                .withParameters(parameters)
                .withEnvironment(environment)
                .withRedirectErrorStream(true);

        try {
            // A timeout, a non-zero exit or a launch failure all give null, which callers treat as
            // "no property reported".
            var output = ExecUtil.execAndGetOutput(commandLine, (int) TimeUnit.SECONDS.toMillis(MSBUILD_TIMEOUT_SECONDS));
            if (output.isTimeout()) {
                return null;
            }

            return output.getExitCode() == 0 ? output.getStdout() : null;
        } catch (ExecutionException ignored) {
            return null;
        }
    }

    /**
     * Resolves the preview assembly from MSBuild: first the project's resolved {@code TargetPath}, and if
     * that is empty the frameworks reported by {@code TargetFrameworks}, re-evaluating {@code TargetPath}
     * for each. Returns {@code null} when no frameworks are reported or none yields a path.
     */
    private static AssemblyResolution resolveTargetPath(File projectFile) {
        File direct = targetPathFromProcessOutput(runMsbuildGetProperty(projectFile, "TargetPath"));
        if (direct != null) {
            // TargetFramework is read only to flag Android/iOS; a null result is treated as
            // supported.
            String framework = lastNonBlankLine(runMsbuildGetProperty(projectFile, "TargetFramework"));
            return new AssemblyResolution(resolveBuiltFile(direct), unsupportedFrameworkOrNull(framework));
        }

        String frameworks = lastNonBlankLine(runMsbuildGetProperty(projectFile, "TargetFrameworks"));
        if (frameworks == null) {
            return null;
        }

        AssemblyResolution first = null;
        // Candidates are tried in rank order, so a platform-less framework is evaluated before the
        // host's own platform and then any others.
        for (String framework : targetFrameworkCandidates(frameworks, System.getProperty("os.name", ""))) {
            File evaluated = targetPathFromProcessOutput(
                    runMsbuildGetProperty(projectFile, "TargetPath", "-p:TargetFramework=" + framework));
            if (evaluated == null) {
                continue;
            }

            File candidate = resolveBuiltFile(evaluated);
            AssemblyResolution resolution = new AssemblyResolution(candidate, unsupportedFrameworkOrNull(framework));
            // Prefer a framework that actually built on disk; remember the first evaluated one as the
            // fallback so a missing-build project still reports the correct unsupported framework.
            if (candidate.isFile()) {
                return resolution;
            }

            // Only the first evaluated framework is kept as the fallback, so the result of a
            // never-built project reports that framework's unsupported status.
            if (first == null) {
                first = resolution;
            }
        }

        return first;
    }

    /**
     * When the evaluated {@code TargetPath} does not exist, looks for a file with the same name in the
     * subdirectories of its parent directory and picks the newest one. Returns the evaluated path
     * unchanged when it already exists or when no match is found.
     */
    static File resolveBuiltFile(File evaluatedTargetPath) {
        // Fast path: when the evaluated path exists, no directory scan is done.
        if (evaluatedTargetPath.isFile()) {
            return evaluatedTargetPath;
        }

        File parent = evaluatedTargetPath.getParentFile();
        // listFiles returns null when the parent is missing or unreadable; the evaluated path is
        // then returned and isFile() later reports it as not built.
        File[] subdirectories = parent == null ? null : parent.listFiles(File::isDirectory);
        if (subdirectories == null) {
            return evaluatedTargetPath;
        }

        File newestMatch = null;
        for (File subdirectory : subdirectories) {
            File candidate = new File(subdirectory, evaluatedTargetPath.getName());
            // Only direct subdirectories are searched, one level deep; when two copies match, the
            // newer modification time wins.
            if (candidate.isFile()
                    && (newestMatch == null || candidate.lastModified() > newestMatch.lastModified())) {
                newestMatch = candidate;
            }
        }

        return newestMatch != null ? newestMatch : evaluatedTargetPath;
    }

    /**
     * Returns the framework string when it targets an Android/iOS platform (the host cannot load those
     * builds), else {@code null} for desktop targets and platform-less frameworks like {@code netstandard2.1}.
     */
    static String unsupportedFrameworkOrNull(String framework) {
        if (framework == null) {
            return null;
        }

        String platform = platformPart(framework);
        // Prefix match: "android34.0" and "ios17.0" count as unsupported, while "maccatalyst" and
        // "windows" do not.
        return platform.startsWith("android") || platform.startsWith("ios") ? framework : null;
    }

    /**
     * Orders the semicolon-separated {@code TargetFrameworks} so platform-less frameworks come first,
     * then frameworks for the current host platform, then all others. Ties preserve declared order
     * (the stream sort is stable). Pure; the host platform is injected.
     */
    static List<String> targetFrameworkCandidates(String targetFrameworks, String osName) {
        // Example: " net8.0; net8.0-android;;net8.0 " becomes [net8.0, net8.0-android]; blanks and
        // duplicates are dropped before ranking.
        var frameworks = Arrays.stream(targetFrameworks.split(";"))
                .map(String::trim)
                .filter(framework -> !framework.isEmpty())
                .distinct()
                .toList();
        var hostSuffixes = hostPlatformSuffixes(osName);
        return frameworks.stream()
                .sorted(Comparator.comparingInt(framework -> rank(framework, hostSuffixes)))
                .toList();
    }

    private static int rank(String framework, List<String> hostSuffixes) {
        String platform = platformPart(framework);
        if (platform.isEmpty()) {
            return 0; // platform-less (e.g. netstandard2.1)
        }

        // On macOS, "net8.0-maccatalyst" ranks 1, "net8.0-windows" 2; on Linux every
        // platform-specific framework ranks 2.
        return hostSuffixes.stream().anyMatch(platform::startsWith) ? 1 : 2;
    }

    /** A framework's target-platform component: {@code net9.0-android} → {@code android}. */
    private static String platformPart(String framework) {
        int dash = framework.indexOf('-');
        // Everything after the first dash is the platform, version included:
        // "net8.0-windows10.0.19041" gives "windows10.0.19041".
        return dash < 0 ? "" : framework.substring(dash + 1);
    }

    /** Platform-token prefixes of the current host, in priority order. */
    private static List<String> hostPlatformSuffixes(String osName) {
        String lower = osName.toLowerCase(Locale.ROOT);
        if (lower.startsWith("mac")) {
            return List.of("maccatalyst", "macos");
        }

        if (lower.startsWith("windows")) {
            return List.of("windows");
        }

        return List.of(); // Linux/other — no platform-specific preference
    }

    static File targetPathFromProcessOutput(String processOutput) {
        String path = lastNonBlankLine(processOutput);
        return path == null ? null : new File(path);
    }

    /** Returns the last non-blank line of the output, trimmed, or {@code null}. */
    static String lastNonBlankLine(String output) {
        if (output == null) {
            return null;
        }

        // \R splits on any line break, including \r\n, so Windows output yields no stray carriage
        // returns.
        String[] lines = output.split("\\R");
        for (int index = lines.length - 1; index >= 0; index--) {
            String line = lines[index].trim();
            if (!line.isEmpty()) {
                return line;
            }
        }
        return null;
    }

}
