/*
 * Receives start and end notifications for processes. NONE ignores both, and both() merges two
 * listeners into one.
 */
package com.selrobex.drasator.process;

public interface ProcessListener {
    /**
     * Notification that the process has started.
     */
    void onStart(ProcessInfo pinfo);

    /**
     * Notification that the process has ended.
     */
	default void onEnd(ProcessInfo pinfo) {
		// noop
	}

	ProcessListener NONE = new ProcessListener() {
        @Override
        public void onStart(final ProcessInfo pinfo) {
            // no-op
        }

		@Override
		public void onEnd(ProcessInfo pinfo) {
			// no-op
		}
	};

	static ProcessListener both(ProcessListener first, ProcessListener second) {
		// Checks for NONE by identity, so a merge with NONE returns the other listener unwrapped;
		// merging NONE with NONE returns NONE.
		if (first == NONE) {
			return second;
		}

		if (second == NONE) {
			return first;
		}

		return new ProcessListener() {
			@Override
            public void onStart(ProcessInfo pinfo) {
				// The first listener is always called before the second, and an exception from the
				// first means the second is not called.
				first.onStart(pinfo);
				second.onStart(pinfo);
			}

			@Override
			public void onEnd(ProcessInfo pinfo) {
				first.onEnd(pinfo);
				second.onEnd(pinfo);
			}
		};
	}
}
