// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.Term
package com.clarkparsia.pellet.api.term;

/**
 * A term of the Pellet API: Term.
 */
public interface Term {
    /**
     * Whether the term is a variable of a query or rule.
     */
    default boolean isVariable() {
        return this instanceof com.clarkparsia.pellet.api.term.entity.Variable;
    }

    /**
     * @return true if the term is a named entity (not a variable nor an anonymous or complex term)
     */
    default boolean isNamed() {
        return this instanceof com.clarkparsia.pellet.api.term.entity.NamedEntity;
    }

    /**
     * Accept a visitor that returns a value.
     */
    <T> T accept(com.clarkparsia.pellet.api.term.visitor.TermVisitor<T> theVisitor);

    /**
     * Accept a visitor that returns nothing.
     */
    void accept(com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid theVisitor);
}
