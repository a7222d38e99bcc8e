package com.ls.athena.core.basic;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;

/**
 * Stand-in for the message framework's two-step processor: a context it can process is then
 * finished.
 */
public abstract class UnsettledMessageProcessor implements EventProcessor {

    protected abstract boolean doCanProcess(MessageContext context) throws Exception;

    protected abstract boolean doCanFinish(MessageContext context) throws Exception;

    public void process(MessageContext context) throws Exception {
        if (doCanProcess(context))
            doCanFinish(context);
    }

    public void start() throws Exception {
    }

    public void stop() throws Exception {
    }
}
