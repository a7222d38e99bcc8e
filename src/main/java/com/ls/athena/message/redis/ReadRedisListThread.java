/*
 * Consumes one Redis list for a RedisMessage: a blocking pop waits for the first element, then
 * pipelined pops drain the list in batches, and every value or batch goes to the proxy's
 * onMessage. On any error it drops the shared connection to null and waits, leaving reconnection
 * to the check thread.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.utils.MessageQueueLog;
import com.ls.pf.base.utils.tools.component.pool.DebugWatch;

import java.util.List;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class ReadRedisListThread extends Thread {
	private final long WAIT_TIME = 5000;
	private int readCount = 30;

	private RedisMessage redisMessage = null;

	ReadRedisListThread(RedisMessage redisMessageObj) {
		this(redisMessageObj, 30);
	}

	ReadRedisListThread(RedisMessage messageObj, int pageSize) {
		redisMessage = messageObj;
		setName(redisMessage.queueName + ".recv");
		this.readCount = pageSize;
	}

	public void setPipelineReadCount(int readCount) {
		this.readCount = readCount;
	}

	private final Object lock = new Object();

	private static DebugWatch watch = new DebugWatch("redis brpop和pipeline消息数：", 5000);

	@Override
	public void run() {
		// 对取出的串串行处理
		while (redisMessage.active) {
			if (redisMessage.jedis != null) {
				try {
					// Blocks up to 300 seconds; a non-null reply holds the key and the popped
					// value, so anything but two elements is treated as a timeout.
					List<byte[]> results = redisMessage.jedis.brpop(300, redisMessage.queueNameBytes);
					if (results == null || results.size() != 2) {
						continue;
					}
					byte[] res = results.get(1);
					if (res == null || res.length <= 0)
						continue;

					watch.add(1);
					redisMessage.callback.onMessage(results.get(1));

					Response<byte[]> lastResponse = null;
					do {
						// redis取数据，使用pipeline来一批一批取数据
						Pipeline pipeline = redisMessage.jedis.pipelined();
						// readCount must be at least 1, or lastResponse stays null. Example with
						// 30 and 45 waiting: the first batch returns 30 values and loops again,
						// the second returns 15 values and 15 nulls and stops.
						for (int i = 0; i < readCount; i++) {
							lastResponse = pipeline.rpop(redisMessage.queueNameBytes);
						}
						List<Object> list = pipeline.syncAndReturnAll();
						watch.add(list.size());
						// The whole reply list, nulls included, is passed to onMessage as one
						// object.
						redisMessage.callback.onMessage(list);
					} while (lastResponse.get() != null);

				} catch (Exception e) {
					MessageQueueLog.instance.log("receive message exception, jndi=" + redisMessage.jndi
							+ ", queueName=" + redisMessage.queueName + ". redis can't connected.");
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
				continue;
			}

			MessageQueueLog.instance.log("current receive RedisMessage is not connected, waiting connect. jndi="
					+ redisMessage.jndi + ", queueName=" + redisMessage.queueName);
			try {
				synchronized (lock) {
					lock.wait(WAIT_TIME);
				}
			} catch (InterruptedException ex) {
			}
		}
	}

}
