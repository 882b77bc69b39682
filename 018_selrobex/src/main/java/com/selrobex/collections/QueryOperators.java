package com.selrobex.collections;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.openrdf.query.algebra.Compare.CompareOp;

/**
 * The comparison operators a collection query may use as keys of an operator object, e.g.
 * <code>{"age": {"$gt": 30}}</code>, and the SPARQL comparison each one stands for.
 */
public final class QueryOperators {

	private static final QueryOperators INSTANCE = new QueryOperators();

	private static final Map<String, CompareOp> OPERATORS = ImmutableMap.<String, CompareOp>builder()
	                                                                    .put("$eq", CompareOp.EQ)
	                                                                    .put("$ne", CompareOp.NE)
	                                                                    .put("$lt", CompareOp.LT)
	                                                                    .put("$lte", CompareOp.LE)
	                                                                    .put("$gt", CompareOp.GT)
	                                                                    .put("$gte", CompareOp.GE)
	                                                                    .build();

	private QueryOperators() {
	}

	public static QueryOperators getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether the key names a comparison operator
	 */
	public static boolean isOperator(final String theKey) {
		return theKey != null && OPERATORS.containsKey(theKey);
	}

	/**
	 * The comparison an operator key stands for
	 * @throws IllegalArgumentException if the key is not an operator
	 */
	public CompareOp getCompareOp(final String theOperator) {
		CompareOp aOp = OPERATORS.get(theOperator);
		if (aOp == null) {
			throw new IllegalArgumentException("Unknown query operator: " + theOperator);
		}
		return aOp;
	}
}
