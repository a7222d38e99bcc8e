/*
 * Hands out indexes in round-robin order from one atomic counter, which goes back to zero after
 * passing MAX_VALUE.
 */
package com.ls.athena.message.redis.alg;

import java.util.concurrent.atomic.AtomicInteger;

public class RobinAlg  implements BalanceAlg {

    private static final int MAX_VALUE = 100000000;

    private AtomicInteger robbin = new AtomicInteger(0);

    @Override
    public int getIndex(int max) {
        int value = robbin.getAndIncrement();
        if (value > MAX_VALUE) {
            robbin.set(0);
        }

        // With max 3, counter values 0, 1, 2, 3 give indexes 0, 1, 2, 0.
        return value % max;
    }
}
