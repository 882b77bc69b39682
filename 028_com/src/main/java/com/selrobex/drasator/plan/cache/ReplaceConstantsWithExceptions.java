/*
 * Canonicalizes like its parent, but URI constants in the given set are kept as they are, so
 * cached plans still differ by them.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Constant;
import com.selrobex.drasator.plan.QueryTerm;

import java.util.Set;

import org.openrdf.model.URI;

class ReplaceConstantsWithExceptions
extends ReplaceConstantsNodeVisitor {

	private final Set<URI> mSpecialPredicates;

	public ReplaceConstantsWithExceptions(Set<URI> theExceptions) {
		this.mSpecialPredicates = theExceptions;
	}

	@Override
	protected Constant canonicalURI(QueryTerm theVar, int theCanonicalCounter) {
		if (theVar.isConstant() && mSpecialPredicates.contains(theVar.getValue())) {
			return (Constant) theVar;
		}
		else {
			return super.canonicalURI(theVar, theCanonicalCounter);
		}
	}
}
