package com.ls.athena.core;

/** Stand-in for the message framework's processor: one step of a processing chain. */
public interface MessageProcessor {
    void process(MessageContext context) throws Exception;
}
