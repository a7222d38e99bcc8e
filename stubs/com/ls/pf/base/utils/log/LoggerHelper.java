package com.ls.pf.base.utils.log;

import java.util.logging.Logger;

/** Stand-in for the platform's logger factory: hands on to java.util.logging, one logger a class. */
public class LoggerHelper {
    public static ILogger getLogger(Class<?> cls) {
        final Logger logger = Logger.getLogger(cls.getName());
        return new ILogger() {
            public void info(String msg) {
                logger.info(msg);
            }
        };
    }
}
