package com.selrobex.common.rdf;

import com.selrobex.common.iterations.Iteration;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * An iteration over a set of {@link Statement statements}
 */
public interface StatementIteration<E extends Throwable> extends Iteration<Statement, E> {

	/**
	 * All of the namespaces that this iterator traverses statements using.  Implementations may or may not return {@code
	 * null}, if the namespaces are not available, etc, and it is better to return no namespaces than not to use the
	 * iteration, {@link com.google.common.collect.ImmutableList#of()} should be used.
	 * 
	 * @return the namespaces that this iterator is accessing statements using.
	 */
	Iterable<Namespace> namespaces() throws E;

}
