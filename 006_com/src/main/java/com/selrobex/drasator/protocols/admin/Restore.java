package com.selrobex.drasator.protocols.admin;

import java.io.File;

/**
 * <p>
 * Simple container for getting the location of a previously backed up database, and an optional name of the database to be restored.
 * </p>
 * 
 * 
 */
public final class Restore {
    /**
     * Location of the backed up database
     */
    private final File mBackupLocation;

    /**
     * Name of the database to restore; optional ({@code null} name means restore with
     * the same name from backup.)
     */
    private final String mName;


    /** Flag if the database should be overwritten or not. **/
    private final boolean mOverwrite;

    /**
     * Constructor
     */
    public Restore(final File theBackupLocation, boolean theOverwrite, final String theName) {
        // The arguments come as location, overwrite, name, unlike the field order. Nothing is
        // checked, and a null name means the backup's own name is reused. This class doesn't
        // override equals or hashCode, so two instances with the same values are not equal.
        mBackupLocation = theBackupLocation;
        mOverwrite = theOverwrite;
        mName = theName;
    }

    /**
     * Get the backup location
     * 
     * @return location of a backed up db
     */
    public File getBackupLocation() {
        return mBackupLocation;
    }

    /**
     * Get the name
     * 
     * @return name
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns true if the database should be overwritten.
     */
    public boolean isOverwrite() {
        return mOverwrite;
    }
}
