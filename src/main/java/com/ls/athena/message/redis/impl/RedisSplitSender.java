/*
 * Hands messages to an EventProcessor, splitting an object array into one message per element.
 * Every other kind of content is passed on whole. stop stops the base sender first, then the
 * processor.
 */
package com.ls.athena.message.redis.impl;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;

public class RedisSplitSender extends RedisBasicSender {
    private EventProcessor processor;

    public RedisSplitSender(EventProcessor processor) {
        this.processor = processor;
    }

    @Override
    protected final boolean doCanProcess(MessageContext context) throws Exception {
        Object obj = context.getContent();
        // A primitive byte[] is not an Object[], so byte payloads take the unsplit path below.
        if(obj instanceof Object[] && !(obj instanceof byte[])) {
            Object[] objs = (Object[])obj;

            for(int i=0; i<objs.length; i++) {
                // Elements are processed in array order, each in its own context copy, so the
                // incoming context still holds the array.
                MessageContext tmpContext = new MessageContext(context);
                tmpContext.setContent(objs[i]);
                processor.process(tmpContext);
            }
            // The array itself is not forwarded after its elements.
            return true;
        }
        processor.process(context);
        return true;
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        processor.stop();
    }
}
