package com.selrobex.drasator.search.db;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.search.IndexingException;
import com.selrobex.drasator.search.SearchException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Executes a reindex in a quartz thread
 */
public final class SearchReindexJob implements InterruptableJob {

    private AtomicBoolean mInterrupted = new AtomicBoolean(false);

    @Override
    public void execute(final JobExecutionContext theContext) throws JobExecutionException {
        final JobDataMap aMap = theContext.getJobDetail().getJobDataMap();

        final ConnectableSearchIndex aSearchIndex = (ConnectableSearchIndex) aMap.get("index");

        if (aSearchIndex == null) {
            throw new JobExecutionException("Cannot execute a job with a null search index");
        }

        // Repeats full reindexing until the index is no longer dirty, so a change during one pass
        // triggers another. There is no pass limit, and interrupt is seen only between passes.
        while (aSearchIndex.isDirty() && !mInterrupted.get()) {
            try {
                aSearchIndex.reindexIfDirty();
            }
            catch (SearchException e) {
                // Either failure ends the job at once without another pass.
                throw new JobExecutionException(e);
            }
            catch (IndexingException | IndexException e) {
                throw new JobExecutionException(e);
            }
        }
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        mInterrupted.set(true);
    }
}
