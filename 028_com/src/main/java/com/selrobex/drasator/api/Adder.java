package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Collection;

/**
 * Used for adding content to a database.
 */
public interface Adder  {

	/**
	 * Add a RDF statement to the database.
	 *
	 * @param theSubject	the statement's subject
	 * @param thePredicate	the statement's predicate
	 * @param theObject		the statement's object
	 * @param theContexts	the context(s) for the statement
	 * @return a reference to this adder.
	 *
	 * @throws DrasatorException		If there is an error communicating with the database.
	 */
	Adder statement(Resource theSubject, IRI thePredicate, Value theObject, Resource... theContexts) throws DrasatorException;

	/**
	 * Add a RDF statement to the database.
	 *
	 * @param theStatement		the statement to add
	 * @return a reference to this adder.
	 *
	 * @throws DrasatorException		If there is an error communicating with the database.
	 */
	Adder statement(Statement theStatement) throws DrasatorException;

	/**
	 * Add a collection of RDF statements to the database.
	 *
	 * @param theCollection		the collection of statements
	 * @param theContexts		the context(s) for the statements
	 * @return a reference to this adder.
	 *
	 * @throws DrasatorException		If there is an error communicating with the database.
	 */
	Adder graph(Collection<Statement> theCollection, Resource... theContexts) throws DrasatorException;

	/**
	 * Adds statements from an external source.
	 *
	 * @return an IO instance to perform the statement addition with
	 * @throws DrasatorException     if there was an error creating the IO instance
	 */
	IO io() throws DrasatorException;
}
