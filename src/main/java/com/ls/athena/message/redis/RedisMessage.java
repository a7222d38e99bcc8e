/*
 * Owns one Redis connection for one queue on one server and the threads around it. start opens and
 * authenticates the connection, then runs either a reader or a writer, chosen by the proxy, plus a
 * check thread. All of them share active, jedis and sendList through package fields, and stop
 * clears active so their loops end once the current wait or blocking call returns.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.utils.BytesCoverUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

import redis.clients.jedis.Jedis;

/** 消息收发器，维护单个redis连接及其收发线程。 */
public class RedisMessage {

	private RedisFactory factory = null;
	private int readCount = 30;

	String jndi = null;
	String queueName = null;
	byte[] queueNameBytes = null;

	// 消息接收接口，交由框架调用者实现
	final RedisMessageProxy callback;

	boolean active = false;
	Jedis jedis = null;
	String ipAddr = null;
	int port = 0;

	ConcurrentLinkedQueue<byte[]> sendList = new ConcurrentLinkedQueue<byte[]>();
	String requirepass = null;

	public RedisMessage(RedisFactory factory, String jndi, String queueName, RedisMessageProxy callback) {
		this.factory = factory;
		this.queueName = queueName;
		this.jndi = jndi;
		this.callback = callback;
		this.queueNameBytes = BytesCoverUtil.getBytes(queueName);

		// jndi is host:port with an optional :password; fewer than two parts throws
		// ArrayIndexOutOfBoundsException and a non-numeric port NumberFormatException.
		String[] hostip_port = jndi.split(":");
		this.ipAddr = hostip_port[0];
		this.port = Integer.parseInt(hostip_port[1]);
		if (hostip_port.length > 2) {
			requirepass = hostip_port[2];
		}
	}

	public void setPipelineReadCount(int readCount) {
		this.readCount = readCount;
	}

	public final boolean send(Object obj) {
		boolean result = false;

		// Returns false while the connection is null so the proxy's send retries; otherwise the
		// bytes are queued for the writer thread.
		if (jedis != null) {
			byte[] bs = BytesCoverUtil.converToDataBySelf(obj);
			sendList.add(bs);

			try {
				// Wakes the writer only if it announced a wait; the flag is checked again under
				// dataLock because the writer sets it there before waiting.
				if (isWait) {
					synchronized (dataLock) {
						if (isWait) {
							isWait = false;
							dataLock.notify();
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			result = true;
		}

		return result;
	}

	// 循环读取消息的线程
	private Thread receiveThread = null;
	private Thread sendThread = null;
	// 定时检查redis连接对象是否存在的线程
	private Thread checkThread = null;

	boolean isWait = false;
	final Object dataLock = new Object();

	// 启动消息收发线程
	public void start() {
		if (!this.active) {
			synchronized (this) {
				if (!this.active) {
					this.active = true;
					if (this.jedis != null) {
						try {
							jedis.disconnect();
						} catch (Exception ignore) {
						}
						this.jedis = null;
					}
					this.jedis = new Jedis(this.ipAddr, this.port);

					if (requirepass != null) {
						this.jedis.auth(requirepass);
					}

					jedis.clientSetname(this.queueName);

					// Each message either receives or sends, never both.
					if (this.callback.isProcessReceiveData()) {
						receiveThread = new ReadRedisListThread(this, readCount);
						receiveThread.start();
					} else {
						sendThread = new WriteRedisListThread(this);
						sendThread.start();
					}

					checkThread = new CheckRedisThread(this);
					checkThread.start();

				}
			}
		}
	}

	public void stop() {
		if (this.active) {
			synchronized (this) {
				if (this.active) {
					this.active = false;
					if (this.jedis != null) {
						try {
							jedis.disconnect();
						} catch (Exception ignore) {
						}
						this.jedis = null;
					}

					receiveThread = null;
					sendThread = null;
					checkThread = null;
				}
			}
		}
	}

}
