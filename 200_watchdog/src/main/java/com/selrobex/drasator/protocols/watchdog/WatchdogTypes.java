/*
 * Defines one watchdog constant, DBMSInfo, that serves as both RPC message type and datatype, with
 * integer code 500.
 */
package com.selrobex.drasator.protocols.watchdog;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

public enum WatchdogTypes implements MessageType, Datatype {
	DBMSInfo(Consts.DBMS_INFO);

	private final int mValue;

	WatchdogTypes(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	public interface Consts {
		int BASE = 500;

		int DBMS_INFO = BASE;

		/**
		 * The closed range runs from BASE to the highest code, so it holds only 500.
		 */
		Range<Integer> VALUE_RANGE = Range.closed(BASE, DBMS_INFO);
	}
}
