// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.util;

import java.util.Map;

public final class EnvironmentUtil {
    private EnvironmentUtil() {
    }

    public static Map<String, String> getEnvironmentMap() {
        // Plain process environment; the platform may load the login shell's.
        return System.getenv();
    }
}
