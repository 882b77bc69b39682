package com.selrobex.common.base;

/**
 * Receives the progress of a long task and its messages.
 */
public interface ProgressReporter {

	/**
	 * The reporter that ignores everything
	 */
	ProgressReporter SILENT = new ProgressReporter() {
		@Override
		public void increment(final long theProgress) {
		}

		@Override
		public void incrementMaxProgress(final long theProgress) {
		}

		@Override
		public void report(final String theStage) {
		}

		@Override
		public void println(final String theMessage) {
		}

		@Override
		public void stop() {
		}
	};

	/**
	 * Add the amount of work done
	 */
	void increment(long theProgress);

	/**
	 * Add to the amount of work the task has to do
	 */
	void incrementMaxProgress(long theProgress);

	/**
	 * Note the stage the task is at
	 */
	void report(String theStage);

	/**
	 * Show a message
	 */
	void println(String theMessage);

	/**
	 * Note that the task is done
	 */
	void stop();

	/**
	 * Show a formatted message
	 */
	default void printf(final String theFormat, final Object... theArgs) {
		println(String.format(theFormat, theArgs).replaceAll("\\R$", ""));
	}
}
