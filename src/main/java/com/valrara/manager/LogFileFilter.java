/*
 * Filename filter selecting files for an issue report: names ending .log or .edid, or starting
 * with DeviceInfo.
 */
package com.valrara.manager;

import java.io.File;
import java.io.FilenameFilter;

class LogFileFilter implements FilenameFilter {
    
    DisplayLinkManager manager;
    
    LogFileFilter(DisplayLinkManager manager) { this.manager = manager; }
    
    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".log") || name.startsWith("DeviceInfo") || name.endsWith(".edid");
    }
}
