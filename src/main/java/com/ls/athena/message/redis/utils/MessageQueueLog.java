/*
 * Eagerly created shared instance that writes each message at info level through a logger obtained
 * for this class.
 */
package com.ls.athena.message.redis.utils;

import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

public class MessageQueueLog {
    public static MessageQueueLog instance = new MessageQueueLog();
    private ILogger logger = null;

    private MessageQueueLog() {
        logger = LoggerHelper.getLogger(MessageQueueLog.class);
    }

    public void log(String msg) {
        logger.info(msg);
    }
}
