package com.selrobex.drasator.reasoning.rule;

import com.clarkparsia.pellet.api.term.rule.Rule;

import org.openrdf.query.MalformedQueryException;

/**
 * Turns rule text in one syntax into Pellet's Rule; each implementation fixes the syntax.
 */
public interface RuleSyntaxParser {
	/**
	 * Parse the input string into a Rule
	 *
	 * @param theString the string representing a rule in some rule syntax
	 * @return the parsed rule in Pellet's internal rule format
	 * @throws MalformedQueryException on a parse error
	 */
	Rule parseRule(String theString) throws MalformedQueryException;
}
