// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.execution;

public class ExecutionException extends Exception {
    /**
     * The platform class also has message-only and cause-only constructors; this stub has neither.
     */
    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
