package com.valrara.manager.display;

/**
 * Monitor information such as name and modes
 * 
 * @exclude
 */
public class MonitorInfo {
    /**
     * The array is stored as passed, not copied, so later changes by the caller show here.
     * MonitorInfoUpdater accepts only arrays of exactly one mode.
     */
    public final DisplayMode[] modes;
    public final String displayName;
    public final String description;

    /**
     * Initialise all data elements of the MonitorInfo instance.
     * 
     * @param modes
     *            List of DisplayMode instances associated with this monitor
     * @param displayName
     *            Name associated with monitor
     * @param description
     *            Description of the monitor
     */
    public MonitorInfo(DisplayMode[] modes, String displayName,
            String description) {
        this.modes = modes;
        this.displayName = displayName;
        this.description = description;
    }
}
