package com.ls.athena.core;

/** Stand-in for the message framework's processor that is started and stopped with the chain. */
public interface EventProcessor extends MessageProcessor {
    void start() throws Exception;

    void stop() throws Exception;
}
