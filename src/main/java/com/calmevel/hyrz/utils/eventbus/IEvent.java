package com.calmevel.hyrz.utils.eventbus;

/**
 * Event Bus 消息，基类
 */
public interface IEvent {

}
