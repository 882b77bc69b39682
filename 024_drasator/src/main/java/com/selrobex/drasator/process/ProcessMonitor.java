package com.selrobex.drasator.process;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.Cancellable;

public interface ProcessMonitor extends CancelCheck, Cancellable, Liveness, AutoCloseable {
	@Override
    void close();

	default void cancel() {
		// Cancelling without a reason passes an empty message, not null.
		cancel("");
	}

	/**
     * <p>Returns the info instance associated with this monitor.</p>
     *
     * @return a {@link ProcessInfo} instance.
     */
    ProcessInfo info();
}
