package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.stream.Stream;

/**
 * Get statements from the database.
 *
 */
public interface Getter {

	/**
	 * Get statements that match the given <code>subject</code>
	 *
	 * @param theSubject the resource to match.  If <code>null</code>, no constraint will be added.
	 * @throws DrasatorException
	 */
	Getter subject(Resource theSubject) throws DrasatorException;

	/**
	 * Get statements that match the given <code>predicate</code>
	 *
	 * @param thePredicate the resource to match.  If <code>null</code>, no constraint will be added.
	 * @throws DrasatorException
	 */
	Getter predicate(IRI thePredicate) throws DrasatorException;

	/**
	 * Get statements that match the given <code>object</code>
	 *
	 * @param theObject the resource to match.  If <code>null</code>, no constraint will be added.
	 * @throws DrasatorException
	 */
	Getter object(Value theObject) throws DrasatorException;

	/**
	 * Get statements that match the given <code>context</code>
	 *
	 * @param theContext the resource to match.  If <code>null</code>, no constraint will be added.
	 * @throws DrasatorException
	 */
	Getter context(Resource theContext) throws DrasatorException;

	/**
	 * Get the statements that match the given <code>subject</code>, <code>predicate</code>, <code>object</code>, and <code>context</code>.
	 *
	 * If all of the parameters are <code>null</code>, the method will return all of the statements
	 *
	 * @param theSubject the resource to match.  If <code>null</code>, no constraint will be added.
	 * @param thePredicate the resource to match.  If <code>null</code>, no constraint will be added.
	 * @param theObject the resource to match.  If <code>null</code>, no constraint will be added.
	 * @param theContext the resource to match.  If <code>null</code>, no constraint will be added.
	 *
	 * @return a stream of matching statements
	 * @throws DrasatorException
	 */
	Stream<Statement> statements(Resource theSubject, IRI thePredicate, Value theObject, Resource theContext) throws DrasatorException;

    /**
	 * Returns whether any statement matches the constraints set on this getter.
	 */
    boolean ask() throws DrasatorException;

	/**
	 * Returns whether the given statement is in the database.
	 */
	boolean ask(Statement statement) throws DrasatorException;

    /**
	 * Returns the statements which match the constraints set on this getter.
	 *
	 */
	Stream<Statement> statements() throws DrasatorException;

	/**
	 * Set whether or not the retrieved data includes inferred statements.
	 *
	 * @param theReasoning <code>true</code> to get entailed statements, <code>false</code> for only explicitly stated statements
	 */
	Getter reasoning(boolean theReasoning);

	/**
	 * Reset the constraints i.e. <code>predicate</code>, <code>object</code> etc ...
	 *
	 */
	void reset() throws DrasatorException;
}
