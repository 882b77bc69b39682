/*
 * A Quartz job that reindexes the ConnectableSearchIndex stored under the job data key "index",
 * repeating until that index's state reads CLEAN or the job is interrupted. Interrupting only sets
 * a flag, which is checked before each pass, so a reindex that is already running completes first.
 */
package com.selrobex.drasator.search;

import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Reindex the search index
 *
 */
public final class SearchReindexJob implements InterruptableJob {

    private AtomicBoolean mInterrupted = new AtomicBoolean(false);

    public SearchReindexJob() {

    }    
    
	@Override
	public void execute(final JobExecutionContext theContext) throws JobExecutionException {
		final JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

        final ConnectableSearchIndex aSearchIndex = (ConnectableSearchIndex) theMap.get("index");

        if (aSearchIndex == null) {
            throw new JobExecutionException("Cannot execute a job with a null search index");
        }
                
        // The state is re-read before every pass, so work scheduled while a reindex ran brings
        // about another pass.
        while (aSearchIndex.getSearchIndexState() != SearchIndexValidState.CLEAN && !mInterrupted.get()) {
	        try {
		        aSearchIndex.reindex();
	        } catch (SearchException e) {
		        throw new JobExecutionException(e);
	        } catch (IndexingException e) {
		        throw new JobExecutionException(e);
	        }
        }
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {
		mInterrupted.set(true);
	}
}
