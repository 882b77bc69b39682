/*
 * Mutable record of one scheduled job as listed in CatalogStatus: name, group, previous and next
 * run times and two state values, all kept as plain strings with no parsing or validation.
 */
package com.selrobex.drasator.catalog;

public class CatalogJobStatus {
    private String mName;
    private String mGroup;
    private String mPrevRun;
    private String mNextRun;
    private String mJobState;
    private String mScheduleState;

    /**
     * Arguments run name, group, previous run, next run, schedule state, then job state, the
     * reverse of the setter order below, so callers must pass schedule state fifth and job state
     * sixth; swapping them still compiles because both are strings.
     */
    public CatalogJobStatus(String theName, String theGroup, String thePrevRun, String theNextRun, String theScheduleState, String theJobState) {
        setName(theName);
        setGroup(theGroup);
        setPrevRun(thePrevRun);
        setNextRun(theNextRun);
        setJobState(theJobState);
        setScheduleState(theScheduleState);
    }

    public String getName() {
        return mName;
    }

    public void setName(String theName) {
        mName = theName;
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String theGroup) {
        mGroup = theGroup;
    }

    public String getPrevRun() {
        return mPrevRun;
    }

    public void setPrevRun(String thePrevRun) {
        mPrevRun = thePrevRun;
    }

    public String getNextRun() {
        return mNextRun;
    }

    public void setNextRun(String theNextRun) {
        mNextRun = theNextRun;
    }

    public String getJobState() {
        return mJobState;
    }

    public void setJobState(String theJobState) {
        mJobState = theJobState;
    }

    public String getScheduleState() {
        return mScheduleState;
    }

    public void setScheduleState(String theScheduleState) {
        mScheduleState = theScheduleState;
    }
}
