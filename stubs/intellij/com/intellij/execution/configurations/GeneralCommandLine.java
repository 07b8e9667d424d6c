// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
    private final List<String> command = new ArrayList<>();
    private final Map<String, String> environment = new HashMap<>();
    private boolean redirectErrorStream;

    public GeneralCommandLine(String exePath) {
        command.add(exePath);
    }

    public GeneralCommandLine withParameters(List<String> parameters) {
        command.addAll(parameters);
        return this;
    }

    public GeneralCommandLine withEnvironment(Map<String, String> environment) {
        // A null map throws NullPointerException in this stub, unlike the IntelliJ Platform, which
        // ignores it.
        this.environment.putAll(environment);
        return this;
    }

    public GeneralCommandLine withRedirectErrorStream(boolean redirectErrorStream) {
        this.redirectErrorStream = redirectErrorStream;
        return this;
    }

    public Process createProcess() throws ExecutionException {
        var builder = new ProcessBuilder(command).redirectErrorStream(redirectErrorStream);
        builder.environment().putAll(environment);
        try {
            return builder.start();
        } catch (IOException exception) {
            throw new ExecutionException("Cannot run program \"" + command.get(0) + "\": " + exception.getMessage(), exception);
        }
    }
}
