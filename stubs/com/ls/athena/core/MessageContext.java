package com.ls.athena.core;

/** Stand-in for the message framework's context: the content of one message and its priority. */
public class MessageContext {
    private Object content;
    private int priority;

    public MessageContext() {
    }

    public MessageContext(MessageContext context) {
        this.content = context.content;
        this.priority = context.priority;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
