package com.selrobex.drasator.query;

import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryResult;

public interface ReadQuery<T extends QueryResult> extends Query<T>  {
	/**
	 * Constant specifying that no limit is set for the query.
	 */
	long NO_LIMIT = -1;

	/**
	 * Constant specifying that no offset is set for the query.
	 */
	long NO_OFFSET = -1;

	public boolean isAsk();

	public boolean isGraph();

	public boolean isSelect();

	public boolean isPath();

	/**
	 * Defaults to false, so implementations that have no plan form need not override it.
	 */
	default boolean isPlan() {
		return false;
	}

	/**
	 * Returns a ReadQuery so calls can be chained; NO_LIMIT (-1) means no limit is applied.
	 */
	public ReadQuery<T> limit(long val);

	public long limit();

	public ReadQuery<T> offset(long val);

	public long offset();

	@Override
	public ReadQuery<T> timeout(long val);

	@Override
	public ReadQuery<T> dataset(final Dataset theDataset);
}
