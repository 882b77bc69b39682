// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.util.terms.TermMatcher
package com.clarkparsia.pellet.util.terms;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Matches terms with variables against terms.
 */
public final class TermMatcher implements Predicate<Term> {

    private final Term mPattern;

    /**
     * @param thePattern a term whose variables match any entity
     */
    public TermMatcher(final Term thePattern) {
        mPattern = thePattern;
    }

    /**
     * @return true if the term matches the pattern
     */
    @Override
    public boolean apply(final Term theTerm) {
        return match(mPattern, theTerm, ImmutableMap.of()) != null;
    }

    /**
     * @param thePattern a term whose variables match any entity
     * @param theTerm the term matched
     * @param theBinding the entities variables are bound to already
     * @return the binding extended with the variables of the pattern, or null if the term doesn't match
     */
    public static Map<Variable, Entity> match(final Term thePattern, final Term theTerm, final Map<Variable, Entity> theBinding) {
        final Map<Variable, Entity> aBinding = Maps.newHashMap(theBinding);
        return matchComponent(thePattern, theTerm, aBinding) ? aBinding : null;
    }

    private static boolean matchComponent(final Object thePattern, final Object theValue, final Map<Variable, Entity> theBinding) {
        if (thePattern instanceof Variable) {
            if (!(theValue instanceof Entity) || theValue instanceof Variable) {
                return false;
            }
            final Entity aBound = theBinding.get(thePattern);
            if (aBound == null) {
                theBinding.put((Variable) thePattern, (Entity) theValue);
                return true;
            }
            return aBound.equals(theValue);
        }
        if (thePattern instanceof AbstractTerm && theValue instanceof AbstractTerm) {
            final AbstractTerm aPattern = (AbstractTerm) thePattern;
            final AbstractTerm aValue = (AbstractTerm) theValue;
            if (!aPattern.getKind().equals(aValue.getKind()) || aPattern.getComponents().size() != aValue.getComponents().size()) {
                return false;
            }
            for (int i = 0; i < aPattern.getComponents().size(); i++) {
                if (!matchComponent(aPattern.getComponents().get(i), aValue.getComponents().get(i), theBinding)) {
                    return false;
                }
            }
            return true;
        }
        if (thePattern instanceof Set && theValue instanceof Set && ((Set<?>) thePattern).size() == ((Set<?>) theValue).size()) {
            // a set (the classes of an equivalence, ...) matches in any order of its elements
            for (List<?> aOrder : Collections2.permutations((Set<?>) theValue)) {
                final Map<Variable, Entity> aBinding = Maps.newHashMap(theBinding);
                if (matchComponent(Lists.newArrayList((Set<?>) thePattern), aOrder, aBinding)) {
                    theBinding.putAll(aBinding);
                    return true;
                }
            }
            return false;
        }
        if (thePattern instanceof Collection && theValue instanceof Collection) {
            final List<?> aPattern = Lists.newArrayList((Collection<?>) thePattern);
            final List<?> aValue = Lists.newArrayList((Collection<?>) theValue);
            if (aPattern.size() != aValue.size()) {
                return false;
            }
            for (int i = 0; i < aPattern.size(); i++) {
                if (!matchComponent(aPattern.get(i), aValue.get(i), theBinding)) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(thePattern, theValue);
    }
}
