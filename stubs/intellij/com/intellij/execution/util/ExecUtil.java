// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class ExecUtil {
    private ExecUtil() {
    }

    /** Runs the process to its end, or kills it once the timeout passes. */
    public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine, int timeoutInMilliseconds)
        throws ExecutionException {
        var process = commandLine.createProcess();
        var stdout = CompletableFuture.supplyAsync(() -> readAll(process.getInputStream()));
        // Stderr is drained and discarded here, whereas the platform's ProcessOutput keeps it.
        CompletableFuture.runAsync(() -> readAll(process.getErrorStream()));
        try {
            if (!process.waitFor(timeoutInMilliseconds, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                // On timeout, this stub drops any output already printed, which the IntelliJ
                // Platform keeps.
                return new ProcessOutput("", -1, true);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new ExecutionException("Interrupted", exception);
        }
        return new ProcessOutput(stdout.join(), process.exitValue(), false);
    }

    private static String readAll(InputStream stream) {
        try (stream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
