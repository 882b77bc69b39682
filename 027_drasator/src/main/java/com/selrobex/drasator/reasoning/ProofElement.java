package com.selrobex.drasator.reasoning;

/**
 * <p>
 * 	A node in a proof tree.
 * </p>
 * 
 */

public interface ProofElement {
	
	Iterable<ProofNode> getChildren();
	
	/**
	 * Lets callers test for children without iterating getChildren.
	 */
	boolean hasChildren();
}
