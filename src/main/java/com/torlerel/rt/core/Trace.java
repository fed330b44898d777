/*
 * Prints log lines to standard output as level letter, slash, tag, colon and message, followed by
 * the stack trace when one is given. Lines below the current level, INFO by default, are dropped,
 * so v and d print nothing until setLevel lowers the level.
 */
package com.torlerel.rt.core;

import java.io.PrintStream;

/**
 * Static logger of the runtime. Messages at or above the configured level go to the console,
 * tagged with their level and source.
 */
public class Trace {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /**
     * Volatile, so a level set on one thread is seen by logging calls on other threads.
     */
    private static volatile int sLevel = INFO;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void v(String tag, String msg) {
        log(VERBOSE, "V", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(DEBUG, "D", tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        log(DEBUG, "D", tag, msg, t);
    }

    public static void i(String tag, String msg) {
        log(INFO, "I", tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable t) {
        log(INFO, "I", tag, msg, t);
    }

    public static void w(String tag, String msg) {
        log(WARN, "W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        log(WARN, "W", tag, msg, t);
    }

    public static void e(String tag, String msg) {
        log(ERROR, "E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(ERROR, "E", tag, msg, t);
    }

    private static void log(int level, String levelName, String tag, String msg, Throwable t) {
        // Example: after setLevel(WARN), i (level 4) is dropped and w (level 5) prints as "W/tag:
        // msg".
        if (level < sLevel) {
            return;
        }
        PrintStream out = System.out;
        out.println(levelName + "/" + tag + ": " + msg);
        if (t != null) {
            t.printStackTrace(out);
        }
    }
}
