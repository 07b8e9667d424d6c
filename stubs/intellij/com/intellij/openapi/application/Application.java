// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class Application {
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        var thread = new Thread(runnable, "ApplicationImpl pooled thread");
        thread.setDaemon(true);
        return thread;
    });
    private final MessageBus messageBus = new MessageBus(null);

    Application() {
    }

    public Future<?> executeOnPooledThread(Runnable action) {
        return pool.submit(action);
    }

    /** The stand-in has no write actions, so reading needs no lock. */
    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    /**
     * Fixed false here; the platform answers true under unit tests.
     */
    public boolean isUnitTestMode() {
        return false;
    }

    public MessageBus getMessageBus() {
        return messageBus;
    }
}
