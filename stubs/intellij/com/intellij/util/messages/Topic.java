// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.util.messages;

public final class Topic<L> {
    private final Class<L> listenerClass;

    private Topic(Class<L> listenerClass) {
        this.listenerClass = listenerClass;
    }

    public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
        return new Topic<>(listenerClass);
    }

    public Class<L> getListenerClass() {
        return listenerClass;
    }
}
