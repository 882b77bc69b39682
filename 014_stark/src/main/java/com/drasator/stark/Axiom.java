package com.drasator.stark;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * An OWL axiom or expression given by its RDF statements (as read by an OWL reader: see {@link Axioms}).
 */
public interface Axiom extends Iterable<Statement> {

    /**
     * The statements that make up the axiom.
     */
    @Nonnull
    Set<Statement> statements();

    @Nonnull
    @Override
    default Iterator<Statement> iterator() {
        return statements().iterator();
    }

    /**
     * A class expression: a named class, or a complex class expression whose main node is the resource the
     * statements describe.
     */
    interface ClassExpression extends Axiom {

        /**
         * The resource standing for the class: the IRI of a named class, or the (blank) node the statements describe.
         */
        @Nonnull
        Resource mainNode();
    }
}
