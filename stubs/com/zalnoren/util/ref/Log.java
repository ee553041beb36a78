/*
 * Stand-in for the maker's util library (not served by any registry): a log that prints to
 * System.out, with call timings.
 */
package com.zalnoren.util.ref;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * Prints to System.out. The level is the system property com.zalnoren.util.ref.Log.level, read on
 * each call: 1 error, 2 warning (the default), 3 info, 4 debug.
 */
public class Log {
    private static final String LEVEL_PROPERTY = "com.zalnoren.util.ref.Log.level";

    private final String name;
    /** name of a timed method to long[] { calls, total nanoseconds } */
    private final Hashtable measurements = new Hashtable();
    /** per thread, name of a timed method to its start in nanoseconds */
    private final ThreadLocal starts = new ThreadLocal();

    public Log(BundleContext context) {
        name = context.getBundle().getSymbolicName();
    }

    public int getLogLevel() {
        return Integer.getInteger(LEVEL_PROPERTY, 2).intValue();
    }

    public boolean getDebug() {
        return getLogLevel() >= 4;
    }

    public void debug(String message, Throwable t) {
        if (getDebug()) {
            print("DEBUG", message, t);
        }
    }

    public void warning(String message, Throwable t) {
        if (getLogLevel() >= 2) {
            print("WARNING", message, t);
        }
    }

    public void error(String message, Throwable t) {
        if (getLogLevel() >= 1) {
            print("ERROR", message, t);
        }
    }

    /**
     * Starts timing the method on this thread.
     */
    public void begin(String method) {
        Hashtable started = (Hashtable) starts.get();

        if (started == null) {
            starts.set(started = new Hashtable());
        }

        started.put(method, Long.valueOf(System.nanoTime()));
    }

    /**
     * Adds the time since begin of the method on this thread to its measurements.
     */
    public void end(String method) {
        Hashtable started = (Hashtable) starts.get();
        Long start = started == null ? null : (Long) started.remove(method);

        if (start != null) {
            synchronized (measurements) {
                long[] m = (long[]) measurements.get(method);

                if (m == null) {
                    measurements.put(method, m = new long[2]);
                }

                m[0]++;
                m[1] += System.nanoTime() - start.longValue();
            }
        }
    }

    /**
     * Prints the calls and the total and average time of each timed method.
     */
    public void printMeasurements() {
        synchronized (measurements) {
            for (Enumeration e = measurements.keys(); e.hasMoreElements();) {
                String method = (String) e.nextElement();
                long[] m = (long[]) measurements.get(method);

                print("MEASURE", method + ": " + m[0] + " calls, " + m[1] / 1000000 + " ms total, " + m[1] / m[0] / 1000
                    + " us average", null);
            }
        }
    }

    public void close() {
        measurements.clear();
    }

    private void print(String level, String message, Throwable t) {
        System.out.println("[" + name + "] " + level + ": " + message);

        if (t != null) {
            t.printStackTrace(System.out);
        }
    }
}
