/*
 * A fluent builder for a validation run. Each configuration call returns a ValidationReporter, so
 * calls chain before one of the execution methods is invoked. The singular methods wrap their
 * argument in a singleton collection and delegate to the plural form, so implementations only need
 * to handle collections. report() returns the report as statements, report(handler) pushes it to
 * an RDFHandler, and results() yields individual ValidationResult objects.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFHandler;

import java.util.Collection;
import java.util.Collections;

/**
 * The ValidationReporter provides a fluid interface for configuring and executing an
 * ICV constraint validation from Java.
 */
public interface ValidationReporter {

	ValidationReporter countLimit(int limit);

	ValidationReporter graphs(Collection<IRI> iris);

	default ValidationReporter shape(final IRI iri) {
		return shapes(Collections.singleton(iri));
	}

	ValidationReporter shapes(Collection<IRI> iris);

	default ValidationReporter constraint(final Constraint constraint) {
		return constraints(Collections.singleton(constraint));
	}

	ValidationReporter constraints(Collection<Constraint> constraints);

	default ValidationReporter node(Value value) {
		return nodes(Collections.singleton(value));
	}

	ValidationReporter nodes(Collection<Value> node);

	<T> ValidationReporter option(Option<T> option, T value);

	ValidationReporter options(Options options);

	StatementIterator report() throws DrasatorException;

	void report(RDFHandler handler) throws DrasatorException;

	/**
	 * The iterator is closeable, so callers should close it when done, even if they stop reading
	 * early.
	 */
	CloseableIterator<ValidationResult> results(); 
}
