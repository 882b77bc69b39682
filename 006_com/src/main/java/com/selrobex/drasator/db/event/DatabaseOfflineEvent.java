package com.selrobex.drasator.db.event;

/**
 * Event indicating that the database with the given name has been taken offline.
 */
public final class DatabaseOfflineEvent extends DatabaseEvent {
    /**
     * Fixed at construction; tells a hard offline apart from an ordinary one.
     */
    private final boolean mHardOffline;

    public DatabaseOfflineEvent(final String theName, final boolean theIsHardOffline) {
        super(theName);

        mHardOffline = theIsHardOffline;
    }

    /**
     * Returns true if the database was taken <b>hard</b> offline.
     */
    public boolean isHardOffline() {
        return mHardOffline;
    }
}
