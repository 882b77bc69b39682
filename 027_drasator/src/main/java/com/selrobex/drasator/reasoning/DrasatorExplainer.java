package com.selrobex.drasator.reasoning;

import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.drasator.DrasatorException;

import java.util.Collection;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;

/**
 *	Interface to the proofing system.
 * 
 */

public interface DrasatorExplainer {

	/**
	 * Get the {@link Proof} for a single {@link Statement}
	 * 
	 * @param theStatement the statement to explain
	 * @return the proof of theStatement
	 * @throws DrasatorException if an error occurs
	 */
	Proof explain(Statement theStatement) throws DrasatorException;
	
	/**
	 * Get the {@link Proof} for a query
	 * 
	 * @param theQuery the query to proof
	 * @return the Proof of theQuery
	 * @throws DrasatorException if an error occurs
	 */
	Proof explain(Expression theQuery) throws DrasatorException;
	
	/**
	 * Get a {@link Proof} for the consistency of the database
	 * 
	 * @return the Proof why the database is not consistent, can be empty if the db is consistent
	 * @throws DrasatorException if an error occurs
	 */
	Proof explainInconsistency() throws DrasatorException;

	/**
	 * Get a {@link Proof} for the consistency of the database using only <code>theContexts</code>. 
	 * 
	 * @param theContexts the contexts to proof with
	 * @return the Proof why the database is not consistent, can be empty if the db is consistent
	 * @throws DrasatorException if an error occurs
	 */
	Proof explainInconsistency(Collection<URI> theContexts) throws DrasatorException;
}
