/*
 * Defines a validator that holds a set of constraints and checks graph data against them,
 * reporting failures as a yes/no answer, as violation bindings or as a report of statements. Each
 * overload without a graph collection passes ContextSets.LOCAL to its graph-taking variant. The
 * report overload without options passes Options.empty(). So an implementation supplies only the
 * abstract methods.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.query.BindingSet;

import java.util.Collection;
import java.util.Set;

public interface ICValidator extends AutoCloseable {

  void addConstraint(final Constraint... theConstraints) throws DrasatorException;

	void removeConstraint(Constraint... theConstraints) throws DrasatorException;

	default boolean isValid(Constraint... theConstraints) throws DrasatorException {
		return isValid(ContextSets.LOCAL, theConstraints);
	}

	boolean isValid(Collection<IRI> theActiveGraphs, Constraint... theConstraints) throws DrasatorException;

	/**
	 * The caller owns the returned iterator and each violation's inner iterator; ICV.getProofs
	 * closes both in finally blocks.
	 */
	default CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(Constraint... theConstraints)
		throws DrasatorException {

	 return getViolationBindings(ContextSets.LOCAL, theConstraints);
	}

	CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(Collection<IRI> theActiveGraphs, Constraint... theConstraints)
		throws DrasatorException;

	default StatementIterator getValidationReport(Constraint... theConstraints) throws DrasatorException {
		return getValidationReport(ContextSets.LOCAL, theConstraints);
	}

	/**
	 * Delegates twice: the no-graph form adds ContextSets.LOCAL here, and this form then adds
	 * empty options.
	 */
	default StatementIterator getValidationReport(Collection<IRI> theActiveGraphs, Constraint... theConstraints) throws DrasatorException {
		return getValidationReport(theActiveGraphs, Options.empty(), theConstraints);
	}

	StatementIterator getValidationReport(Collection<IRI> theActiveGraphs, Options theOptions,
			Constraint... theConstraints) throws DrasatorException;

	ValidationReporter reporter();

	Set<Constraint> getConstraints() throws DrasatorException;

	void clearConstraints() throws DrasatorException;

	default String convertConstraint(Constraint theConstraint) throws DrasatorException {
		return convertConstraint(ContextSets.LOCAL, theConstraint);
	}

	String convertConstraint(Collection<IRI> theActiveGraphs, Constraint theConstraint) throws DrasatorException;

	/**
	 * Redeclared without a checked exception, so try-with-resources over a validator needs no
	 * catch of Exception.
	 */
	@Override
	void close();
}
