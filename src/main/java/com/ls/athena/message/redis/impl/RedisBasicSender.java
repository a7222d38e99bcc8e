/*
 * Subclasses send inside doCanProcess, and process then calls doCanFinish, which always returns
 * true here, so nothing follows a send.
 */
package com.ls.athena.message.redis.impl;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.basic.UnsettledMessageProcessor;

/**
 * 发送处理器的基类：doCanProcess发送消息，发送后无需再处理。
 */
public abstract class RedisBasicSender extends UnsettledMessageProcessor {

    @Override
    protected boolean doCanFinish(MessageContext context) throws Exception {
        return true;
    }
}
