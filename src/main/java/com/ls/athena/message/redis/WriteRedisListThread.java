/*
 * Producer side of a RedisMessage: drains sendList into a pipeline of LPUSH commands on the left
 * end, which readers pop from the right, syncing once the queue is empty. When idle it pings so a
 * dead connection surfaces as an exception, which drops the shared connection to null for the
 * check thread to replace.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.utils.MessageQueueLog;
import com.ls.pf.base.utils.tools.component.pool.DebugWatch;

import redis.clients.jedis.Pipeline;

public class WriteRedisListThread extends Thread {
	private long WAIT_TIME = 5 * 1000;
	private RedisMessage redisMessage = null;

	WriteRedisListThread(RedisMessage messageObj) {
		redisMessage = messageObj;
		setName(redisMessage.queueName + ".send");
	}

	private final Object lock = new Object();

	private static final DebugWatch sendTime = new DebugWatch("写入REDIS对象耗时：", 5000);
	private static final DebugWatch sendCount = new DebugWatch("写入REDIS对象数量：", 5000);

	@Override
	public void run() {

		while (redisMessage.active) {
			if (redisMessage.jedis != null) {
				boolean hasData = false;
				try {
					// redis连接正常
					Pipeline pipeline = redisMessage.jedis.pipelined();
					while (true) {
						byte[] data = redisMessage.sendList.poll();
						if (data == null) {
							if (hasData) {
								pipeline.sync();
							} else {
								redisMessage.jedis.ping();
							}

							// Sets isWait under dataLock and rechecks the queue before waiting up
							// to one second, so a send arriving between the empty poll and the
							// wait is either seen here or notifies.
							try {
								synchronized (redisMessage.dataLock) {
									redisMessage.isWait = true;
									if (redisMessage.sendList.size() == 0) {
										redisMessage.dataLock.wait(1000);
									} else {
										redisMessage.isWait = false;
									}
								}
							} catch (Exception e) {
							}
							break;
						}

						hasData = true;
						long start = System.currentTimeMillis();
						pipeline.lpush(redisMessage.queueNameBytes, data);
						// Times only the lpush call on the pipeline; replies are read at sync.
						long interval = System.currentTimeMillis() - start;

						sendTime.add((int)interval);
						sendCount.add(1);
					}
				} catch (Exception e) {
					MessageQueueLog.instance.log("send message error, jndi="
							+ redisMessage.jndi + ", queueName="
							+ redisMessage.queueName + ". redis disconnected.");
					try {
						redisMessage.jedis.disconnect();
					} catch (Exception ignore) {
					}
					redisMessage.jedis = null;
					e.printStackTrace();

					try {
						synchronized (lock) {
							lock.wait(WAIT_TIME);
						}
					} catch (InterruptedException ex) {
					}
				}
			} else {
				MessageQueueLog.instance.log("current send RedisMessage is not connected, waiting connect. jndi="
								+ redisMessage.jndi
								+ ", queueName="
								+ redisMessage.queueName);
				try {
					synchronized (lock) {
						lock.wait(WAIT_TIME);
					}
				} catch (InterruptedException ex) {
				}
			}

		}

	}

}
