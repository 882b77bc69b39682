package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFHandler;

import java.util.Collection;

/**
 * <p>Abstract Validation Reporter</p>
 *
 *
 */
public abstract class AbstractValidationReporter implements ValidationReporter {

	/**
	 * Every builder method writes into this one set and returns this, so calls chain. report() and
	 * results() read the set when they are invoked, not when the reporter is built.
	 */
	private final Options options = Options.create();

    /**
     * Set the limit on the <b>number</b> of violations which will be returned. Passing {@code -1} will return all violations.
     *
     * @param limit the count limit
     * @return the current reporter
     */
	@Override
	public ValidationReporter countLimit(final int limit) {
		// -1 is stored as Integer.MAX_VALUE, so consumers compare against a number and need no
		// special case. Zero and other negative values are rejected.
		if (limit >= 1) {
			options.set(ValidationOptions.COUNT_LIMIT, limit);
		} else if (limit == -1) {
			options.set(ValidationOptions.COUNT_LIMIT, Integer.MAX_VALUE);
		}
		else
		{
			throw new IllegalArgumentException("You must specify a limit greater than 0 or equal to -1 to return all violations");
		}
        return this;
	}

	/**
	 * Limit the validation to the given graphs.
	 *
	 * @param graphs the graphs to validate against
	 * @return the current reporter
	 */
	@Override
	public ValidationReporter graphs(Collection<IRI> graphs) {
		options.set(ValidationOptions.GRAPHS, graphs);
		return this;
	}

	/**
	 * Limit the validation to the given SHACL shapes.
	 *
	 * @param shapes the shapes to validate against
	 * @return the current reporter
	 */
	@Override
	public ValidationReporter shapes(Collection<IRI> shapes) {
		options.set(ValidationOptions.SHAPES, shapes);
		return this;
	}

	/**
	 * Limit the validation to the given set of constraints.
	 *
	 * @param constraints the constraints to validate an input value against
	 * @return the current reporter
	 */
	@Override
	public ValidationReporter constraints(Collection<Constraint> constraints) {
		options.set(ValidationOptions.CONSTRAINTS, constraints);
		return this;
	}

	/**
	 * Limit the validation to only these nodes.
	 *
	 * @param nodes the nodes to validate
	 * @return the current reporter
	 */
	@Override
	public ValidationReporter nodes(Collection<Value> nodes) {
		options.set(ValidationOptions.NODES, nodes);
		return this;
	}

	/**
	 * Get the validation report as statements, using the current options.
	 *
	 * @return the report statements
	 * @throws DrasatorException if the report cannot be produced
	 */
	@Override
	public StatementIterator report() throws DrasatorException {
		return report(options);
	}

	/**
	 * Set the specified option to the given value.
	 *
	 * @param option the option to set
	 * @param value the value to set
	 * @return the current reporter
	 */
	@Override
	public <T> ValidationReporter option(final Option<T> option, final T value) {
		options.set(option, value);
		return this;
	}

	/**
	 * Add any additional options to set.
	 *
	 * @param options the options to set in addition to the current options
	 * @return the current reporter
	 */
	@Override
	public ValidationReporter options(Options options) {
		// Merges the given options into the current set instead of replacing it.
		this.options.setAll(options);
		return this;
	}

	/**
	 * Get an iterator for all the SHACL validation results.
	 *
	 * @return the validation results
	 */
	public CloseableIterator<ValidationResult> results() {
		return results(options);
	}

	/**
	 * Write the report of this reporter to the given handler.
	 *
	 * @param theHandler the handler to put the reporter results to
	 * @throws DrasatorException
	 */
	public void report(RDFHandler theHandler) throws DrasatorException {
		report(options, theHandler);
	}

	/**
	 * Stream the report statements for the given options to the handler, closing the iterator afterwards.
	 */
	protected void report(final Options options, RDFHandler theHandler) {
        // try-with-resources closes the iterator even if the handler throws. In that case end() is
        // skipped, so the handler may see start() without end().
        try (StatementIterator it = report(options)) {

            theHandler.start();

            while (it.hasNext()) {
                theHandler.handle(it.next());
            }

            theHandler.end();
        }
	}

	protected abstract StatementIterator report(final Options options);

	protected abstract CloseableIterator<ValidationResult> results(Options options);
}
