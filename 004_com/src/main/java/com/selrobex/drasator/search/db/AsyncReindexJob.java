/*
 * Quartz job that applies a list of changes to a search index taken from the job data map, under
 * the keys index, data, clearFirst and barrier. It first waits up to an hour for a permit on the
 * barrier semaphore, then tries the reindex up to ten times, swallowing failures. If none succeeds
 * it schedules a full reindex. An interrupt stops it between attempts without that fallback.
 */
package com.selrobex.drasator.search.db;

import com.selrobex.common.base.Change;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Executes a reindex in a quartz thread
 */
public final class AsyncReindexJob implements InterruptableJob {

    /**
     * Written by interrupt, possibly on another thread, and read before each attempt.
     */
    private AtomicBoolean mInterrupted = new AtomicBoolean(false);

    @Override
    public void execute(final JobExecutionContext theContext) throws JobExecutionException {
        final JobDataMap aMap = theContext.getJobDetail().getJobDataMap();

        final ConnectableSearchIndex aSearchIndex = (ConnectableSearchIndex) aMap.get("index");
        final List<Change> aData = (List<Change>) aMap.get("data");
        final boolean clearFirst = aMap.getBoolean("clearFirst");

        if (aSearchIndex == null) {
            throw new JobExecutionException("Cannot execute a job with a null search index");
        }

        boolean complete = false;
        int attempts = 0;

        try {
            if (!((Semaphore) aMap.get("barrier")).tryAcquire(1, TimeUnit.HOURS)) {
                // Setting the count to the limit skips every attempt, so a missed or interrupted
                // wait goes straight to the full reindex.
                attempts = 10;
            }
        }
        catch (InterruptedException ignore) {
            // fall through
            attempts = 10;
        }

        while (!complete && attempts < 10) {

            if (mInterrupted.get()) {
                return;
            }

            try {
                aSearchIndex.reindex(aData, clearFirst);

                complete = true;
            }
            catch (Exception ignore) {
                // ignore for now
            }
            finally {
                attempts++;
            }
        }

        if (!complete) {
            // if we still couldn't do things, then we should do a full reindex
            aSearchIndex.scheduleFullSearchReindex();
        }
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        mInterrupted.set(true);
    }
}
