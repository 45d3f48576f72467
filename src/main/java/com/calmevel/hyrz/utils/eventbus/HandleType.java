/*
 * Lists three constants, background, synchronous and main, that the event bus uses to choose how a
 * message is handled.
 */
package com.calmevel.hyrz.utils.eventbus;

/**
 * EventBus 对消息的处理方式
 */
public enum HandleType {
  background,
  synchronous,
  main;
}
