/*
 * Writes tagged messages through android.util.Log.println, dropping any below the logger's level.
 * Tag and level are fixed at construction, and when no level is given it is read from defaultLevel
 * at that moment. Every instance logging overload builds one string, prefixing a method name with
 * ": " where one is given. Each ends in write, which adds the instance label when set and any
 * stack trace, and maps the level onto an Android priority.
 */
package unnamed;

import android.util.Log;

import java.util.logging.Level;

/**
 * A named logger over android.util.Log. Each logger has its own level; messages below it are dropped.
 */
public class Logger {
    /** Level of loggers that name none. */
    public static Level defaultLevel = Level.INFO;

    private final String tag;
    private final Level level;
    private String instanceLabel;

    public Logger(String tag) {
        this(defaultLevel, tag);
    }

    public Logger(Level level, String tag) {
        this.level = level;
        this.tag = tag;
    }

    public Logger(Object owner) {
        this(defaultLevel, owner);
    }

    public Logger(Level level, Object owner) {
        // A Class owner gives that class's simple name; any other object gives its own class's
        // simple name.
        this(level, owner instanceof Class ? ((Class) owner).getSimpleName() : owner.getClass().getSimpleName());
    }

    public static void ensureInitialized() {
    }

    public static void ensureConfigured() {
    }

    public static void prepareReport() {
    }

    public static void prepareError() {
    }

    /**
     * A set label goes before each later message: label "A" and message "x" give "A x".
     */
    public void setInstanceLabel(String label) {
        instanceLabel = label;
    }

    public boolean isLoggable(Level l) {
        // OFF has the largest int value, so without the second check a message at OFF would pass
        // an OFF logger. Example: an INFO logger drops FINE (500 is below 800) and keeps WARNING
        // (900).
        return l.intValue() >= level.intValue() && level != Level.OFF;
    }



    public boolean isTraceEnabled() {
        return isLoggable(Level.FINEST);
    }

    public boolean isVerboseEnabled() {
        return isLoggable(Level.FINER);
    }

    public boolean isDebugEnabled() {
        return isLoggable(Level.FINE);
    }


    public boolean isInfoEnabled() {
        return isLoggable(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return isLoggable(Level.WARNING);
    }



    public boolean isErrorEnabled() {
        return isLoggable(Level.SEVERE);
    }

    /** Checks that are only worth making while debugging. */
    public boolean makeAssertions() {
        return isDebugEnabled();
    }

    public void log(Level l, String method, boolean timed, String call, String msg) {
        // Method "run()", call "load" and message "x" give "run(): load: x".
        log(l, method, call == null ? msg : call + ": " + msg);
    }

    public void log(Level l, String method, String msg) {
        write(l, method == null ? msg : method + ": " + msg, null);
    }



    /**
     * Plain log calls write at FINE, which a logger at the INFO default drops.
     */
    public void log(String msg) {
        write(Level.FINE, msg, null);
    }

    public void log(String method, String msg) {
        log(Level.FINE, method, msg);
    }

    public void log(String msg, Throwable t) {
        write(Level.FINE, msg, t);
    }

    public void log(String method, String msg, Throwable t) {
        write(Level.FINE, method + ": " + msg, t);
    }





    public void info(String msg, Throwable t) {
        write(Level.INFO, msg, t);
    }

    public void info(String method, String msg) {
        log(Level.INFO, method, msg);
    }

    public void info(String method, String msg, Throwable t) {
        write(Level.INFO, method + ": " + msg, t);
    }

    public void warn(String method, String msg) {
        log(Level.WARNING, method, msg);
    }

    public void warn(String msg) {
        write(Level.WARNING, msg, null);
    }

    public void warn(String msg, Throwable t) {
        write(Level.WARNING, msg, t);
    }

    public void warn(String method, String msg, Throwable t) {
        write(Level.WARNING, method + ": " + msg, t);
    }






    public void warnWithTrace(String method, String msg, Throwable t) {
        // A new Throwable captures the caller's stack, so a trace is written even when none is
        // passed.
        warn(method, msg, t == null ? new Throwable() : t);
    }

    public void error(Throwable t) {
        // A null throwable gives the message "null" and no trace.
        write(Level.SEVERE, String.valueOf(t), t);
    }

    public void error(String msg) {
        write(Level.SEVERE, msg, null);
    }

    public void error(String msg, Throwable t) {
        write(Level.SEVERE, msg, t);
    }

    public void error(String method, String msg) {
        log(Level.SEVERE, method, msg);
    }

    public void error(String method, String msg, Throwable t) {
        write(Level.SEVERE, method + ": " + msg, t);
    }








    public static void onOutOfMemory() {
        Log.e("Logger", "out of memory");
    }

    private void write(Level l, String msg, Throwable t) {
        if (!isLoggable(l)) {
            return;
        }
        final String text = instanceLabel == null ? msg : instanceLabel + " " + msg;
        // SEVERE and above give ERROR, WARNING gives WARN, INFO gives INFO, and anything below
        // INFO, such as FINE, gives DEBUG.
        final int priority = l.intValue() >= Level.SEVERE.intValue() ? Log.ERROR
                : l.intValue() >= Level.WARNING.intValue() ? Log.WARN
                : l.intValue() >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, t == null ? text : text + "\n" + Log.getStackTraceString(t));
    }
}
