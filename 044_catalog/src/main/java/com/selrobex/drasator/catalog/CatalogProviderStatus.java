/*
 * Mutable record of one catalog provider, held in CatalogStatus's provider list; name, type,
 * schedule and last run are plain strings set through the constructor or the setters.
 */
package com.selrobex.drasator.catalog;

public class CatalogProviderStatus {
    private String mName;
    private String mType;
    private String mSchedule;
    private String mLastRun;

    public CatalogProviderStatus(String theName, String theType, String theSchedule, String theLastRun) {
        setName(theName);
        setType(theType);
        setSchedule(theSchedule);
        setLastRun(theLastRun);
    }

    public String getName() {
        return mName;
    }

    public void setName(String theName) {
        mName = theName;
    }

    public String getType() {
        return mType;
    }

    public void setType(String theType) {
        mType = theType;
    }

    public String getSchedule() {
        return mSchedule;
    }

    public void setSchedule(String theSchedule) {
        mSchedule = theSchedule;
    }

    public String getLastRun() {
        return mLastRun;
    }

    public void setLastRun(String theLastRun) {
        mLastRun = theLastRun;
    }

    /**
     * Prints only name and type joined by a space, e.g. name "p1" and type "t1" give "p1 t1"; a
     * null field prints as "null", and schedule and last run never appear.
     */
    @Override
    public String toString() {
        return mName + " " + mType;
    }
}
