package com.selrobex.common.rdf.query;

import java.util.List;

import com.selrobex.common.iterations.Iteration;

import org.openrdf.query.BindingSet;

/**
 * An iteration over the rows of a tuple result, which knows the result's variables.
 */
public interface BindingSetIteration<E extends Throwable> extends Iteration<BindingSet, E> {

	/**
	 * The names of the result's variables, in order.
	 */
	List<String> getBindingNames() throws E;
}
