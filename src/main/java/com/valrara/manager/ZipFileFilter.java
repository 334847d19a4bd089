/*
 * Filename filter accepting only names ending .zip, which the issue report uses to delete old
 * archives.
 */
package com.valrara.manager;

import java.io.File;
import java.io.FilenameFilter;

class ZipFileFilter implements FilenameFilter {
    
    ZipFileFilter(DisplayLinkManager manager) { this.manager = manager; }
    
    DisplayLinkManager manager;
    
    @Override
    public boolean accept(File dir, String name) {
        return (name.endsWith(".zip"));
    }
}
