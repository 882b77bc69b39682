/*
 * Lets a SNARL connection be viewed as a ReasoningConnection, wrapping it in a new
 * SNARLReasoningConnection on every call to as.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;

final class SNARLReasoningConnectionView implements ConnectionView<SNARLConnection, ReasoningConnection> {
	@Override
	public ReasoningConnection as(SNARLConnection theConn) {
		return new SNARLReasoningConnection(theConn);
	}

	/**
	 * @see ConnectionView#canView(com.selrobex.drasator.api.Connection, java.lang.Class)
	 */
	@Override
	public boolean canView(SNARLConnection theConnection, Class<ReasoningConnection> theView) {
		// Null fails the instance check before getContext is reached. The view may be
		// ReasoningConnection or a supertype, and the context must report reasoning on.
		return SNARLConnection.class.isInstance(theConnection) &&
		       theView.isAssignableFrom(ReasoningConnection.class) &&
		       theConnection.getContext().isReasoning();
	}
}
