/*
 * Measures elapsed wall-clock milliseconds per thread: start stores the current time keyed by the
 * calling thread, and end returns the span and removes the entry, so each start pairs with one end
 * on the same thread.
 */
package com.alrilio.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecondTimer {

    private static final Map<Thread, Long> timers = new ConcurrentHashMap<Thread, Long>();

    public static long end() {
        Thread thread = Thread.currentThread();
        Long startTime = timers.get(thread);
        // Also thrown on a second end after a single start, since the first end removed the entry,
        // or when end runs on a thread other than the one that called start.
        if (startTime == null) {
            throw new RuntimeException(
                    "you should invoke start() method first");
        }
        final long span = System.currentTimeMillis() - startTime;
        timers.remove(thread);
        return span;
    }

    /**
     * The format receives a long, so it needs a conversion such as %d.
     */
    public static void end(String format) {
        System.out.printf(format, end());
    }

    /**
     * Clears every thread's pending start, so any thread's next end throws until it calls start
     * again.
     */
    public static void reset() {
        timers.clear();
    }

    public static void start() {
        timers.put(Thread.currentThread(), System.currentTimeMillis());
    }

}
