package com.selrobex.drasator.index.disk.statistics;

import java.io.File;
import java.io.FileFilter;

/**
 * <p>Accepts directories whose name starts with <code>statistics</code>.</p>
 */
public class StatsDirFileFilter implements FileFilter {
    /**
     * Plain files are rejected even when their name starts with statistics.
     */
    @Override
    public boolean accept(File input) {
        return input.isDirectory() && input.getName().startsWith("statistics");
    }
}
