/*
 * Snapshot of the catalog scheduler: its name, thread count and start time, plus lists of provider
 * and job entries; the getters return the stored lists themselves, so callers can fill them in
 * place.
 */
package com.selrobex.drasator.catalog;

import java.util.ArrayList;
import java.util.List;

public class CatalogStatus {
    private String mScheduler;
    private int mThreadCount;
    private String mStartTime;
    private List<CatalogProviderStatus> mProviders;
    private List<CatalogJobStatus> mJobs;

    /**
     * Starts both lists as empty ArrayLists so getProviders and getJobs return a modifiable list
     * rather than null until a setter replaces it.
     */
    public CatalogStatus() {
        setJobs(new ArrayList<>());
        setProviders(new ArrayList<>());
    }

    public String getScheduler() {
        return mScheduler;
    }

    public void setScheduler(String theScheduler) {
        mScheduler = theScheduler;
    }

    public int getThreadCount() {
        return mThreadCount;
    }

    public void setThreadCount(int theThreadCount) {
        mThreadCount = theThreadCount;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String theStartTime) {
        mStartTime = theStartTime;
    }

    public List<CatalogProviderStatus> getProviders() {
        return mProviders;
    }

    /**
     * Stores the given list as is, replacing the current one; passing null here makes getProviders
     * return null.
     */
    public void setProviders(List<CatalogProviderStatus> theProviders) {
        mProviders = theProviders;
    }

    public List<CatalogJobStatus> getJobs() {
        return mJobs;
    }

    public void setJobs(List<CatalogJobStatus> theJobs) {
        mJobs = theJobs;
    }
}
