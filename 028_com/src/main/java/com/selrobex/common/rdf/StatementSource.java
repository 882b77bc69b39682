package com.selrobex.common.rdf;

import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Resource;

import java.io.Closeable;
import java.util.List;

/**
 * Class for exposing a source of statements
 */
public interface StatementSource extends Closeable {
	/**
	 * This value is returned by estimatedCount when the size is unknown. write() compares against
	 * -1 to choose a progress monitor with no total.
	 */
	long NO_ESTIMATE = -1;

	StatementIterator statements();

	Resource getContext();

	List<RDFStream> streams();

	/**
	 * By default a source gives no estimate.
	 */
	default long estimatedCount() {
		return NO_ESTIMATE;
	}

	/**
	 * Indicates if this source contains virtual assertions
	 *
	 * @return {@code true} if this source containes virtual assertions, {@code false} otherwise
	 */
	default boolean containsVirtual() {
		return false;
	}

	/**
	 * Indicates if this source keeps the entire set of statements (or parts of the statements) in memory
	 *
	 * @return {@code true} if this set is memory based, {@code false} otherwise
	 */
	default boolean inMemory() {
		return false;
	}
}
