// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

/** Its subscriptions end when it is disposed. */
public final class MessageBusConnection implements Disposable {
    private final MessageBus bus;

    MessageBusConnection(MessageBus bus) {
        this.bus = bus;
    }

    public <L> void subscribe(Topic<L> topic, L handler) {
        bus.subscriptions.add(new MessageBus.Subscription(topic, handler, this));
    }

    @Override
    public void dispose() {
        bus.subscriptions.removeIf(subscription -> subscription.connection() == this);
    }
}
