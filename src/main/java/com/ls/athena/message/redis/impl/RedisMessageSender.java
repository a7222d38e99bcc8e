/*
 * Forwards each message's content to a RedisMessageProxy, and ties this sender's start and stop
 * directly to that proxy's.
 */
package com.ls.athena.message.redis.impl;

import com.ls.athena.core.MessageContext;
import com.ls.athena.message.redis.RedisMessageProxy;

/**
 * 发送消息
 */
public class RedisMessageSender  extends RedisBasicSender {
    private RedisMessageProxy message;
    public RedisMessageSender(RedisMessageProxy message) {
        this.message = message;
    }

    @Override
    protected final boolean doCanProcess(MessageContext context) throws Exception {
        message.send(context.getContent());
        // Reached only after send returns; if send throws, the exception propagates instead of a
        // result.
        return true;
    }

    @Override
    public void start() throws Exception {
        message.start();
    }

    @Override
    public void stop() throws Exception {
        message.stop();
    }
}
