/*
 * Two proof datatypes with ids 6000 and 6001. VALUE_RANGE covers exactly BASE to BASE + 1, so
 * adding a constant also means widening that range.
 */
package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.common.protocols.rpc.Datatype;
import com.google.common.collect.Range;

public enum ProofPacketTypes
		implements Datatype {

	Proof(Consts.PROOF),
	ExplanationRequest(Consts.EXPLANATION_REQUEST);

	private final int mValue;

	private ProofPacketTypes(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	public interface Consts {
		int BASE = 6000;

		int PROOF = BASE;
		int EXPLANATION_REQUEST = BASE + 1;

		Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE, Consts.BASE + 1);
	}
}
