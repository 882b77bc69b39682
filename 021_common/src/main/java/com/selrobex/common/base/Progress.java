package com.selrobex.common.base;

/**
 * The progress of a process: the work done of the work expected, and the stage it is at.
 */
public interface Progress {

	/**
	 * The work expected; 0 if not known
	 */
	long maxProgress();

	/**
	 * The work done
	 */
	long current();

	/**
	 * The stage of the process, may be null
	 */
	String stage();

	/**
	 * Whether the work expected is known
	 */
	default boolean hasProgress() {
		return maxProgress() > 0;
	}

	/**
	 * An immutable progress
	 */
	final class Default implements Progress {
		private final long mMax;

		private final long mCurrent;

		private final String mStage;

		public Default(final long theMax, final long theCurrent) {
			this(theMax, theCurrent, null);
		}

		public Default(final long theMax, final long theCurrent, final String theStage) {
			mMax = theMax;
			mCurrent = theCurrent;
			mStage = theStage;
		}

		@Override
		public long maxProgress() {
			return mMax;
		}

		@Override
		public long current() {
			return mCurrent;
		}

		@Override
		public String stage() {
			return mStage;
		}

		@Override
		public String toString() {
			return (mStage != null ? mStage + ": " : "") + mCurrent + (mMax > 0 ? "/" + mMax : "");
		}
	}
}
