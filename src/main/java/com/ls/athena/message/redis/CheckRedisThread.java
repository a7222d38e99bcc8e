/*
 * Keeps a RedisMessage reconnectable: while the message is active it sleeps in 30-second steps as
 * long as a connection exists, and once a reader or writer thread has dropped the connection to
 * null it builds a fresh Jedis for the same host, port and password.
 */
package com.ls.athena.message.redis;

import redis.clients.jedis.Jedis;

/** 定时检查redis连接对象是否存在，不存在时重新创建连接对象 */
public class CheckRedisThread extends Thread {

	private long WAIT_TIME = 30 * 1000; // 每30秒检查一次
	private RedisMessage redisMessage = null;

	CheckRedisThread(RedisMessage messageObj) {
		redisMessage = messageObj;
		setName(redisMessage.queueName + ".check");
	}

	private final Object lock = new Object();

	@Override
	public void run() {
		while (redisMessage.active) {
			if (redisMessage.jedis != null)
				try {
					synchronized (lock) {
						lock.wait(WAIT_TIME);
					}
				} catch (InterruptedException ex) {
				}
			else {
				// The password is sent when the new connection is first used, as start() does.
				Jedis jedis = new Jedis(redisMessage.ipAddr, redisMessage.port);
				if (redisMessage.requirepass != null)
					jedis.getClient().setPassword(redisMessage.requirepass);
				redisMessage.jedis = jedis;
			}
		}

	}

}
