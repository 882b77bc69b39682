/*
 * Defines the pack HTTP module's message types. HealthCheck is the only constant, and it serves
 * both as a message type and as a datatype.
 */
package com.selrobex.drasator.pack.http;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;

public enum PackHttpTypes implements MessageType, Datatype {

	HealthCheck(Consts.HEALTH_CHECK);

	private final int mValue;

	PackHttpTypes(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * Plain int constants let code such as the healthcheck message range use the number without
	 * going through the enum.
	 */
	public interface Consts {
		int BASE_ID = 15000;

		int HEALTH_CHECK = BASE_ID;
	}
}
