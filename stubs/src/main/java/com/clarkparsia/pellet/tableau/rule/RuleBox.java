// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.tableau.rule.RuleBox
package com.clarkparsia.pellet.tableau.rule;

import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.tableau.Box;

/**
 * The rules of a knowledge base.
 */
public interface RuleBox extends Box<Rule> {
}
