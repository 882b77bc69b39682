// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ClassExpression
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ClassExpression.
 */
public interface ClassExpression extends Type {
    /**
     * @return the intersection of this class and the given one, flattened, each class once
     */
    default ClassExpression and(final ClassExpression theOther) {
        final java.util.LinkedHashSet<ClassExpression> aArgs = new java.util.LinkedHashSet<>();
        for (ClassExpression aClass : new ClassExpression[] { this, theOther }) {
            if (aClass instanceof ObjectAnd) {
                aArgs.addAll(((ObjectAnd) aClass).getArgs());
            }
            else {
                aArgs.add(aClass);
            }
        }
        return aArgs.size() == 1 ? aArgs.iterator().next() : com.clarkparsia.pellet.api.term.TermFactory.and(aArgs);
    }

    /**
     * @return the axiom that this class is a subclass of the given one
     */
    default com.clarkparsia.pellet.api.term.axiom.SubClassOf subClassOf(final ClassExpression theSuper) {
        return com.clarkparsia.pellet.api.term.TermFactory.subClassOf(this, theSuper);
    }

    /**
     * @return the axiom that this class is equivalent to the given one
     */
    default com.clarkparsia.pellet.api.term.axiom.EquivalentClasses equivalentTo(final ClassExpression theOther) {
        return com.clarkparsia.pellet.api.term.TermFactory.equivalentClasses(this, theOther);
    }

    default com.clarkparsia.pellet.api.term.axiom.DisjointClasses disjointWith(final ClassExpression theOther) {
        return com.clarkparsia.pellet.api.term.TermFactory.disjointClasses(this, theOther);
    }

    default com.clarkparsia.pellet.api.term.query.DirectSubClassOf directSubClassOf(final ClassExpression theSuper) {
        return com.clarkparsia.pellet.api.term.TermFactory.directSubClassOf(this, theSuper);
    }

    default com.clarkparsia.pellet.api.term.query.StrictSubClassOf strictSubClassOf(final ClassExpression theSuper) {
        return com.clarkparsia.pellet.api.term.TermFactory.strictSubClassOf(this, theSuper);
    }
}
