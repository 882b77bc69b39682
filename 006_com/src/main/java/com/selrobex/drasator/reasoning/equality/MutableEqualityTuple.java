package com.selrobex.drasator.reasoning.equality;

/**
 * An {@link EqualityTuple} whose two IDs can be set, e.g. to reuse one tuple as the target of repeated skips.
 */
public interface MutableEqualityTuple extends EqualityTuple {

	void setID(long theID);

	void setCanonical(long theCanonical);
}
