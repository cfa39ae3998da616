/*
 * Static logging front end that writes to android.util.Log under one shared tag. Each message is
 * prefixed with the thread, file, line and method of the first stack frame outside Thread and
 * Logger. That frame is found through a single lazily created instance. configure can turn all
 * output off or change the tag at runtime.
 */
package com.quadario.common.utils;

import android.util.Log;

public class Logger {

    private static boolean enabled = true;
    private static String tag = "churck_Log";
    private static boolean filterLowPriority = true;
    private static Logger instance;
    private String prefix;

    public static void configure(boolean enable, String newTag) {
        enabled = enable;
        tag = newTag;
    }

    private Logger(String prefix) {
        this.prefix = prefix;
    }

    private String getCallerInfo() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();

        if (traces == null)
            return null;

        // Native frames, Thread's frames (including getStackTrace) and Logger's own frames are
        // passed over, and the first frame left is reported.
        for (StackTraceElement trace : traces) {
            if (trace.isNativeMethod())
                continue;
            if (trace.getClassName().equals(Thread.class.getName()))
                continue;
            if (trace.getClassName().equals(getClass().getName()))
                continue;

            // Gives text such as "@tool@[ main: MainActivity.java:42 onCreate ]".
            return prefix + "[ " + Thread.currentThread().getName() + ": "
                    + trace.getFileName() + ":" + trace.getLineNumber()
                    + " " + trace.getMethodName() + " ]";
        }

        return null;
    }

    public static void debug(Object o){
        println(Log.DEBUG, o);
    }

    public static void warn(Object o){
        println(Log.WARN, o);
    }

    public static void error(Object o){
        println(Log.ERROR, o);
    }

    private static void println(int priority, Object o){
        if(!enabled){
            return;
        }
        if(instance == null){
            instance = new Logger("@tool@");
        }
        String info = instance.getCallerInfo();
        if(info != null){
            // Concatenation turns any object into its string form, for example "@tool@[ main:
            // A.java:10 run ] - 42".
            o = info + " - " + o;
        }
        // Debug and lower priorities are only written while the flag is set
        if (filterLowPriority || priority > Log.DEBUG) {
            // Priorities outside VERBOSE to ERROR, such as ASSERT, match no case and are dropped.
            switch (priority) {
            case Log.VERBOSE:
                Log.v(tag, o.toString());
                break;

            case Log.DEBUG:
                Log.d(tag, o.toString());
                break;

            case Log.INFO:
                Log.i(tag, o.toString());
                break;

            case Log.WARN:
                Log.w(tag, o.toString());
                break;

            case Log.ERROR:
                Log.e(tag, o.toString());
                break;
            }
        }

    }

}
