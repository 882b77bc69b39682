/*
 * Builds immutable axioms from statements: a general axiom over any statement set, and a named
 * class whose one statement types its IRI as owl:Class. Equality and hashing of both depend only
 * on the statement set.
 */
package com.drasator.stark;

import com.drasator.stark.vocabs.RDF;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Factories for {@link Axiom}s.
 */
public final class Axioms {

    /**
     * Throwing also stops reflective instantiation of this holder of static factories.
     */
    private Axioms() {
        throw new AssertionError();
    }

    /**
     * The axiom made of the statements.
     */
    @Nonnull
    public static Axiom fromStatements(@Nonnull final Iterable<Statement> theStatements) {
        // ImmutableSet.copyOf drops duplicate statements, keeps the order in which they are first
        // seen and rejects null elements, so later changes to the input do not reach the axiom.
        return new GraphAxiom(ImmutableSet.copyOf(theStatements));
    }

    /**
     * The named class with the IRI, as a class expression: its statement declares the IRI an owl:Class.
     */
    @Nonnull
    public static Axiom.ClassExpression namedClass(@Nonnull final IRI theClass) {
        return new NamedClass(theClass);
    }

    private static class GraphAxiom implements Axiom {

        private final Set<Statement> mStatements;

        GraphAxiom(final Set<Statement> theStatements) {
            mStatements = theStatements;
        }

        @Nonnull
        @Override
        public Set<Statement> statements() {
            return mStatements;
        }

        @Override
        public boolean equals(final Object theObj) {
            // Compares with any Axiom by its statement set, so a named class equals a plain axiom
            // built from its one statement.
            return theObj instanceof Axiom && mStatements.equals(((Axiom) theObj).statements());
        }

        @Override
        public int hashCode() {
            return mStatements.hashCode();
        }

        @Override
        public String toString() {
            return mStatements.toString();
        }
    }

    private static final class NamedClass extends GraphAxiom implements Axiom.ClassExpression {

        private final IRI mClass;

        NamedClass(final IRI theClass) {
            // requireNonNull fails at once on a null IRI, before the statement is built.
            super(ImmutableSet.of(Values.statement(Objects.requireNonNull(theClass), RDF.TYPE, OWL.CLASS)));
            mClass = theClass;
        }

        @Nonnull
        @Override
        public Resource mainNode() {
            return mClass;
        }
    }
}
