package com.ls.pf.base.utils.log;

/** Stand-in for the platform's logger. */
public interface ILogger {
    void info(String msg);
}
