/*
 * A singleton timing helper. Each Performance records elapsedRealtime when it is created and fixes
 * its duration on the first stop, while AVG folds durations into a running mean that it logs.
 * release clears the timer map and nulls the singleton, so the next getInstance builds a fresh
 * one.
 */
package com.calmevel.hyrz.network.koalahttp;

import android.os.SystemClock;

import com.calmevel.hyrz.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestPerformance {
    private static TestPerformance instance;

    private TestPerformance() {
    }

    public static TestPerformance getInstance() {
        if (instance == null) {
            synchronized (TestPerformance.class) {
                if (instance == null) {
                    instance = new TestPerformance();
                }
            }
        }
        return instance;
    }


    public void release() {
        this.performances.clear();
        instance = null;
    }

    private static class Performance {
        private long start = 0L;
        private long end = 0L;
        private long elapsed = 0L;

        private Performance() {
            this.start = SystemClock.elapsedRealtime();
        }

        /**
         * end and elapsed use 0 to mean "not set yet", so repeated calls return the first result.
         * For example, start 1000 and end 1250 give 250 on every call.
         */
        long stop() {
            if (this.end == 0L) {
                this.end = SystemClock.elapsedRealtime();
            }

            if (this.elapsed == 0L) {
                this.elapsed = (this.end - this.start);
            }

            return this.elapsed;
        }
    }

    private Map<Object, Performance> performances = new ConcurrentHashMap();

    public TestPerformance START(Object id) {
        return instance;
    }

    public void END(Object id) {
    }

    private long elapsedTotal = 0, runCount = 0;

    private void AVG(Performance p) {
        this.elapsedTotal += p.elapsed;
        this.runCount += 1;
        // The mean uses integer division: totals of 250 and 300 over 2 runs log 275, and 251 over
        // 2 runs logs 125.
        Logger.d(TestPerformance.class.getSimpleName(), "AVG =======> elapsed time: " + this.elapsedTotal / this.runCount);
    }


    /**
     * DEMO
     * 分配 size * 2 块 512KB 内存的例子
     */
    public List<byte[]> malloc(int size) {
        List<byte[]> heap = new ArrayList<>();
        // Size 4 yields 8 arrays of 524,288 bytes each, 4 MB in total; a size of 0 or less yields
        // an empty list.
        for (int i = 0; i < size * 2; i++) {
            byte[] bytes = new byte[512 * 1024];
            heap.add(bytes);
        }
        return heap;
    }
}
