/*
 * Resolves the named RedisFactoryImpl on every call and delegates getting and releasing a
 * JedisPool for a jndi to it, throwing a RuntimeException when no factory of that name is found.
 */
package com.ls.athena.message.redis;

import redis.clients.jedis.JedisPool;

/** 按工厂名称查找redis工厂实现，并通过它获取和释放jedis连接池 */
public class RedisFactory {

	private String factoryName = null;

	public RedisFactory(String factoryName) {
		this.factoryName = factoryName;
	}

	private RedisFactoryImpl getFactoryImpl() {
		RedisFactoryImpl impl = RedisFactoryImpl.getInstance(factoryName);
		if (impl == null)
			throw new RuntimeException("找不到redis工厂配置，工厂名称：" + factoryName);
		return impl;
	}

	public JedisPool getJedisClient(String jndi) {
		return getFactoryImpl().getJedisClient(jndi);
	}

	public void releaseJedisClient(String jndi) {
		getFactoryImpl().releaseJedisClient(jndi);
	}

}
