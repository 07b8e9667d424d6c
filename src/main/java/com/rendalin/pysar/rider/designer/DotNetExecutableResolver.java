package com.rendalin.pysar.rider.designer;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/** Finds the {@code dotnet} executable the way the SDK's own tools do, from the given environment. */
final class DotNetExecutableResolver {

    /**
     * {@code DOTNET_HOST_PATH} when it names a file, else {@code dotnet} in {@code DOTNET_ROOT},
     * else the first on {@code PATH}, else plain {@code dotnet} for the system to resolve.
     */
    String resolve(Map<String, String> environment) {
        String hostPath = environment.get("DOTNET_HOST_PATH");
        if (hostPath != null && new File(hostPath).isFile()) {
            return hostPath;
        }

        // With no os.name the host is taken as non-Windows.
        String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                ? "dotnet.exe"
                : "dotnet";
        String root = environment.get("DOTNET_ROOT");
        if (root != null && new File(root, executable).isFile()) {
            return new File(root, executable).getPath();
        }

        String path = environment.get("PATH");
        // File.pathSeparator is ";" on Windows and ":" elsewhere.
        for (String directory : path == null ? new String[0] : path.split(File.pathSeparator)) {
            File candidate = new File(directory, executable);
            // An empty entry, as in "a::b", would resolve the bare name against the root
            // directory, so it is skipped.
            if (!directory.isEmpty() && candidate.isFile()) {
                return candidate.getPath();
            }
        }
        return "dotnet";
    }
}
