package com.selrobex.drasator.query;

import com.google.common.collect.ImmutableList;

import org.openrdf.query.QueryResult;

/**
 * <p>
 * A prepared query which has been parsed.
 * </p>
 *
 */
public interface IndexQuery<T extends QueryResult> extends com.selrobex.drasator.query.Query<T> {

    /**
     * A value of -1 marks an unset limit; no real row count is negative, so it cannot be mistaken
     * for one.
     */
    public static final long NO_LIMIT = -1;
    /**
     * Likewise, -1 marks an unset offset, distinct from an explicit offset of 0.
     */
    public static final long NO_OFFSET = -1;

	/**
	 * Returns true if this query is a boolean query
	 *
	 * @return boolean
	 */
	boolean isAsk();

	/**
	 * Whether or not this query is a GRAPH query
	 *
	 * @return whether this query is a GRAPH query
	 */
	boolean isGraph();

	/**
	 * Whether or not this query returns a SELECT query
	 *
	 * @return whether this query returns a SELECT query
	 */
	boolean isSelect();

    /**
     * Add a limit to this query
     *
     * @param limit the limit value
     * @return a modified query with the limit in place
     */
	public IndexQuery limit(long limit);

    /**
     * Add an offset to this query
     *
     * @param offset the offset value
     * @return a modified query with the offset in place
     */
	public IndexQuery offset(long offset);

    /**
     * Get the projected columns for this query (if it is a SELECT query)
     *
     * @return the configured projection for this query
     */
    public ImmutableList<String> getProjection();

}
