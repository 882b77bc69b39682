/*
 * Turns a statement stream laid out as a SHACL validation report back into ValidationResult
 * objects, one per iteration step. The constructor consumes and checks the report header: rdf:type
 * sh:ValidationReport, then sh:conforms, in that order. Each computeNext resets a single shared
 * builder and fills it from one result's statements, stopping at the next sh:result statement or
 * the end of the stream. This matches what ValidationResultWriter emits: each result's own
 * statements, followed by the report's sh:result link to it.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.shacl.PropertyPaths.PropertyPath;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

/**
 * An iterator over the results of a SHACL reporting graph.   This must be closed after use.
 *
 */
public class ValidationResultReader extends CloseableIterator.AbstractCloseableIterator<ValidationResult> {

    private final CloseableIterator<Statement> statements;
    private final ValidationResult.Builder builder = ValidationResult.builder();

    public ValidationResultReader(CloseableIterator<Statement> theStatements) {
        statements = theStatements;
        try {
            // validate the initial statements
            Statement stmt = Iterators.getNext(statements, null);
            if (stmt != null && stmt.predicate().equals(RDF.TYPE) && stmt.object().equals(SHACL.ValidationReport)) {
                stmt = Iterators.getNext(statements, null);  // validate sh:conforms
                if (stmt == null || !stmt.predicate().equals(SHACL.conforms))
                    throw new DrasatorException("Validation report is missing sh:conforms triple: " + stmt);
            }
            else {
                throw new DrasatorException("Validation report is missing rdf:type sh:ValidationReport triple");
            }
        } catch (Throwable t) {
            AutoCloser.close(t::addSuppressed, new AutoCloseable[]{statements});
            throw t;
        }
    }

    @Override
    public void close() throws RuntimeException {
        statements.close();
    }

    @Override
    protected ValidationResult computeNext() {
        if (!statements.hasNext())
            return endOfData();

        Statement stmt = statements.next();
        // A sh:result link at the start is skipped, so a stream where the link comes before the
        // result's statements also parses; if that link is the last statement, iteration ends.
        if (stmt.predicate().equals(SHACL.result)) {
            if (statements.hasNext())
                stmt = statements.next();
            else
                return endOfData();
        }
        // The type statement must come first, because its subject becomes the result node that all
        // further statements are checked against.
        if (! (stmt.predicate().equals(RDF.TYPE) && stmt.object().equals(SHACL.ValidationResult)))
            throw new DrasatorException("Validation result is missing rdf:type sh:ValidationResult triple");

        builder.reset();

        Resource result = stmt.subject();
        while(statements.hasNext()) {
            stmt = statements.next();
            Resource subj = stmt.subject();
            IRI pred = stmt.predicate();
            Value obj = stmt.object();
            // The sh:result statement that ends this result is consumed here, so the next call
            // starts at the following result's type statement.
            if (pred.equals(SHACL.result)) {
                break;
            }
            Preconditions.checkState(subj.equals(result), "Expecting subject %s but got: %s", result, stmt);
            if (pred.equals(SHACL.focusNode)) {
                builder.focusNode(obj);
            }
            else if (pred.equals(SHACL.value)) {
                builder.valueNode(obj);
            }
            else if (pred.equals(SHACL.resultPath)) {
                // may be a bnode or named node with inverse or might be a list.
                PropertyPath propertyPath = PropertyPaths.readPath(statements, obj);
                builder.path(propertyPath);
            }
            else if (pred.equals(SHACL.sourceShape)) {
                // These casts throw ClassCastException when the object is of another kind, e.g. a
                // literal given as sh:sourceShape.
                builder.shape((Resource) obj);
            }
            else if (pred.equals(SHACL.sourceConstraint)) {
                builder.constraint((Resource) obj);
            }
            else if (pred.equals(SHACL.sourceConstraintComponent)) {
                builder.component((IRI) obj);
            }
            else if (pred.equals(SHACL.resultMessage)) {
                builder.message((Literal) obj);
            }
            else if (pred.equals(SHACL.resultSeverity)) {
                builder.severity((IRI) obj);
            }
            else {
                throw new IllegalStateException("Unexpected triple: " + stmt);
            }
        }

        return builder.build();
    }

}
