package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.query.Dataset;

import java.io.InputStream;

/**
 * Defines the API for all read types of Queries.
 */
public interface ReadQuery<T> extends Query<T> {

	/**
	 * Special value for {@link #limit()} which indicates there is no explicit limit set with the query
	 */
	static final long NO_LIMIT = -1;

	/**
	 * Special value indicating that no offset has been configured
	 */
	static final long NO_OFFSET = -1;

	/**
	 * Performs an execution of the query, streaming the results to the user in the given format.
	 *
	 * @throws DrasatorException
	 */
	InputStream execute(final FileFormat theFormat) throws DrasatorException;

	/**
	 * Returns the currently configured limit on the number of results of the query.
	 *
	 * @return the configured limit or {@link #NO_LIMIT} if no explicit limit has been configured
	 */
	default long limit() {
		// -1, not 0, marks "no limit". This default ignores limit(long), so implementations that
		// store a limit must override it.
		return NO_LIMIT;
	}

	/**
	 * Returns the currently configured offset on the query results.
	 *
	 * @return the configured offset or {@link #NO_OFFSET} if no explicit offset has been configured
	 */
	default long offset() {
		// Like limit(), -1 means no offset, and the default ignores offset(long).
		return NO_OFFSET;
	}

	/**
	 * Limit the number of results retrieved for the query.  This can be used is conjunction with {@link #offset(long)} to support
	 * paging of large queries.
	 */
	ReadQuery<T> limit(long theLimit);

	/**
	 * Offset the <code>theOffset</code> results for the query.
	 */
	ReadQuery<T> offset(long theOffset);

	/**
	 * Narrowed so dataset calls on a ReadQuery keep the ReadQuery type.
	 */
	@Override
	ReadQuery<T> dataset(Dataset theDataset);

}
