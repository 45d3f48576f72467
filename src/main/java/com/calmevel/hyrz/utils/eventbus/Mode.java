/*
 * Declares two constants, singleTask and standard, with no fields or behaviour of their own.
 */
package com.calmevel.hyrz.utils.eventbus;

public enum Mode {
  singleTask,
  standard;
}
