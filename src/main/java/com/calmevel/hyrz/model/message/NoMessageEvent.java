package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.utils.eventbus.IEvent;

/**
 * description: 会话数据为空
 */
public class NoMessageEvent implements IEvent{

}
