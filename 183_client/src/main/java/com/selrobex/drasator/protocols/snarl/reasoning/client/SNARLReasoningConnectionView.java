/*
 * Lets a generic connection be viewed as a reasoning connection; canView accepts only a SNARL
 * connection whose context has reasoning enabled, and as wraps it.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;

final class SNARLReasoningConnectionView implements ConnectionView<SPECConnection, ReasoningConnection> {

	@Override
	public ReasoningConnection as(SPECConnection theConn) {
		// No type check is made here, so a connection other than a SNARLConnection throws
		// ClassCastException unless canView was checked first.
		return new SNARLReasoningConnection((SNARLConnection) theConn);
	}

	@Override
	public boolean canView(SPECConnection theConnection, Class<ReasoningConnection> theView) {
		return SNARLConnection.class.isInstance(theConnection) && theView.isAssignableFrom(ReasoningConnection.class) && ((SNARLConnection) theConnection).getContext().isReasoningEnabled();
	}

}
