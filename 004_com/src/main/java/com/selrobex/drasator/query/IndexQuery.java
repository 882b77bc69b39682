package com.selrobex.drasator.query;

import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryResult;

/**
 * <p>A representation of a query executed directly against the indexes.</p>
 * <p>It is the read query that the server's protocols and the kernel's callers take ({@link ReadQuery}).</p>
 */
public interface IndexQuery<T extends QueryResult> extends ReadQuery<T> {

	/**
	 * Sentinel for limit() meaning rows are not capped. It is negative so that a real limit of
	 * zero stays distinct.
	 */
	public static final long NO_LIMIT = -1L;

	/**
	 * Sentinel for offset() meaning no rows are skipped.
	 */
	public static final long NO_OFFSET = -1L;

	boolean isAsk();

	boolean isGraph();

	boolean isSelect();

	boolean isPath();

	IndexQuery<T> limit(long theLimit);

	long limit();

	IndexQuery<T> offset(long theOffset);

	long offset();

	@Override
	IndexQuery<T> timeout(long theTimeout);

	@Override
	IndexQuery<T> dataset(Dataset theDatasets);
}
