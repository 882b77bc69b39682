package com.selrobex.drasator.protocols.http.server.spec.admin;

import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.admin.AdminPacketType;

/**
 * <p>A set of internal administrative message types only supported by the Netty HTTP server.</p>
 *
 */
enum HttpOnlyAdminMessageTypes implements MessageType {
	/** Check if a user credentials are valid */
	UserIsValid(AdminPacketType.VALUE_RANGE.upperEndpoint() + 1);


	/** The internal integer value */
	private final int mValue;

	HttpOnlyAdminMessageTypes(final int theVal) {
		mValue = theVal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int value() {
		// UserIsValid is one above the upper endpoint of AdminPacketType.VALUE_RANGE, so it never
		// falls inside that range.
		return mValue;
	}
}
