package com.selrobex.drasator.search;

import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public final class SearchReindexJob implements InterruptableJob {

    /**
     * execute() and interrupt() may run on different threads, so the flag is atomic to make an
     * interrupt visible to the running loop.
     */
    private AtomicBoolean mInterrupted = new AtomicBoolean(false);

    public SearchReindexJob() {
    }

    /**
     * <p>Re-index the Search index that is saved in the JobDetail Map with the key {@code "index"}. This job will complete once the index is re-indexed or the job is interrupted.</p>
     *
     * @param theContext the job execution context
     * @throws JobExecutionException if the job cannot be executed, or the index could not be re-indexed for some reason
     */
    @Override
    public void execute(final JobExecutionContext theContext) throws JobExecutionException {
        JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

        // The index must be stored in the job data map under the key "index"; a missing entry
        // comes back null and fails the job.
        ConnectableSearchIndex aSearchIndex = (ConnectableSearchIndex) theMap.get("index");

        if (aSearchIndex == null) {
            throw new JobExecutionException("Cannot execute a job with a null search index");
        }

        // One reindex pass need not leave the index CLEAN, so passes repeat until it does. The
        // flag is checked only between passes, so an interrupt takes effect after the current pass
        // returns.
        while (aSearchIndex.getSearchIndexState() != SearchIndexValidState.CLEAN && !mInterrupted.get()) {
            try {
                aSearchIndex.reindex();
            }
            catch (SearchException e) {
                // Either failure ends the loop at once and fails the job; nothing here retries.
                throw new JobExecutionException(e);
            }
            catch (IndexingException e) {
                throw new JobExecutionException(e);
            }
        }
    }

    /**
     * Interrupt the execution of the job. Sets the interrupted flag.
     *
     * @throws UnableToInterruptJobException
     */
    @Override
    public void interrupt() throws UnableToInterruptJobException {
        mInterrupted.set(true);
    }
}
