package com.selrobex.drasator.plan.filter.functions;

/**
 * Namespace for important functions in ARQ
 *
 */
public interface AFN {
	/**
	 * ARQ Function extension namespace
	 */
	public static final String NS = "http://jena.hpl.hp.com/ARQ/function#";
}
