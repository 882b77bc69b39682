package com.selrobex.drasator.search;

/**
 * Interface for highlighting text that's matched by a search result.
 *
 */
@FunctionalInterface
public interface HighlightFunction {

	/**
	 * Create and return a string with terms highlighted from the given <code>theText</code>
	 * 
	 * @param theText A string to find any search matches within and highlight the matching terms
	 * @param theMaxLength the maximum length of the highlighting fragment
	 * @return a highlighted string, or null if no fragment was found based on the query
	 */
	String highlight(String theText, int theMaxLength);

}
