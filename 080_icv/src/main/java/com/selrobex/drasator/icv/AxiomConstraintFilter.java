/*
 * Guava predicate that accepts every axiom except Declaration and Annotation instances, decided by
 * type tests alone.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.term.axiom.Annotation;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.google.common.base.Predicate;

/**
 * <p>A predicate which filters out Annotation and Declaration Axioms.</p>
 */
class AxiomConstraintFilter extends BaseTermVisitor<Boolean> implements Predicate<Axiom> {
	@Override
	public boolean apply(final Axiom theAxiom) {
			// A null axiom fails both instanceof tests, so apply returns true and accepts it.
			return !(theAxiom instanceof Declaration || theAxiom instanceof Annotation);
		}
}
