/*
 * Canonicalizes query constants like its parent visitor, but leaves any constant whose value is
 * one of the given IRIs unchanged.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.QueryTerm;

import java.util.Set;

import org.openrdf.model.IRI;

class ReplaceConstantsWithExceptions extends ReplaceConstantsNodeVisitor {

    private final Set<IRI> mSpecialPredicates;

    public ReplaceConstantsWithExceptions(Set<IRI> theExceptions) {
        mSpecialPredicates = theExceptions;
    }

    protected QueryTerm canonicalURI(QueryTerm theVar, int theCanonicalCounter) {
        // A listed constant keeps its concrete value; every other term takes the parent's
        // canonical form.
        if (theVar.isConstant() && mSpecialPredicates.contains(theVar.getValue())) {
            return theVar;
        }
        else {
            return super.canonicalURI(theVar, theCanonicalCounter);
        }
    }
}
