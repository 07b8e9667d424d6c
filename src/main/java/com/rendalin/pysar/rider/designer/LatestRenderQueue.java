package com.rendalin.pysar.rider.designer;

import java.util.function.Consumer;

/**
 * Keeps at most one render running and one waiting: a request made while a render runs replaces
 * any older waiting request, so only the newest state is rendered next. Guarded by the queue's own
 * lock, as the EDT requests while a pooled thread drains.
 */
final class LatestRenderQueue {

    record RenderKey(int page, double scale, long generation) {
    }

    private boolean running;
    private RenderKey pending;
    private boolean cancelInflight;

    /**
     * Returns the key for the caller to start when the queue is idle; otherwise keeps it as the
     * pending key, marks the render in flight for cancellation, and returns null.
     */
    synchronized RenderKey request(RenderKey key) {
        // The caller that receives the key must pass it to drainRenderQueue, or running stays set
        // and every later request only waits.
        if (!running) {
            running = true;
            return key;
        }

        // With A running, requesting B then C leaves only C pending; B is never rendered.
        pending = key;
        cancelInflight = true;
        return null;
    }

    /** Whether the render in flight should be cancelled; clears the mark. */
    synchronized boolean takeCancelInflight() {
        boolean cancel = cancelInflight;
        cancelInflight = false;
        return cancel;
    }

    /** The pending key, now in flight; with none the queue becomes idle and null is returned. */
    private synchronized RenderKey takeNext() {
        var next = pending;
        pending = null;
        // The mark was meant for the render that has just ended, not for the one starting now.
        cancelInflight = false;
        if (next == null) {
            // Cleared in the same locked step that finds nothing pending, so a request arriving
            // afterwards starts a new drain instead of waiting forever.
            running = false;
        }
        return next;
    }

    /** Renders {@code first}, then each pending key, until none is left; a failing render does not stop the drain. */
    static void drainRenderQueue(
            LatestRenderQueue queue,
            RenderKey first,
            Consumer<RenderKey> render,
            Consumer<Exception> onError) {
        for (var key = first; key != null; key = queue.takeNext()) {
            try {
                render.accept(key);
            } catch (Exception exception) {
                onError.accept(exception);
            }
        }
    }
}
