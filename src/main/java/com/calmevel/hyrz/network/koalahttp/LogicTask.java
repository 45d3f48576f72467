/*
 * A Runnable that wraps subclass work: run calls execute, then marks taskMsgId finished through
 * the logic helper, and an exception thrown from execute skips that finish call.
 */
package com.calmevel.hyrz.network.koalahttp;

public abstract class LogicTask implements Runnable {

    public String taskMsgId;

    public LogicTask(String taskMsgId) {
        this.taskMsgId = taskMsgId;
    }

    protected abstract void execute();

    @Override
    public void run() {
        execute();
        ExecuteHelper.getLogicHelper().finish(taskMsgId);
    }
}
