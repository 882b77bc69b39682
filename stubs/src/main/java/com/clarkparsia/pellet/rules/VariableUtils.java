// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rules.VariableUtils
package com.clarkparsia.pellet.rules;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utilities for the variables of rule and query atoms.
 */
public final class VariableUtils {

    private VariableUtils() {
    }

    /**
     * @return the variables that occur in the term, in order of first occurrence
     */
    public static Set<Variable> getVars(final Term theTerm) {
        final Set<Variable> aVars = new LinkedHashSet<>();
        collect(theTerm, aVars);
        return aVars;
    }

    private static void collect(final Object theComponent, final Set<Variable> theVars) {
        if (theComponent instanceof Variable) {
            theVars.add((Variable) theComponent);
        }
        else if (theComponent instanceof AbstractTerm) {
            for (Object aComponent : ((AbstractTerm) theComponent).getComponents()) {
                collect(aComponent, theVars);
            }
        }
        else if (theComponent instanceof Collection) {
            for (Object aElement : (Collection<?>) theComponent) {
                collect(aElement, theVars);
            }
        }
        else if (theComponent instanceof Map) {
            for (Object aElement : ((Map<?, ?>) theComponent).values()) {
                collect(aElement, theVars);
            }
        }
        else if (theComponent instanceof Iterable) {
            for (Object aElement : (Iterable<?>) theComponent) {
                collect(aElement, theVars);
            }
        }
    }
}
