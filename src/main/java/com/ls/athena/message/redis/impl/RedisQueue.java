/*
 * Receives messages for one named queue through RedisMessageProxy and hands each to an
 * EventProcessor inside a fresh MessageContext. Messages from MONITOR_MESSAGE_QUEUE get priority
 * 410, which the receiver uses to decode them as text. stop shuts the proxy first, then the
 * processor.
 */
package com.ls.athena.message.redis.impl;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;
import com.ls.athena.message.redis.RedisFactory;
import com.ls.athena.message.redis.RedisMessageProxy;

public class RedisQueue extends RedisMessageProxy {
    private EventProcessor processor;
    public RedisQueue(EventProcessor processor, RedisFactory factory, String queueName, boolean isProcessReceiveData) {
        super(factory, queueName, isProcessReceiveData);
        this.processor = processor;
    }

    @Override
    protected final void onMessage(Object message) {
        try {
            MessageContext tmpContext = new MessageContext();
            if("MONITOR_MESSAGE_QUEUE".equals(super.getQueueName())) {
                tmpContext.setPriority(410);// 监控队列的消息按文本处理
            }
            tmpContext.setContent(message);
            processor.process(tmpContext);
        }
        catch (Exception e) {
            // The exception is printed and not rethrown, so one failing message does not escape
            // onMessage.
            e.printStackTrace();
        }
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        processor.stop();
    }
}
