package com.selrobex.drasator.plan.filter.functions;

import com.google.common.annotations.Beta;
import com.google.common.collect.Range;

import java.util.List;

import org.openrdf.model.Value;

/**
 * Represents an arbitrary function which evaluates an array of {@link Value}s and
 * returns a result.
 *
 */
public interface Function {

	/**
	 * Returns the name (i.e. URI) which is used as an identifier.
	 * 
	 * @return the name/identifier
	 */
	String getName();

	/**
	 * Returns all names (i.e. URIs) which can be used to refer to this function
	 * @return the names/identifiers
	 */
	List<String> getNames();

	/**
	 * Evaluates the function over the given arguments.
	 * 
	 * @param theArgs the array of arguments.
	 * @return the result of the function
	 * @throws FunctionEvaluationException thrown if the arguments cannot be evaluated or the result cannot be calculated.
	 */
	Value evaluate(Value... theArgs) throws FunctionEvaluationException;

	/**
	 * Returns an initialized copy of the Function. By default no action is performed, but this method is
	 * called before a Function is used.  If the function is re-used between
	 * executions then any state should be cleared per call to this method.
	 * 
	 * <p>
	 * <strong>Experimental</strong> : This method is experimental and may be removed in future.
	 * </p>
	 */
	@Beta
	Function initialize();
	
	/**
	 * Argument counts evaluate accepts. AbstractFunction rejects any other count with
	 * FunctionEvaluationException.
	 */
	Range<Integer> getArity();
}
