// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers a published call to the topic's subscribers here, then to those of each child bus. */
public final class MessageBus {
    private final List<MessageBus> children = new CopyOnWriteArrayList<>();
    final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    record Subscription(Topic<?> topic, Object handler, MessageBusConnection connection) {
    }

    public MessageBus(MessageBus parent) {
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public MessageBusConnection connect(Disposable parentDisposable) {
        var connection = new MessageBusConnection(this);
        Disposer.register(parentDisposable, connection);
        return connection;
    }

    public <L> L syncPublisher(Topic<L> topic) {
        var listenerClass = topic.getListenerClass();
        return listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] {listenerClass},
            (proxy, method, arguments) -> {
                deliver(topic, method, arguments);
                return null;
            }));
    }

    private void deliver(Topic<?> topic, Method method, Object[] arguments) throws Throwable {
        for (var subscription : subscriptions) {
            if (subscription.topic() == topic) {
                try {
                    method.invoke(subscription.handler(), arguments);
                } catch (InvocationTargetException exception) {
                    // The handler's own exception is rethrown unwrapped here, which ends delivery
                    // to later subscribers and to every child bus. The platform's bus goes on to
                    // the remaining subscribers.
                    throw exception.getCause();
                }
            }
        }
        for (var child : children) {
            child.deliver(topic, method, arguments);
        }
    }
}
