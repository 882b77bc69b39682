/*
 * Namespace prefix to which the AFN functions append their local names.
 */
package com.selrobex.drasator.plan.filter.functions.afn;

public interface AFN {
	
	String NS = "http://jena.hpl.hp.com/ARQ/function#";

}
