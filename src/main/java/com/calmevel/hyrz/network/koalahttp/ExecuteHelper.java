package com.calmevel.hyrz.network.koalahttp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests and other blocking work off the main thread. Task ids may repeat: every task runs,
 * none is dropped or merged.
 */
public class ExecuteHelper {

    private static final ExecuteHelper logicHelper = new ExecuteHelper();

    /**
     * A cached pool, so a task that waits on nested work never starves it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Ids of the tasks on their way, one entry per task, since ids repeat.
     */
    private final List<String> running = Collections.synchronizedList(new ArrayList<String>());

    public static ExecuteHelper getLogicHelper() {
        return logicHelper;
    }

    public void execute(LogicTask task) {
        running.add(task.taskMsgId);
        executor.execute(task);
    }

    /**
     * Called by LogicTask when its work is done.
     */
    public void finish(String taskMsgId) {
        running.remove(taskMsgId);
    }

    public void executeOnBackground(Runnable runnable) {
        executor.execute(runnable);
    }
}
