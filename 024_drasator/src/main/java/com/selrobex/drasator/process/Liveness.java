package com.selrobex.drasator.process;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;

import java.util.Optional;

/**
 * <p>A {@link com.selrobex.common.cancellation.CancelCheck} composite for promoting {@link ProcessInfo}
 * progress information.</p>
 */
public interface Liveness extends CancelCheck {
	/**
	 * <p>Returns a {@link ProgressReporter} (or an empty {@link Optional}) responsible for keeping the progress of an
	 * ongoing process.  Repeated calls should return the same instance.</p>
	 */
	Optional<ProgressReporter> reporter();

    default CancelCheck wrapped() {
        return this;
    }

	static Liveness wrap(final CancelCheck cp, final ProgressReporter reporter) {
		return new Liveness() {
			@Override
			public void check() {
				cp.check();
			}

			@Override
			public boolean isCancelled() {
				return cp.isCancelled();
			}

			@Override
			public Optional<ProgressReporter> reporter() {
				// A null reporter gives an empty Optional; otherwise every call returns the same
				// reporter instance.
				return Optional.ofNullable(reporter);
			}

			@Override
			public String getCancellationMessage() {
				// The message is passed on only once cp reports cancelled; before that this
				// returns null whatever cp holds.
				return cp.isCancelled() ? cp.getCancellationMessage() : null;
			}

            @Override
            public CancelCheck wrapped() {
                // Unwraps through nested Liveness wrappers, so wrapping a wrapper still returns
                // the innermost CancelCheck rather than another wrapper.
                if (cp instanceof Liveness) {
                    return ((Liveness) cp).wrapped();
                } else {
                    return cp;
                }
            }
		};
	}

    static Liveness wrap(CancelCheck cp) {
        return wrap(cp, null);
    }

	/**
	 * Never cancelled, check() never throws, and no progress is reported.
	 */
	Liveness DUMMY = new Liveness() {
		@Override
		public void check() { }

		@Override
		public boolean isCancelled() { return false; }

		@Override
		public String getCancellationMessage() { return null; }

		@Override
		public Optional<ProgressReporter> reporter() { return Optional.empty(); }
	};

	static Liveness dummy() {
		return DUMMY;
	}
}
