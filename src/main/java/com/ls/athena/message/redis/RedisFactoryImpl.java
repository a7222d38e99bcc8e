/*
 * Registers factory instances by name, and each instance keeps one reference-counted JedisPool per
 * "host:port" address, so callers that share an address share one pool. Each getJedisClient call
 * needs a matching releaseJedisClient, or the pool is never closed.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.utils.MyJedisPool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPool;

/** redis工厂实现：每个地址(host:port)一个带引用计数的连接池，按工厂名称注册 */
public class RedisFactoryImpl {

	/**
	 * This map is concurrent because the static register and getInstance take no lock; registering
	 * a name again replaces the instance stored under it.
	 */
	private static final ConcurrentMap<String, RedisFactoryImpl> factories = new ConcurrentHashMap<String, RedisFactoryImpl>();

	private final Map<String, MyJedisPool> pools = new HashMap<String, MyJedisPool>();

	public static void register(String factoryName, RedisFactoryImpl impl) {
		factories.put(factoryName, impl);
	}

	public static RedisFactoryImpl getInstance(String factoryName) {
		return factories.get(factoryName);
	}

	public synchronized JedisPool getJedisClient(String jndi) {
		MyJedisPool pool = pools.get(jndi);
		if (pool == null) {
			// Only the first two colon-separated parts are used; a missing port throws before
			// anything is stored in pools.
			String[] hostip_port = jndi.split(":");
			pool = new MyJedisPool(new GenericObjectPoolConfig(), hostip_port[0], Integer.parseInt(hostip_port[1]));
			pools.put(jndi, pool);
		}
		pool.incRef();
		return pool;
	}

	/** The last release closes the pool; a later getJedisClient makes a new one. */
	public synchronized void releaseJedisClient(String jndi) {
		MyJedisPool pool = pools.get(jndi);
		if (pool != null) {
			pool.decRef();
			if (!pool.hasRef()) {
				pools.remove(jndi);
				pool.close();
			}
		}
	}
}
