package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.utils.eventbus.IEvent;

/**
 * 更新私信权限
 */
public class UpdatePermissionEvent implements IEvent {
}
