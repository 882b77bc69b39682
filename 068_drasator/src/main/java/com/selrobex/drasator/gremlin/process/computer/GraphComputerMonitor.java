package com.selrobex.drasator.gremlin.process.computer;

import com.selrobex.common.base.ProgressMonitor;

/**
 * Reports the progress of a graph computation (or of copying its results) through a {@link ProgressMonitor}: it is
 * started before the vertices are processed, incremented once per vertex by the workers, and stopped at the end,
 * when it prints the elapsed time.
 */
public final class GraphComputerMonitor extends ProgressMonitor {

	private final ProgressMonitor mMonitor;

	private volatile long mStartTime = -1;

	private GraphComputerMonitor(final ProgressMonitor theMonitor) {
		super(theMonitor.getName(), 0, null, 100, null, 0);
		mMonitor = theMonitor;
	}

	public static GraphComputerMonitor create(final ProgressMonitor theMonitor) {
		return new GraphComputerMonitor(theMonitor);
	}

	/**
	 * Marks the start of the work and prints the initial progress
	 */
	public void start() {
		mStartTime = System.currentTimeMillis();
		mMonitor.print();
	}

	@Override
	public void increment(final long theProgress) {
		mMonitor.increment(theProgress);
	}

	@Override
	public void incrementMaxProgress(final long theProgress) {
		mMonitor.incrementMaxProgress(theProgress);
	}

	@Override
	public long current() {
		return mMonitor.current();
	}

	@Override
	public long getMaxProgress() {
		return mMonitor.getMaxProgress();
	}

	@Override
	public void print() {
		mMonitor.print();
	}

	@Override
	public void println(final String theMessage) {
		mMonitor.println(theMessage);
	}

	@Override
	public void stop() {
		mMonitor.stop();
		if (mStartTime >= 0) {
			mMonitor.printf("%s finished in %d ms%n", getName(), System.currentTimeMillis() - mStartTime);
		}
	}
}
