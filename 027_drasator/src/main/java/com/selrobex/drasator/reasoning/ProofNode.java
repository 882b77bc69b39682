package com.selrobex.drasator.reasoning;

import com.selrobex.common.openrdf.util.Expression;

/**
 * Represents a statement in a proof
 * 
 */

public interface ProofNode extends ProofElement {

	/**
	 * Get the expression of the node
	 * 
	 * @return the representation of this node
	 */
	Expression getExpression();
	
	/**
	 * Get the status
	 * 
	 * @return the status
	 */
	ProofNodeStatus getStatus();

}
