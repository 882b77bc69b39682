/*
 * Adapts a general connection to a reasoning connection and hands it to subclasses through the
 * abstract execute overload.
 */
package com.selrobex.drasator.cli.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ReasonableConnectionCommand;

/**
 * <p>
 * Base command that operates on Reasoning Connections
 * </p>
 *
 */
public abstract class ReasoningConnectionCommand extends ReasonableConnectionCommand<Void> {

	public ReasoningConnectionCommand(PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * Final, so every subclass receives the reasoning view; a failed as() call becomes an
	 * IllegalStateException that keeps the original exception as its cause.
	 */
	@Override
	public final void execute(Connection theConn) throws DrasatorException {
		ReasoningConnection aReasoningConn = null;
		try {
			aReasoningConn = theConn.as(ReasoningConnection.class);
		}
		catch (Exception e) {
			throw new IllegalStateException(get("reasoning.connection.error"), e);
		}

		// The static type ReasoningConnection selects the abstract overload, not this method.
		execute(aReasoningConn);
	}

	protected abstract void execute(final ReasoningConnection theConn) throws DrasatorException;
}
