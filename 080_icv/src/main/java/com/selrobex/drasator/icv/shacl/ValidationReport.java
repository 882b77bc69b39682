/*
 * Wraps the list of results from a validation run; the run conforms exactly when that list is
 * empty. toRDF writes the report under a fresh blank node. It emits the type and sh:conforms
 * triples first, then, for each result, that result's triples followed by the sh:result link.
 */
package com.selrobex.drasator.icv.shacl;

import com.google.common.base.Joiner;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.List;
import java.util.function.Consumer;

/**
 * A description of the outcome of a shape validation.
 *
 */
public class ValidationReport {

    private final List<ValidationResult> results;

    public ValidationReport(List<ValidationResult> theResults) {
        results = theResults;
    }

    /**
     * Returns all the validation results in the report.
     */
    public List<ValidationResult> getResults() {
        return results;
    }

    public boolean conforms() {
        return results.isEmpty();
    }

    public Resource toRDF(Consumer<Statement> consumer) {

        Resource reportRes = Values.bnode();

        consumer.accept(Values.statement(reportRes, RDF.TYPE, SHACL.ValidationReport));
        consumer.accept(Values.statement(reportRes, SHACL.conforms, Values.literal(conforms())));

        // The result's triples reach the consumer before the link, because result.toRDF runs while
        // the link's arguments are being evaluated.
        for (ValidationResult result : results) {
            consumer.accept(Values.statement(reportRes, SHACL.result, result.toRDF(consumer)));
        }

        return reportRes;
    }

    @Override
    public String toString() {
        return Joiner.on("\n").join(results);
    }
}
