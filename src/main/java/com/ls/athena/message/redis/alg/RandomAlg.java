/*
 * Picks a pseudo-random index from 0 to max-1.
 */
package com.ls.athena.message.redis.alg;

import java.util.Random;

public class RandomAlg implements BalanceAlg {

    private Random random = new Random();

    @Override
    public int getIndex(int max) {
        int index = random.nextInt() % max;
        // Java's % keeps the sign, so -7 % 3 is -1, shifted to 2.
        if(index < 0)
            index += max;
        return index;
    }

}
