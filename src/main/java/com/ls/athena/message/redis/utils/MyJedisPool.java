/*
 * A JedisPool that also carries a reference count. Code sharing one pool can record users with
 * incRef and decRef, and ask hasRef whether any remain.
 */
package com.ls.athena.message.redis.utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPool;

/**
 * 带引用计数的redis连接池
 */
public class MyJedisPool  extends JedisPool {
    private AtomicInteger refCount = null;

     public MyJedisPool(GenericObjectPoolConfig config, String ip, int port) {
       super(config, ip, port);
       refCount = new AtomicInteger(0);
    }

    public void incRef() {
         refCount.getAndIncrement();
    }

     public void decRef() {
         refCount.getAndDecrement();
     }

     /**
      * True only for a count above zero; a count driven negative by extra decRef calls also reads
      * as false.
      */
     public boolean hasRef() {
         if(refCount.get() > 0)
             return true;
         else
             return false;
     }
}
