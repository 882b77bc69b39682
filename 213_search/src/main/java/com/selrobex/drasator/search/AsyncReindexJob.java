package com.selrobex.drasator.search;

import com.selrobex.common.base.Change;
import com.selrobex.drasator.index.IndexException;

import java.io.IOException;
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
 * Simply calls {@link ConnectableSearchIndex#reindex} with the correct
 * data and configurations. Retries a given number of times before giving up and
 * scheduling a full search reindex.
 */
public final class AsyncReindexJob implements InterruptableJob {

    /**
     * Whether or not the job was interrupted
     */
    private AtomicBoolean mInterrupted = new AtomicBoolean(false);

    @Override
    public void execute(JobExecutionContext theContext) throws JobExecutionException {

        JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

        ConnectableSearchIndex aSearchIndex = (ConnectableSearchIndex) theMap.get("index");
        List<Change> aData = (List<Change>) theMap.get("data");
        boolean clearFirst = theMap.getBoolean("clearFirst");

        if (aSearchIndex == null) {
            throw new JobExecutionException("Cannot execute a job with a null search index");
        }

        boolean complete = false;
        int attempts = 0;

        try {
            // Waits up to an hour for the barrier that the preparing transaction holds until it
            // closes. On timeout or interrupt, attempts is set to the limit, so the loop is
            // skipped and a full reindex is scheduled instead.
            if (!((Semaphore)theMap.get("barrier")).tryAcquire(1, TimeUnit.HOURS)) {
                attempts = 10;
            }
        } catch (InterruptedException e) {
            attempts = 10;
        }

        // At most 10 attempts. Each of the four caught index failures uses one attempt; any other
        // exception leaves the job.
        while (!complete && attempts < 10) {

            if (mInterrupted.get()) {
                // Returning here skips the full-reindex fallback below.
                return;
            }

            try {
                aSearchIndex.reindex(aData, clearFirst);
                complete = true;
            }
            catch (IndexException aE) {
                attempts++;
            }
            catch (SearchException aE) {
                attempts++;
            }
            catch (IOException aE) {
                attempts++;
            } catch (IndexingException aE) {
                attempts++;
            }
        }

        // every attempt failed (or the barrier was never acquired), so fall back to a full reindex
        if (!complete) {
            aSearchIndex.scheduleFullSearchReindex();
        }
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        mInterrupted.set(true);
    }
}
