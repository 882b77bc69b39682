package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;

import java.util.List;

/**
 * Class for the base evaluated functions
 *
 */
public interface Function extends Expression {

	/**
	 * Return the main name of this function
	 *
	 * @return the main name
	 */
	String getName();

	/**
	 * Has a name as well as an array of extension namespace names.
	 * Must not be null, and the returned array must have at least one element,
	 * which will be the main name.
	 *
	 * @return (Never null.) Main namespace name first, independent naming methods next.
	 */
	List<String> getNames();

	 /**
	  * This is a hook with no required work; the default does nothing.
	  */
	 default void initialize() {
	}

	/**
	 * The return type is narrowed so a copy can be used wherever a Function is required.
	 */
	@Override
	Function copy();
}
