// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.rule.RuleFactory
package com.clarkparsia.pellet.api.term.rule;

import com.clarkparsia.pellet.api.query.ConstructQuery;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Reads rules from queries.
 */
public final class RuleFactory {

    private RuleFactory() {
        throw new AssertionError();
    }

    /**
     * The rule whose body is the pattern of the construct query and whose head is its template.
     *
     * @throws IllegalArgumentException if an atom of the pattern or template cannot be a rule atom (e.g. a negation
     *                                  or a union)
     */
    public static Rule convert(final ConstructQuery theQuery) {
        return TermFactory.rule(ruleAtoms(Lists.newArrayList(theQuery.getBody())), ruleAtoms(theQuery.getTemplate()));
    }

    private static List<RuleAtom> ruleAtoms(final List<QueryAtom> theAtoms) {
        final List<RuleAtom> aResult = Lists.newArrayList();
        for (QueryAtom aAtom : theAtoms) {
            if (aAtom instanceof QueryAnd) {
                aResult.addAll(ruleAtoms(((QueryAnd) aAtom).getArgs()));
            }
            else if (aAtom instanceof RuleAtom) {
                aResult.add((RuleAtom) aAtom);
            }
            else {
                throw new IllegalArgumentException("Not a rule atom: " + aAtom);
            }
        }
        return aResult;
    }
}
