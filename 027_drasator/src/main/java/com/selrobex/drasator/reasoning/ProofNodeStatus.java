package com.selrobex.drasator.reasoning;

/**
 *	The status of a proof
 * 
 */
public enum ProofNodeStatus {
	
	/**
	 * The Statement exists in the database and is an asserted axiom
	 */
	ASSERTED, 
	/**
	 * The Statement does not exist in the database, but is an asserted axiom
	 */
	NOT_ASSERTED, 
	/**
	 * The Statement exists in the database and is derived as an inference
	 */
	INFERRED, 
	/**
	 * The Statement does not exist in the database but is an inferred axiom
	 */
	NOT_INFERRED;
}
