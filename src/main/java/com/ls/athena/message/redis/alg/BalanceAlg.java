/*
 * Strategy for choosing a connection: getIndex(max) tells the caller which of max connections to
 * use.
 */
package com.ls.athena.message.redis.alg;

/** 负载均衡算法：从max个连接中选出一个的下标 */
public interface BalanceAlg {

    int getIndex(int max);
}
