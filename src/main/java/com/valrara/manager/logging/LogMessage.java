package com.valrara.manager.logging;

/**
 * Message data type which aggregates together log message data for elements
 * such as priority, tag and message string
 * 
 * @exclude
 */
public final class LogMessage {
    /**
     * Immutable record of one buffered message; the fields are final and set only here.
     */
    public LogMessage(String tag, int priority, String message) {
        super();
        this.tag = tag;
        this.priority = priority;
        this.message = message;
    }

    public final String tag;
    public final int priority;
    public final String message;

    @Override
    public final String toString() {
        // For diagnostics only. The replay in LogFacade reads the fields directly.
        return "LogMessage(priority=" + this.priority + ",tag=" + this.tag
                + ", message=" + this.message + ")";
    }
}
