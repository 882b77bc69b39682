package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Collection;

/**
 * Remove statements from the database.
 */
public interface Remover {

	/**
	 * Remove a single statement in the database
	 *
	 * @throws DrasatorException
	 */
	Remover statement(final Statement theStatement) throws DrasatorException;

	/**
	 * Remove statements that match the given <code>subject</code>, <code>predicate</code>, <code>object</code>, and <code>context</code> from
	 * the database
	 *
	 * @param theSubject the resource to match.  If <code>null</code>, no constraint will be added.
	 * @param thePredicate the resource to match.  If <code>null</code>, no constraint will be added.
	 * @param theObject the resource to match.  If <code>null</code>, no constraint will be added.
	 * @param theContexts the resources to match.  If not given, no constraint will be added.
	 * @throws DrasatorException
	 */
	Remover statements(Resource theSubject, IRI thePredicate, Value theObject, Resource... theContexts) throws DrasatorException;

	/**
	 * Remove statements in the context <code>theContext</code>
	 *
	 * @throws DrasatorException
	 */
	Remover context(final Resource theContext) throws DrasatorException;

	/**
	 * Remove all statements in the collection from the set of graphs.  If no graphs are specified, the statements will be removed from
	 * the default (and only) graph in the database.
	 *
	 * @throws DrasatorException
	 */
	Remover graph(Collection<Statement> theGraph, Resource... theContexts) throws DrasatorException;

	/**
	 * Removes all of the statements from the database
	 *
	 * @throws DrasatorException
	 */
	Remover all() throws DrasatorException;

	/**
	 * Return an {@link IO}.  Will be configured (i.e have context, graph, silent etc ...) using the parameters set with Remover
	 *
	 * @return the configured {@link IO}
	 */
	IO io() throws DrasatorException;

}
