/*
 * Turns a SHACL report, serialized as a flat statement stream, back into ValidationResult objects,
 * one per iteration. The stream must follow the order ValidationResultWriter produces. That order
 * is the report's rdf:type and sh:conforms triples, then, for each result, an rdf:type
 * sh:ValidationResult triple, its property triples, and finally the report's sh:result link to it.
 * The constructor consumes and checks the header, and computeNext reuses a single builder for
 * every result.
 */
package com.selrobex.drasator.icv.shacl;

import static com.google.common.base.Preconditions.checkState;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.Iterators;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

/**
 * A utility for reading <code>ValidationResult</code> objects from a SHACL report.
 *
 */
public class ValidationResultReader extends CloseableIterator.AbstractCloseableIterator<ValidationResult> {

    private final CloseableIterator<Statement> statements;
    private final ValidationResult.Builder builder = ValidationResult.builder();

    public ValidationResultReader(CloseableIterator<Statement> theStatements) {
        statements = theStatements;

        // Reads the header eagerly, so an empty stream, or one starting with any other triple,
        // fails here rather than on the first iteration. The sh:conforms value itself is not
        // checked.
        Statement stmt = Iterators.getNext(statements, null);

        if (stmt != null
                && stmt.predicate().equals(RDF.TYPE)
                && stmt.object().equals(SHACL.ValidationReport)) {

            stmt = Iterators.getNext(statements, null);

            if (stmt == null || !stmt.predicate().equals(SHACL.conforms)) {
                throw new DrasatorException("Validation report is missing sh:conforms triple: " + stmt);
            }
        }
        else {
            throw new DrasatorException("Validation report is missing rdf:type sh:ValidationReport triple");
        }
    }

    public void close() throws RuntimeException {
        statements.close();
    }

    @Override
    protected ValidationResult computeNext() {
        if (!statements.hasNext()) {
            return endOfData();
        }

        Statement stmt = statements.next();

        if (stmt.predicate().equals(RDF.TYPE)
                && stmt.object().equals(SHACL.ValidationResult)){

            builder.reset();
            Resource result = stmt.subject();

            while (statements.hasNext()) {
                stmt = statements.next();

                Resource subj = stmt.subject();
                IRI pred = stmt.predicate();
                Value obj = stmt.object();

                // The link ends the current result. Its object must be the result being read;
                // otherwise checkState throws IllegalStateException.
                if (pred.equals(SHACL.result)){

                    checkState(obj.equals(result),
                            "Expecting object %s but got: %s", result, stmt);

                    return builder.build();
                }

                checkState(subj.equals(result),
                        "Expecting subject %s but got: %s", result, stmt);

                if (pred.equals(SHACL.focusNode)){
                    builder.focusNode(obj);
                }
                else if (pred.equals(SHACL.value)){
                    builder.valueNode(obj);
                }
                else if (pred.equals(SHACL.resultPath)){
                    // The stream itself is passed to readPath along with the path's node, so
                    // readPath may take further statements from it before this loop continues.
                    builder.path(PropertyPaths.readPath(statements, obj));
                }
                else if (pred.equals(SHACL.sourceShape)){
                    // The casts here and below assume the objects have the kinds the writer emits;
                    // any other kind throws ClassCastException.
                    builder.shape((Resource)obj);
                }
                else if (pred.equals(SHACL.sourceConstraint)){
                    builder.constraint((Resource)obj);
                }
                else if (pred.equals(SHACL.sourceConstraintComponent)){
                    builder.component((IRI)obj);
                }
                else if (pred.equals(SHACL.resultMessage)){
                    builder.message((Literal)obj);
                }
                else {
                    if (pred.equals(SHACL.resultSeverity)) {
                        builder.severity((IRI)obj);
                    }
                    else {
                        throw new IllegalStateException("Unexpected triple: " + stmt);
                    }
                }
            }

            // If the stream ends before the sh:result link, the partly read result is discarded
            // and iteration ends.
            return endOfData();
        }
        else{
            throw new DrasatorException("Validation result is missing rdf:type sh:ValidationResult triple");
        }
    }
}
