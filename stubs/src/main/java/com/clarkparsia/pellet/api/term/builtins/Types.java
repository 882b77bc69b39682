// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.Types
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.Type;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Utilities for classes and datatypes.
 */
public final class Types {

    private Types() {
    }

    /**
     * @return true for owl:Thing and rdfs:Literal
     */
    public static boolean isTop(final Type theType) {
        return Classes.THING.equals(theType) || Datatypes.TOP.equals(theType);
    }

    /**
     * @return true for owl:Nothing
     */
    public static boolean isBottom(final Type theType) {
        return Classes.NOTHING.equals(theType);
    }

    /**
     * Simplify a class expression: nested intersections and unions are flattened, double negations removed,
     * owl:Thing dropped from intersections and owl:Nothing from unions, and single-argument intersections and unions
     * replaced by their argument.
     */
    public static ClassExpression simplify(final ClassExpression theClass) {
        if (theClass instanceof ObjectNot) {
            final ClassExpression aArg = simplify(((ObjectNot) theClass).getArg());
            return aArg instanceof ObjectNot ? ((ObjectNot) aArg).getArg() : TermFactory.not(aArg);
        }
        else if (theClass instanceof ObjectAnd) {
            final Set<ClassExpression> aArgs = new LinkedHashSet<>();
            for (ClassExpression aArg : ((ObjectAnd) theClass).getArgs()) {
                final ClassExpression aSimple = simplify(aArg);
                if (aSimple instanceof ObjectAnd) {
                    aArgs.addAll(((ObjectAnd) aSimple).getArgs());
                }
                else if (!Classes.THING.equals(aSimple)) {
                    aArgs.add(aSimple);
                }
            }
            if (aArgs.contains(Classes.NOTHING)) {
                return Classes.NOTHING;
            }
            return aArgs.isEmpty() ? Classes.THING : aArgs.size() == 1 ? aArgs.iterator().next() : TermFactory.and(aArgs);
        }
        else if (theClass instanceof ObjectOr) {
            final Set<ClassExpression> aArgs = new LinkedHashSet<>();
            for (ClassExpression aArg : ((ObjectOr) theClass).getArgs()) {
                final ClassExpression aSimple = simplify(aArg);
                if (aSimple instanceof ObjectOr) {
                    aArgs.addAll(((ObjectOr) aSimple).getArgs());
                }
                else if (!Classes.NOTHING.equals(aSimple)) {
                    aArgs.add(aSimple);
                }
            }
            if (aArgs.contains(Classes.THING)) {
                return Classes.THING;
            }
            return aArgs.isEmpty() ? Classes.NOTHING : aArgs.size() == 1 ? aArgs.iterator().next() : TermFactory.or(aArgs);
        }
        return theClass;
    }
}
