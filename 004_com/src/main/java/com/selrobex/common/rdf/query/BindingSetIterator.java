package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * <p>Iterator over binding sets which also exposes the names of the result's variables</p>
 */
public interface BindingSetIterator extends CloseableIterator<BindingSet> {

	/**
	 * Return the names of all the variables which are bound in the binding set.
	 *
	 * @return the list of variable names
	 */
	@Nonnull
	List<String> variables() throws QueryExecutionFailure;
}
