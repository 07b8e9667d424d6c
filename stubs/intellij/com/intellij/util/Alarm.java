// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

/** Runs each request once on the Swing thread after its delay; cancelled with its parent. */
public final class Alarm implements Disposable {
    public enum ThreadToUse {
        SWING_THREAD
    }

    private final List<Timer> timers = new ArrayList<>();

    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
        Disposer.register(parentDisposable, this);
    }

    public synchronized void addRequest(Runnable request, int delayMillis) {
        var timer = new Timer(delayMillis, null);
        timer.addActionListener(event -> {
            synchronized (this) {
                timers.remove(timer);
            }
            request.run();
        });
        timer.setRepeats(false);
        timers.add(timer);
        timer.start();
    }

    public synchronized void cancelAllRequests() {
        timers.forEach(Timer::stop);
        timers.clear();
    }

    @Override
    public void dispose() {
        cancelAllRequests();
    }
}
