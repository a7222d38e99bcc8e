package com.ls.pf.base.utils.tools.component.pool;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the platform's debug counter: counts and prints the total at most once an interval. */
public class DebugWatch {
    private final String name;
    private final long intervalMs;
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong lastPrint = new AtomicLong(System.currentTimeMillis());

    public DebugWatch(String name, long intervalMs) {
        this.name = name;
        this.intervalMs = intervalMs;
    }

    public void add(int n) {
        long total = count.addAndGet(n);
        long now = System.currentTimeMillis();
        long last = lastPrint.get();
        if (now - last >= intervalMs && lastPrint.compareAndSet(last, now))
            System.out.println(name + total);
    }
}
