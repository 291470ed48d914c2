/*
 * The networking code's log, kept free of android.* so that LanNet and NetUtil stay plain Java.
 * MainActivity installs a Sink that forwards to android.util.Log under its tag; with no sink set,
 * lines go to System.err. The priorities carry android.util.Log's numbers, since the sink passes
 * them straight to Log.println.
 */
package com.dalrolix.tycoon.net;

public final class NetLog {

    /** Receives every line; t is null when there is no throwable. */
    public interface Sink {
        void log(int priority, String message, Throwable t);
    }

    // The values of android.util.Log.INFO, WARN and ERROR.
    static final int INFO = 4;
    static final int WARN = 5;
    static final int ERROR = 6;

    /** Volatile: set once from MainActivity's static block, read from any thread. */
    private static volatile Sink sink;

    private NetLog() {}

    public static void setSink(Sink s) { sink = s; }

    public static void i(String message) { log(INFO, message, null); }

    public static void w(String message) { log(WARN, message, null); }

    public static void w(String message, Throwable t) { log(WARN, message, t); }

    public static void e(String message, Throwable t) { log(ERROR, message, t); }

    private static void log(int priority, String message, Throwable t) {
        Sink s = sink;
        if (s != null) {
            s.log(priority, message, t);
            return;
        }
        System.err.println(message);
        if (t != null) t.printStackTrace();
    }
}
