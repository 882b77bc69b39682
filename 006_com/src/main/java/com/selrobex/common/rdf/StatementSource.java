package com.selrobex.common.rdf;

import com.selrobex.common.base.Closeable;

import java.io.IOException;

import org.openrdf.model.Resource;

/**
 * Interface for delivering sequential access to a set of statements.
 *
 */
public interface StatementSource extends Closeable {

	/**
	 * Return an iteration over this source's statements
	 *
	 * @param <E>
	 * @return
	 */
	<E extends Exception> StatementIteration<E> iteration() throws IOException;

	/**
	 * Return the context in which the statements in this source occur
	 *
	 * @return
	 */
	Resource getContext();

	/**
	 * Close the resources backing the source
	 */
	void close() throws IOException;
	
}
