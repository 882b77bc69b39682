package com.selrobex.drasator.plan.describe;

import com.selrobex.drasator.db.DatabaseOptions;

/**
 * <p>Returns all of the statements in a graph where the described node appears in the subject position.</p>
 *
 */
public class DefaultDescribeStrategy extends SingleQueryDescribeStrategy {
	/**
	 * The name is the default of the describe-strategy database option, so this strategy is used
	 * unless that option names another.
	 */
	public static final String NAME = DatabaseOptions.QUERY_DESCRIBE_STRATEGY.getDefaultValue();

	private final static String QUERY =
	    "construct { graph ?g { ?s ?p ?o } } " +
	    "where { graph ?g { ?s ?p ?o } }";

	public DefaultDescribeStrategy() {
		// Only ?s is bound, so only statements leading out of the resource are returned.
		super(QUERY, "s");
	}

	@Override
	public String getName() {
		return NAME;
	}
}
