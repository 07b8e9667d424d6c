// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.execution.process;

/**
 * Unlike the platform class, this stub keeps no stderr.
 */
public final class ProcessOutput {
    private final String stdout;
    private final int exitCode;
    private final boolean timeout;

    public ProcessOutput(String stdout, int exitCode, boolean timeout) {
        this.stdout = stdout;
        this.exitCode = exitCode;
        this.timeout = timeout;
    }

    public String getStdout() {
        return stdout;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
