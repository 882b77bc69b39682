/*
 * Shutdown requests use a one-constant message type whose value() is always 1100.
 */
package com.selrobex.drasator.protocols.admin;

import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

/**
 * <p>The packet type used for shutdown requests</p>
 */
public enum Shutdown implements MessageType {
	PacketType,

	;

	private interface Code {
		int VALUE = 1100;
	}

	/**
	 * This range holds only 1100, the same code value() returns.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.singleton(1100);

	@Override
	public int value() {
		return Code.VALUE;
	}
}
