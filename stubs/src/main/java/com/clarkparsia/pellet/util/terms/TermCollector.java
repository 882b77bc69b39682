// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.util.terms.TermCollector
package com.clarkparsia.pellet.util.terms;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the terms of a kind that occur in a term, the term itself included.
 */
public final class TermCollector {

    private TermCollector() {
    }

    /**
     * @return the terms of the given class in the term, in order of first occurrence
     */
    public static <T> Set<T> collect(final Term theTerm, final Class<T> theClass) {
        final Set<T> aResult = new LinkedHashSet<>();
        collect(theTerm, theClass, aResult);
        return aResult;
    }

    private static <T> void collect(final Object theComponent, final Class<T> theClass, final Set<T> theResult) {
        if (theClass.isInstance(theComponent)) {
            theResult.add(theClass.cast(theComponent));
        }
        if (theComponent instanceof AbstractTerm) {
            for (Object aComponent : ((AbstractTerm) theComponent).getComponents()) {
                collect(aComponent, theClass, theResult);
            }
        }
        else if (theComponent instanceof Map) {
            for (Object aElement : ((Map<?, ?>) theComponent).values()) {
                collect(aElement, theClass, theResult);
            }
        }
        else if (theComponent instanceof Iterable && !(theComponent instanceof Term)) {
            for (Object aElement : (Iterable<?>) theComponent) {
                collect(aElement, theClass, theResult);
            }
        }
    }
}
