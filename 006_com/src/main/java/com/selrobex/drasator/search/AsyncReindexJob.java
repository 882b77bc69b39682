/*
 * Quartz job that reindexes a list of changes in a search index, taking the index, the changes,
 * the clearFirst flag and a semaphore from the job data map under "index", "data", "clearFirst"
 * and "barrier". It waits up to an hour for a permit, then tries the reindex up to ten times,
 * counting the listed index, search and I/O failures as spent attempts. If the reindex never
 * completes, it schedules a full reindex; an interrupt makes the loop return before its next
 * attempt, without that fallback.
 */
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
 *<p>Used to reindex changes in the search index asynchronously</p>
 *
 */
public final class AsyncReindexJob implements InterruptableJob {

	/**
	 * Set by interrupt, which can run on another thread, and checked before each attempt.
	 */
	private AtomicBoolean mInterrupted = new AtomicBoolean(false);

	@Override
	public void execute(final JobExecutionContext theContext) throws JobExecutionException {
		JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

		ConnectableSearchIndex searchIndex = (ConnectableSearchIndex) theMap.get("index");
		List<Change> data = (List<Change>) theMap.get("data");
		boolean clearFirst = theMap.getBoolean("clearFirst");

		if (searchIndex == null) {
			throw new JobExecutionException("Cannot execute a job with a null search index");
		}

		boolean complete = false;

		int attempts = 0;

		try {
			// A timeout or interruption while waiting sets attempts to 10, so the loop is skipped
			// and the full reindex is scheduled instead.
			if (!((Semaphore)theMap.get("barrier")).tryAcquire(1, TimeUnit.HOURS)) {
				attempts = 10;
			}
		}
		catch (InterruptedException e) {
			attempts = 10;
		}

		while (!complete && attempts < 10) {
			if (mInterrupted.get()) {
				return;
			}

			try {
				searchIndex.reindex(data, clearFirst);
				
				complete = true;

				attempts++;
			}
			catch (IndexException e) {
				attempts++;
			}
			catch (SearchException e) {
				attempts++;
			}
			catch (IOException e) {
				attempts++;
			}
			catch (IndexingException e) {
				attempts++;
			}
			catch (Throwable e) {
				attempts++;
				// Any other failure ends the job at once, without the full-reindex fallback.
				throw e;
			}
		}

		if (!complete) {
			searchIndex.scheduleFullSearchReindex();
		}
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {
		mInterrupted.set(true);
	}
}
