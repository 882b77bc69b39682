package com.selrobex.drasator.plan;

import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.Resource;

/**
 * Represents the application of security rules in the context of graph models.
 */
public interface GraphFilter {

	/**
	 * Returns true if the given graph in the given action is allowed
	 */
	boolean canAccess(ActionType theAction, Resource theURI);

	/**
	 * Returns a collection of resources expressing all the accesses of the given action
	 */
	Iterable<Resource> hasAccessTo(ActionType theAction);

	/**
	 * Lets callers skip filtering. Only a filter that admits every graph for every action should
	 * return true.
	 */
	default boolean isAllowAll() { return false; }


}
