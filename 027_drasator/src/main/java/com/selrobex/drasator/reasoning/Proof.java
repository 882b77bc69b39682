package com.selrobex.drasator.reasoning;

import com.selrobex.common.openrdf.util.Expression;

import org.openrdf.model.Statement;

/**
 * Represents a full proof for a query or consistency proof.
 * 
 */

public interface Proof extends ProofElement {

	/**
	 * Returns an {@link Iterable} of all unique {@link Expression}s in the Proof.
	 * 
	 * @return an Iterable of all Proof Expressions
	 */
	Iterable<Expression> getExpressions();

	/**
	 * Returns an {@link Iterable} of all unique {@link Statement}s in the Proof.
	 * 
	 * @return an Iterable of all Proof statements
	 */
	Iterable<Statement> getStatements();	

	/**
	 * Returns an {@link Iterable} of all unique {@link Expression}s in the Proof with a given {@link ProofNodeStatus}
	 * 
	 * @param theStatus the status to search
	 * 
	 * @return an Iterable of all Proof Expressions
	 */
	Iterable<Expression> getExpressions(ProofNodeStatus theStatus);
	
	/**
	 * Returns an {@link Iterable} of all unique {@link Statement}s in the Proof with a given {@link ProofNodeStatus}
	 * 
	 * @param theStatus the status to search
	 * 
	 * @return an Iterable of all Proof statements
	 */
	Iterable<Statement> getStatements(ProofNodeStatus theStatus);

}
