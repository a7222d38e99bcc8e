/*
 * Front for one queue spread over several Redis servers, one RedisMessage per jndi. add and remove
 * keep messageMap and messageList in step under the proxy lock, send picks a RedisMessage through
 * alg and retries while they are disconnected, and subclasses receive every incoming value or
 * batch in onMessage.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.alg.BalanceAlg;
import com.ls.athena.message.redis.alg.RobinAlg;
import com.ls.athena.message.redis.utils.JndiHelper;
import com.ls.athena.message.redis.utils.MessageQueueLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class RedisMessageProxy {

	private BalanceAlg alg;

	private RedisFactory factory = null;
	private String queueName;
	private boolean isProcessReceiveData = true;
	private int maxSendWaitingTime = 30;
	private int readCount = 30;

	private ConcurrentMap<String, RedisMessage> messageMap = null;
	private ArrayList<RedisMessage> messageList = null;

	public RedisMessageProxy(RedisFactory factory, String queueName, boolean isProcessReceiveData) {
		this.factory = factory;
		this.queueName = queueName;
		this.isProcessReceiveData = isProcessReceiveData;

		this.messageMap = new ConcurrentHashMap<String, RedisMessage>();
		this.messageList = new ArrayList<RedisMessage>();

		this.alg = new RobinAlg();
	}

	/**
	 * 设置pipeline每批连续读取消息的条数
	 * 
	 * @param readCount
	 */
	public void setPipelineReadCount(int readCount) {
		this.readCount = readCount;
	}

	protected abstract void onMessage(Object dataObj);

	public String getQueueName() {
		return queueName;
	}

	/**
	 * Only RedisMessages added afterwards use the new name, since each copies it when created.
	 */
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	String getDestinationName() {
		return this.queueName;
	}

	public boolean isProcessReceiveData() {
		return isProcessReceiveData;
	}

	/**
	 * Shares the proxy lock with add, remove and stop, so messageList never changes during the
	 * pick; it returns null when the list is empty.
	 */
	private synchronized RedisMessage getMessageSender() {
		int size = messageList.size();
		if (size > 1) {
			int index = alg.getIndex(size);
			return messageList.get(index);
		} else if (size == 1) {
			return messageList.get(0);
		}
		return null;
	}

	/**
	 * Retries every 10 ms, re-picking a sender each time, until maxSendWaitingTime seconds pass:
	 * with 30, waitingTime exceeds 30000 after about 3001 failed attempts. An empty list skips the
	 * loop entirely; failure is only logged, not thrown.
	 */
	public final void send(Object obj) throws Exception {
		int waitingTime = 0;
		RedisMessage processor = this.getMessageSender();

		boolean sendSucess = false;

		while (processor != null) {
			if (processor.send(obj)) {
				sendSucess = true;
				break;
			}

			waitingTime += 10;
			if (waitingTime > (maxSendWaitingTime * 1000)) {
				break;
			}

			Thread.sleep(10);
			processor = this.getMessageSender();
		}

		if (!sendSucess) {
			MessageQueueLog.instance.log("send redis Message failure. queueName=" + queueName
					+ ", has " + messageList.size() + " send Processor.");
		}
	}

	public synchronized void remove(String jndi) {
		RedisMessage mess = messageMap.remove(jndi);
		if (mess != null) {
			mess.stop();
			messageList.remove(mess);
			mess = null;
		}
	}

	public synchronized void add(String jndi) {
		if (!messageMap.containsKey(jndi)) {
			RedisMessage mess = new RedisMessage(factory, jndi, this.queueName, this);
			// Set before start because start hands readCount to the reader thread; later calls to
			// setPipelineReadCount do not reach existing messages.
			mess.setPipelineReadCount(this.readCount);
			mess.start();
			messageMap.put(jndi, mess);
			messageList.add(mess);
		}
	}

	public synchronized void start() throws Exception {
		JndiHelper.getInstance().addRedisMessageProxy(this);
	}

	public synchronized void stop() throws Exception {
		JndiHelper.getInstance().removeRedisMessageProxy(this);

		for (Map.Entry<String, RedisMessage> entry : messageMap.entrySet()) {
			entry.getValue().stop();
		}
		messageMap.clear();

		messageList.clear();
	}

}
