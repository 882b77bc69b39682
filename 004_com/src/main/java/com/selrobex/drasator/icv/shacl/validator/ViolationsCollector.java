/*
 * Receives validation results one at a time. isFull lets producers stop early, and end signals
 * that no more results will come. The factories give a list-backed collector, a discarding one, a
 * count-limiting wrapper and a writer that emits a report as RDF statements.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;

/**
 * Collects the violations for a validation.
 *
 */
@FunctionalInterface
public interface ViolationsCollector {

	void collect(ValidationResult theResult);

	default boolean isFull() {
		return false;
	}

	default void end() {
		// no op
	}

	static ViolationsCollector toCollection(Collection<ValidationResult> theResults) {
		return theResult -> theResults.add(theResult);
	}

	static ViolationsCollector noop() {
		return theResult -> {
			// no op
		};
	}

	/**
	 * collect forwards results up to the cap and drops the rest. With a limit of 2, isFull turns
	 * true after the second result.
	 */
	static ViolationsCollector limit(ViolationsCollector theCollector, int theLimit) {
		return new ViolationsCollector() {
			private int mCounter = 0;

			@Override
			public void collect(ValidationResult theResult) {
				if (!isFull()) {
					theCollector.collect(theResult);
				}
				// The counter also grows for dropped results, so isFull stays true once the limit
				// is reached.
				mCounter++;
			}


			@Override
			public boolean isFull() {
				return mCounter >= theLimit;
			}

			@Override
			public void end() {
				theCollector.end();
			}
		};
	}

	/**
	 * Keeps no results, only counts them, so isFull shows whether the limit was reached.
	 */
	static ViolationsCollector counter(int theLimit) {
		return limit(noop(), theLimit);
	}

	static ViolationsCollector handler(RDFHandler handler) {
		return new ViolationsCollector() {
			private final Resource reportRes = Values.bnode();
			// The report header is written once: with conforms false on the first result, or with
			// conforms true at end if nothing was collected.
			private boolean conforms = true;

			private void printReport() {
				handler.handle(Values.statement(reportRes, RDF.TYPE, SHACL.ValidationReport));
				handler.handle(Values.statement(reportRes, SHACL.conforms, Values.literal(conforms)));
			}

			@Override
			public void collect(ValidationResult theResult) {
				if (conforms) {
					conforms = false;
					printReport();
				}

				// toRDF writes the result's statements to the handler and returns its node, which
				// is then linked to the report by sh:result.
				final Resource violationRes = theResult.toRDF(handler::handle);
				handler.handle(Values.statement(reportRes, SHACL.result, violationRes));
			}

			@Override
			public void end() {
				if (conforms) {
					printReport();
				}
			}
		};
	}
}
