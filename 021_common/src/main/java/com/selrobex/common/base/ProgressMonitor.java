package com.selrobex.common.base;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the progress of a long task and prints it to an output: with a known maximum, a line at every
 * report interval (a percentage of the maximum); without one, a line every fixed number of units.
 * {@link #silent()} prints nothing. Safe to increment from several threads.
 */
public class ProgressMonitor implements ProgressReporter {

	/**
	 * Formats a progress line from the task name, the percentage done and the elapsed time in ms
	 */
	public interface ProgressFormatter {
		String format(String theName, int theProgressPercentage, long theElapsedTime);
	}

	/**
	 * Formats "name: 40% complete in 00:01:05"
	 */
	public static class DefaultProgressFormatter implements ProgressFormatter {
		@Override
		public String format(final String theName, final int theProgressPercentage, final long theElapsedTime) {
			return String.format("%s: %d%% complete in %s", theName, theProgressPercentage, formatElapsed(theElapsedTime));
		}
	}

	/**
	 * The monitor that prints and counts nothing
	 */
	private static final ProgressMonitor SILENT = new ProgressMonitor("", 0, null, 100, null, 0) {
		@Override
		public void increment(final long theProgress) {
		}

		@Override
		public void incrementMaxProgress(final long theProgress) {
		}

		@Override
		public void print() {
		}

		@Override
		public void println(final String theMessage) {
		}

		@Override
		public void printf(final String theFormat, final Object... theArgs) {
		}

		@Override
		public void stop() {
		}
	};

	private final String mName;

	private final AtomicLong mMaxProgress;

	private final AtomicLong mProgress = new AtomicLong();

	private final PrintStream mOutput;

	private final int mReportIntervalPercent;

	private final ProgressFormatter mFormatter;

	/**
	 * Report every this many units when no maximum is known; 0 for never
	 */
	private final long mFixedInterval;

	/**
	 * The progress at which the next line is due
	 */
	private final AtomicLong mNextReport = new AtomicLong();

	private volatile long mStartTime = System.currentTimeMillis();

	private volatile boolean mStopped = false;

	protected ProgressMonitor(final String theName, final long theMaxProgress, final PrintStream theOutput,
	                          final int theReportIntervalPercent, final ProgressFormatter theFormatter, final long theFixedInterval) {
		mName = theName;
		mMaxProgress = new AtomicLong(theMaxProgress);
		mOutput = theOutput;
		mReportIntervalPercent = Math.max(1, Math.min(100, theReportIntervalPercent));
		mFormatter = theFormatter != null ? theFormatter : new DefaultProgressFormatter();
		mFixedInterval = theFixedInterval;
		mNextReport.set(nextReportAfter(0));
	}

	private static PrintStream printStream(final OutputStream theOutput) {
		if (theOutput == null || theOutput instanceof PrintStream) {
			return (PrintStream) theOutput;
		}
		return new PrintStream(theOutput, true, StandardCharsets.UTF_8);
	}

	static String formatElapsed(final long theMillis) {
		final long aSeconds = TimeUnit.MILLISECONDS.toSeconds(theMillis);
		return String.format("%02d:%02d:%02d", aSeconds / 3600, (aSeconds / 60) % 60, aSeconds % 60);
	}

	/**
	 * A monitor that prints and counts nothing
	 */
	public static ProgressMonitor silent() {
		return SILENT;
	}

	/**
	 * A builder of a monitor for the task with the given name
	 */
	public static Builder builder(final String theName) {
		return new Builder(theName);
	}

	/**
	 * A monitor of a task with the given maximum progress that prints every 10% to the output
	 */
	public static ProgressMonitor create(final String theName, final long theMaxProgress, final OutputStream theOutput) {
		return builder(theName).maxProgress(theMaxProgress).output(theOutput).build();
	}

	/**
	 * A monitor of a task with the given maximum progress that prints every 10% to the output, if
	 * present
	 */
	public static ProgressMonitor create(final String theName, final long theMaxProgress,
	                                     final com.google.common.base.Optional<? extends OutputStream> theOutput) {
		return create(theName, theMaxProgress, theOutput.orNull());
	}

	/**
	 * A monitor of a task with the given maximum progress that prints every 10% to the output, if
	 * present
	 */
	public static ProgressMonitor create(final String theName, final long theMaxProgress,
	                                     final java.util.Optional<? extends OutputStream> theOutput) {
		return create(theName, theMaxProgress, theOutput.orElse(null));
	}

	/**
	 * A monitor of a task of unknown size, which prints only when it is stopped
	 */
	public static ProgressMonitor minimal(final String theName, final OutputStream theOutput) {
		return new ProgressMonitor(theName, 0, printStream(theOutput), 100, null, 0);
	}

	/**
	 * A monitor of a task of unknown size that prints "name: N unit (elapsed)" every given number of
	 * units
	 */
	public static ProgressMonitor fixedIntervalMonitor(final String theName, final String theUnit, final long theInterval, final OutputStream theOutput) {
		return new ProgressMonitor(theName, 0, printStream(theOutput), 100, null, theInterval) {
			@Override
			protected String line(final long theProgress) {
				return String.format("%s: %,d %s in %s", theName, theProgress, theUnit, formatElapsed(elapsed()));
			}
		};
	}

	/**
	 * A formatter that adds the throughput (in thousands per second) reached toward the given total
	 */
	public static ProgressFormatter tpsFormatter(final long theTotal) {
		return new DefaultProgressFormatter() {
			@Override
			public String format(final String theName, final int theProgressPercentage, final long theElapsedTime) {
				final float aSpeed = theElapsedTime == 0 ? 0f : (theTotal * theProgressPercentage) / (100f * theElapsedTime);
				return super.format(theName, theProgressPercentage, theElapsedTime) + String.format(" (%1.1fK/sec)", aSpeed);
			}
		};
	}

	/**
	 * A monitor that gathers increments and passes them on to the given one in steps of at least the
	 * given size (and the rest when stopped). For use by one thread.
	 */
	public static ProgressMonitor newBufferedMonitor(final ProgressMonitor theMonitor, final long theStep) {
		return new ProgressMonitor(theMonitor.mName, 0, null, 100, null, 0) {
			private long mBuffered = 0;

			@Override
			public void increment(final long theProgress) {
				mBuffered += theProgress;
				if (mBuffered >= theStep) {
					theMonitor.increment(mBuffered);
					mBuffered = 0;
				}
			}

			@Override
			public void incrementMaxProgress(final long theProgress) {
				theMonitor.incrementMaxProgress(theProgress);
			}

			@Override
			public long current() {
				return theMonitor.current() + mBuffered;
			}

			@Override
			public void print() {
				theMonitor.print();
			}

			@Override
			public void stop() {
				if (mBuffered > 0) {
					theMonitor.increment(mBuffered);
					mBuffered = 0;
				}
			}
		};
	}

	/**
	 * A monitor that passes each increment on to the given one multiplied by the given factor
	 */
	public static ProgressMonitor newMultiplyingMonitor(final ProgressMonitor theMonitor, final long theFactor) {
		return new ProgressMonitor(theMonitor.mName, 0, null, 100, null, 0) {
			@Override
			public void increment(final long theProgress) {
				theMonitor.increment(theProgress * theFactor);
			}

			@Override
			public void incrementMaxProgress(final long theProgress) {
				theMonitor.incrementMaxProgress(theProgress * theFactor);
			}

			@Override
			public long current() {
				return theMonitor.current();
			}

			@Override
			public void print() {
				theMonitor.print();
			}

			@Override
			public void stop() {
				theMonitor.stop();
			}
		};
	}

	private long nextReportAfter(final long theProgress) {
		final long aMax = mMaxProgress.get();
		if (aMax > 0) {
			final long aStep = Math.max(1, aMax * mReportIntervalPercent / 100);
			return (theProgress / aStep + 1) * aStep;
		}
		if (mFixedInterval > 0) {
			return (theProgress / mFixedInterval + 1) * mFixedInterval;
		}
		return Long.MAX_VALUE;
	}

	/**
	 * Restart the clock
	 */
	public void start() {
		mStartTime = System.currentTimeMillis();
	}

	public String getName() {
		return mName;
	}

	/**
	 * Milliseconds since the monitor was made or started
	 */
	public long elapsed() {
		return System.currentTimeMillis() - mStartTime;
	}

	/**
	 * Add one unit of progress
	 */
	public void increment() {
		increment(1);
	}

	/**
	 * Add the given progress, printing a line when a report is due
	 */
	@Override
	public void increment(final long theProgress) {
		final long aProgress = mProgress.addAndGet(theProgress);
		long aDue = mNextReport.get();
		if (aProgress >= aDue && mNextReport.compareAndSet(aDue, nextReportAfter(aProgress))) {
			print();
		}
	}

	/**
	 * Raise the maximum progress by the given amount
	 */
	public void incrementMaxProgress(final long theProgress) {
		mMaxProgress.addAndGet(theProgress);
		mNextReport.set(nextReportAfter(mProgress.get()));
	}

	/**
	 * The progress made so far
	 */
	public long current() {
		return mProgress.get();
	}

	public long getMaxProgress() {
		return mMaxProgress.get();
	}

	/**
	 * The percentage of the maximum progress made so far, 0 to 100; 0 when there is no maximum
	 */
	public int percent() {
		final long aMax = mMaxProgress.get();
		return aMax <= 0 ? 0 : (int) Math.min(100, mProgress.get() * 100 / aMax);
	}

	/**
	 * The progress line to print now
	 */
	protected String line(final long theProgress) {
		if (mMaxProgress.get() > 0) {
			return mFormatter.format(mName, percent(), elapsed());
		}
		return String.format("%s: %,d in %s", mName, theProgress, formatElapsed(elapsed()));
	}

	/**
	 * Print the progress line now
	 */
	public void print() {
		if (mOutput != null) {
			mOutput.println(line(mProgress.get()));
			mOutput.flush();
		}
	}

	/**
	 * Print the stage the task is at
	 */
	@Override
	public void report(final String theStage) {
		println(mName + ": " + theStage);
	}

	/**
	 * Print the message on a line of the monitor's output
	 */
	@Override
	public void println(final String theMessage) {
		if (mOutput != null) {
			mOutput.println(theMessage);
			mOutput.flush();
		}
	}

	/**
	 * Print a formatted message to the monitor's output
	 */
	@Override
	public void printf(final String theFormat, final Object... theArgs) {
		if (mOutput != null) {
			mOutput.printf(theFormat, theArgs);
			mOutput.flush();
		}
	}

	/**
	 * End the task: print the final line, once
	 */
	@Override
	public void stop() {
		if (!mStopped) {
			mStopped = true;
			if (mMaxProgress.get() > 0 && mProgress.get() < mMaxProgress.get()) {
				mProgress.set(mMaxProgress.get());
			}
			print();
		}
	}

	/**
	 * Builds a {@link ProgressMonitor}: by default no maximum, no output, a line every 10%.
	 */
	public static final class Builder {
		private final String mName;

		private long mMaxProgress = 0;

		private PrintStream mOutput;

		private int mReportIntervalPercent = 10;

		private ProgressFormatter mFormatter;

		private Builder(final String theName) {
			mName = theName;
		}

		public Builder maxProgress(final long theMaxProgress) {
			mMaxProgress = theMaxProgress;
			return this;
		}

		public Builder output(final OutputStream theOutput) {
			mOutput = printStream(theOutput);
			return this;
		}

		public Builder reportIntervalPercent(final int thePercent) {
			mReportIntervalPercent = thePercent;
			return this;
		}

		public Builder messageFormatter(final ProgressFormatter theFormatter) {
			mFormatter = theFormatter;
			return this;
		}

		public ProgressMonitor build() {
			return new ProgressMonitor(mName, mMaxProgress, mOutput, mReportIntervalPercent, mFormatter, 0);
		}
	}
}
