package com.calmevel.hyrz.utils.eventbus;

import java.lang.reflect.ParameterizedType;

/**
 * Receives the events of type T posted on the EventBus. T is read from the subclass's generic
 * superclass, so a subscription is written as an anonymous subclass with a concrete T. Unless
 * changed, the message is handled on the main thread and every registered subscription gets it.
 */
public abstract class Subscription<T extends IEvent> {

    final Class<?> eventType;
    protected HandleType handleType = HandleType.main;
    protected Mode mode = Mode.standard;

    public Subscription() {
        eventType = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public abstract void handleMessage(T message);
}
