/*
 * Lets a SNARL-backed connection be viewed as an ICV connection. canView accepts only
 * SNARLConnection instances asked for ICVConnection or a supertype, and as casts unconditionally,
 * so it relies on that check first.
 */
package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;

final class ICVConnectionView implements ConnectionView<SPECConnection, ICVConnection> {
	@Override
	public ICVConnection as(final SPECConnection theV) {
		return new SNARLICVConnection((SNARLConnection) theV);
	}

	@Override
	public boolean canView(final SPECConnection theConnection, final Class<ICVConnection> theView) {
		return SNARLConnection.class.isInstance(theConnection) &&
				theView.isAssignableFrom(ICVConnection.class);
	}
}
