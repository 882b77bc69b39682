/*
 * Holds the validation results of one shape and hands them out as binding sets. Each result
 * becomes one binding set only when getViolations() is iterated to it. toBindings() maps each
 * result property to its variable, renders the path as a literal of its string form, and leaves a
 * variable unbound when its value is null.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.icv.AbstractConstraintViolation;
import com.selrobex.drasator.icv.Constraint;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.impl.MapBindingSet;

import java.util.Collection;
import java.util.List;

/**
 * The violation of a SHACL shape: the results of validating the shape at once. Each result is given as one
 * binding set whose variables are named after the properties of <code>sh:ValidationResult</code>; unset
 * properties are left unbound.
 */
public final class SHACLConstraintViolation extends AbstractConstraintViolation<BindingSet> {

	private final List<ValidationResult> mResults;

	public SHACLConstraintViolation(final Collection<IRI> theContexts, final Constraint theConstraint, final List<ValidationResult> theResults) {
		super(theContexts, theConstraint);
		// The list is stored as passed, so any later change to it shows through getResults() and
		// getViolations().
		mResults = theResults;
	}

	public List<ValidationResult> getResults() {
		return mResults;
	}

	@Override
	public CloseableIterator<BindingSet> getViolations() {
		// The stream maps lazily: a result is turned into bindings only when the iterator reaches
		// it.
		return CloseableIterator.toCloseable(mResults.stream().map(SHACLConstraintViolation::toBindings).iterator());
	}

	static BindingSet toBindings(final ValidationResult theResult) {
		MapBindingSet aBindings = new MapBindingSet();
		add(aBindings, "focusNode", theResult.getFocusNode());
		// The path is not a value, so it is bound as a string literal rather than passed to add().
		if (theResult.getPath() != null) {
			aBindings.add("resultPath", Values.literal(theResult.getPath().toString()));
		}
		add(aBindings, "value", theResult.getValueNode());
		add(aBindings, "sourceShape", theResult.getShape());
		add(aBindings, "sourceConstraint", theResult.getConstraint());
		add(aBindings, "sourceConstraintComponent", theResult.getComponent());
		add(aBindings, "resultSeverity", theResult.getSeverity());
		add(aBindings, "resultMessage", theResult.getMessage());
		return aBindings;
	}

	private static void add(final MapBindingSet theBindings, final String theVar, final Value theValue) {
		// A null value leaves the variable unbound instead of binding it to null.
		if (theValue != null) {
			theBindings.add(theVar, theValue);
		}
	}
}
