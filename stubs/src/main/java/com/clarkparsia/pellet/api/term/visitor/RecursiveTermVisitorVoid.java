// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.visitor.RecursiveTermVisitorVoid
package com.clarkparsia.pellet.api.term.visitor;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;

import java.util.Map;

/**
 * A visitor that, for each term it is not told otherwise about, visits the terms the term is made of, depth first.
 */
public class RecursiveTermVisitorVoid extends BaseTermVisitorVoid {

    @Override
    protected void defaultVisit(final Term theTerm) {
        if (theTerm instanceof AbstractTerm) {
            for (Object aComponent : ((AbstractTerm) theTerm).getComponents()) {
                visitComponent(aComponent);
            }
        }
    }

    private void visitComponent(final Object theComponent) {
        if (theComponent instanceof Term) {
            ((Term) theComponent).accept(this);
        }
        else if (theComponent instanceof Iterable) {
            // a collection, or a TermCollection (the body and head of a rule)
            for (Object aElement : (Iterable<?>) theComponent) {
                visitComponent(aElement);
            }
        }
        else if (theComponent instanceof Map) {
            for (Object aElement : ((Map<?, ?>) theComponent).values()) {
                visitComponent(aElement);
            }
        }
    }
}
