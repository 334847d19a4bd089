/*
 * Static entry points that route every log call through one shared BufferingLogger, which buffers
 * messages until a valid native driver is known. flushBuffer installs the driver, replays the
 * buffered messages to it with a "(Buffered)" prefix, and then empties the buffer.
 */
package com.valrara.manager.logging;

import android.util.Log;

import com.valrara.manager.NativeDriver;

import java.util.Iterator;

public final class LogFacade {
    private static BufferingLogger bufferingLogger = new BufferingLogger();

    public static void flushBuffer(NativeDriver driver) {
        // Holding the logger's monitor blocks log() while the driver is set and the buffer is
        // replayed, so no message can be added to the buffer after iteration starts and then be
        // lost by the clear.
        synchronized (bufferingLogger){
            if (!BufferingLogger.isDriverValid(driver)) {
                bufferingLogger.logIfConnected(Log.WARN, BufferingLogger.TAG, "Native driver not initialised, cannot flush message buffer");
            } else {
                bufferingLogger.driver = driver;
                bufferingLogger.logIfConnected(Log.INFO, BufferingLogger.TAG, "Flushing buffered messages to native driver");
                Iterator<LogMessage> it = bufferingLogger.buffer.iterator();
                while (it.hasNext()) {
                    LogMessage msg = it.next();
                    bufferingLogger.driver.log(msg.tag, msg.priority, "(Buffered) " + msg.message);
                }

                bufferingLogger.logIfConnected(Log.INFO, BufferingLogger.TAG, "Finished flushing Java log buffer");
                bufferingLogger.buffer.clear();
            }
        }

    }

    public static void error(String tag, String message) {
        bufferingLogger.log(Log.ERROR, tag, message);
    }

    public static void warn(String tag, String message) {
        bufferingLogger.log(Log.WARN, tag, message);
    }

    public static void info(String tag, String message) {
        bufferingLogger.log(Log.INFO, tag, message);
    }

    public static void debug(String tag, String message) {
       bufferingLogger.log(Log.DEBUG, tag, message);
    }
}
