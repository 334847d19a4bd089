package com.valrara.manager.logging;

import android.util.Log;

import com.valrara.manager.NativeDriver;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Sends log messages to the native driver once it is valid, and keeps up to 100 of them in memory
 * before that.
 */
public final class BufferingLogger {

    // Log constants
    static String TAG = "DisplayLinkManager-Logger";

    // Maximum number of messages allowed in the buffer.
    private final static int MAX_BUFFER_SIZE = 100;

    // Buffer to hold messages prior to Native side being initialised
    Deque<LogMessage> buffer = null;

    // Native driver that receives the log messages
    NativeDriver driver = null;

    static boolean isDriverValid(NativeDriver driver) {
        // A driver counts only when it is non-null and reports isValid().
        return (driver != null) && driver.isValid();
    }

    public BufferingLogger() {
        buffer = new ArrayDeque<LogMessage>();
    }

    /**
     * Only ERROR messages reach logcat, and only while no valid driver is set. Other priorities
     * are never written there.
     */
    private void logToLogcat(int priority, String tag, String message)
    {
        switch(priority) {
            case Log.ERROR:
                if(!isDriverValid(driver)) {
                    Log.e(tag, message);
                }
                break;
        }
    }

    /** Log a message
     *
     * Errors go to Android logcat while no valid native driver is set.
     * The message is then sent to the native driver if it is valid,
     * otherwise it is kept in the buffer.
     */
    public final void log(int priority, String tag, String message) {
        logToLogcat(priority, tag, message);
        synchronized (this) {
            if (isDriverValid(driver)) {
                // Native driver has been initialised - log the message directly
                driver.log(tag, priority, message);
            } else {
                // We have buffering capabilities
                if (buffer.size() < MAX_BUFFER_SIZE) {
                    // Buffer is not full - add
                    LogMessage msg = new LogMessage(tag, priority, message);
                    // Kept with its original tag and priority. flushBuffer replays entries in
                    // insertion order.
                    buffer.add(msg);
                } else {
                    // Not added! Update the tag and message with unique ones so
                    // we know! The priority has been raised to WARN.
                    if (buffer.size() == MAX_BUFFER_SIZE) {
                        // Reached only when the buffer holds exactly 100 entries. One warning is
                        // appended, making 101; after that the size exceeds the limit and new
                        // messages are dropped without trace.
                        tag = TAG;
                        priority = Log.WARN;
                        message = "Message buffer full, new messages will be lost!";
                         LogMessage msg = new LogMessage(tag, priority, message);
                         buffer.add(msg);
                    }
                    // Previous message have been lost if we are here

                }
            }
        }
    }

    /**
     * Sends only to a valid driver and never buffers. While disconnected, only ERROR messages
     * leave a trace, in logcat.
     */
    final void logIfConnected(int priority, String tag, String message) {
        logToLogcat(priority, tag, message);
        synchronized (this) {
            if (isDriverValid(driver)) {
                driver.log(tag, priority, message);
            }
        }
    }
}
