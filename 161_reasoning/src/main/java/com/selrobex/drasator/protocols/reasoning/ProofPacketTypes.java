/*
 * Datatype codes for proof packets start at 6000, and each constant returns its value from Consts.
 */
package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.common.protocols.rpc.Datatype;
import com.google.common.collect.Range;

public enum ProofPacketTypes implements Datatype {
	Proof(Consts.PROOF),
	ExplanationRequest(Consts.EXPLANATION_REQUEST);

	private final int mValue;

	ProofPacketTypes(int theValue) {
		mValue = theValue;
	}

	public int value() {
		return mValue;
	}

	public static interface Consts {
		int BASE = 6000;
		int PROOF = BASE;
		int EXPLANATION_REQUEST = BASE + 1;

		/**
		 * The closed range 6000..6001 spans exactly both codes and has to grow if a type is added.
		 */
		Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE, Consts.EXPLANATION_REQUEST);
	}
}
