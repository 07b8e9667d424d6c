package com.rendalin.pysar.rider.designer;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.util.EnvironmentUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One persistent preview host ({@code dotnet pysar-preview serve}) per editor. Renders are sent
 * one at a time, each answered by exactly one line; a cancel for the render in flight may be sent
 * from another thread meanwhile.
 */
final class PreviewHostRunner {

    private static final DotNetExecutableResolver DOTNET_EXECUTABLE_RESOLVER = new DotNetExecutableResolver();

    /**
     * Ids start at 1 and are unique per runner, so each render and cancel line names one request.
     */
    private final AtomicLong nextRequestId = new AtomicLong();
    /** Guards the writer, shared by render (on the pooled thread) and cancel (on the EDT). */
    private final Object writeLock = new Object();
    private volatile Process process;
    private Writer requests;
    private BufferedReader answers;
    /**
     * Read by cancel() outside the runner's lock; null while nothing is in flight.
     */
    private volatile String inflightId;

    /** Renders {@code page} (1-based) of the markup; failures come back as a result with one error. */
    synchronized PreviewResult render(
            File assembly,
            File xamlFile,
            File outputDirectory,
            double scale,
            int page,
            String xamlText,
            Map<String, String> overlays) {
        // render is synchronized, so only one request ever awaits its answer and each readLine
        // belongs to the line just written.
        try {
            startIfNotRunning();
        } catch (ExecutionException | IOException exception) {
            // Drops a half-started process, so the next render starts a fresh host.
            close();
            return PreviewResult.failed("The preview host could not be started: " + exception.getMessage());
        }

        String id = Long.toString(nextRequestId.incrementAndGet());
        inflightId = id;
        try {
            write(PreviewServeClient.renderLine(id, assembly.getAbsolutePath(), xamlFile.getAbsolutePath(),
                    outputDirectory.getAbsolutePath(), scale, page, xamlText, overlays));
            String answer = answers.readLine();
            // End of stream means the host exited, for example after close() destroyed it.
            if (answer == null) {
                close();
                return PreviewResult.failed("The preview host exited before it answered.");
            }
            return PreviewServeClient.parseEnvelope(answer);
        } catch (IOException exception) {
            close();
            return PreviewResult.failed("The preview host stopped: " + exception.getMessage());
        } finally {
            // Cleared however the render ends, so a later cancel() sends nothing for an answered
            // id.
            inflightId = null;
        }
    }

    /** Asks the host to drop the render in flight, if any; the host ignores ids it is not rendering. */
    void cancel() {
        // Not synchronized on the runner: render holds that lock while it waits, so cancel() would
        // block until the answer arrived.
        String id = inflightId;
        if (id == null) {
            return;
        }

        try {
            write(PreviewServeClient.cancelLine(id));
        } catch (IOException ignored) {
            // The host is gone; the render in flight reports that itself.
        }
    }

    /** Ends the host; a render waiting on it then reports that the host exited. */
    void close() {
        var running = process;
        process = null;
        // destroy() ends the host's streams, so a render blocked in readLine gets null or an
        // IOException.
        if (running != null) {
            running.destroy();
        }
    }

    private void startIfNotRunning() throws ExecutionException, IOException {
        if (process != null && process.isAlive()) {
            return;
        }

        // Forward the full environment, as for MSBuild, so the host resolves the same SDK.
        var environment = EnvironmentUtil.getEnvironmentMap();
        var started = new GeneralCommandLine(DOTNET_EXECUTABLE_RESOLVER.resolve(environment))
                .withParameters(List.of("pysar-preview", "serve"))
                .withEnvironment(environment)
                .createProcess();
        // Under writeLock, so a concurrent cancel() writes to either the old writer or the new
        // one, not during the swap.
        synchronized (writeLock) {
            requests = new OutputStreamWriter(started.getOutputStream(), StandardCharsets.UTF_8);
        }
        answers = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8));
        // Set before the ready wait, so close() can destroy a host that hangs while starting.
        process = started;
        // Anything the host prints before it is ready (such as runtime banners) is skipped.
        String line;
        do {
            line = answers.readLine();
            if (line == null) {
                throw new IOException("the host exited before it was ready");
            }
        } while (!PreviewServeClient.READY_LINE.equals(line.trim()));
    }

    private void write(String line) throws IOException {
        synchronized (writeLock) {
            requests.write(line);
            // One request per line; the flush sends it at once, since the host is waiting for it.
            requests.write('\n');
            requests.flush();
        }
    }
}
