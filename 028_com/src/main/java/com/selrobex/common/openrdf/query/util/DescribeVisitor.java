package com.selrobex.common.openrdf.query.util;

/**
 * Names of the variables a DESCRIBE query's parser makes for the resources to describe: each is
 * {@value #DESCRIBE_VAR_PREFIX} followed by a random suffix.
 */
public final class DescribeVisitor {

	public static final String DESCRIBE_VAR_PREFIX = "_describe_";

	private DescribeVisitor() {
	}

	/**
	 * Whether the variable name is one made for a DESCRIBE resource.
	 */
	public static boolean isDescribeName(final String theVarName) {
		return theVarName != null && theVarName.startsWith(DESCRIBE_VAR_PREFIX);
	}
}
