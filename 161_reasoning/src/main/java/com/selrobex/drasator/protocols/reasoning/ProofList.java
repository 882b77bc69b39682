/*
 * Collects proofs in a growable list, in insertion order, which callers extend through add.
 */
package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.drasator.reasoning.Proof;
import com.google.common.collect.Lists;

import java.util.List;

public final class ProofList {

	private final List<Proof> mProofs;

	public ProofList() {
		mProofs = Lists.newArrayList();
	}

	public ProofList(Iterable<Proof> theProofs) {
		mProofs = Lists.newArrayList(theProofs);
	}

	public void add(Proof theProof) {
		mProofs.add(theProof);
	}

	/**
	 * Returns the backing list itself, so edits made through it change this object.
	 */
	public List<Proof> getProofs() {
		return mProofs;
	}
}
