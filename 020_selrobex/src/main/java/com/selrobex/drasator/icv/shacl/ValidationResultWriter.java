/*
 * Lazily turns a stream of ValidationResults into the statements of one SHACL validation report
 * rooted at a fresh blank node. The two header statements are queued at construction, and
 * sh:conforms is true exactly when the result stream has no elements at that moment. Each later
 * step writes one result into a reused buffer, appends the report's sh:result link, and serves the
 * buffer statement by statement. As a result, only one result's statements are buffered at a time.
 * writeResult is also called on its own by ValidationResult.toRDF.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Iteratively serialize a stream of {@link ValidationResult}s to {@link Statement}s.
 */
public class ValidationResultWriter extends AbstractIterator<Statement> implements StatementIterator {

    private final CloseableIterator<ValidationResult> violations;
    private final List<Statement> report = Lists.newArrayList();
    private Iterator<Statement> stmtIt;
    private final Resource reportRes;

    public ValidationResultWriter(CloseableIterator<ValidationResult> theViolations) {
        violations = theViolations;
        reportRes = Values.bnode();
        stmtIt = Iterators.forArray(Values.statement(reportRes, RDF.TYPE, SHACL.ValidationReport),
                                    Values.statement(reportRes, SHACL.conforms, Values.literal(!violations.hasNext())));
    }

    @Override
    public void close() throws RuntimeException {
        violations.close();
    }

    @Override
    public Namespaces namespaces() {
        return Namespaces.DEFAULT;
    }

    @Override
    protected Statement computeNext() {
        // The buffer is cleared and refilled only once stmtIt has no more elements, so the
        // iterator over it is never still in use.
        if (!stmtIt.hasNext()) {
            if (!violations.hasNext())
                return endOfData();
            else {
                report.clear();
                Resource violationRes = writeResult(violations.next(), report::add);
                // The link follows the result's own statements; ValidationResultReader relies on
                // this order to know where each result ends.
                report.add(Values.statement(reportRes, SHACL.result, violationRes));
                stmtIt = report.iterator();
                // The buffer holds at least the rdf:type statement and the link, so this first
                // next() always has an element.
                return stmtIt.next();
            }
        }
        else {
            return stmtIt.next();
        }
    }

    /**
     * Write out a {@link ValidationResult result} to the supplied consumer.
     *
     * @param result the result to write.
     * @param graph the consumer receiving the statements
     * @return the resource that represents the result.
     */
    public static Resource writeResult(ValidationResult result, Consumer<Statement> graph) {
        // rdf:type is emitted first because the reader takes that statement's subject as the
        // result node. Null properties are skipped, and a path may expand into several statements
        // through PropertyPaths.writePath.
        Resource violationRes = Values.bnode();
        addProperty(graph, violationRes, RDF.TYPE, SHACL.ValidationResult);
        addProperty(graph, violationRes, SHACL.resultSeverity, result.getSeverity());
        addProperty(graph, violationRes, SHACL.sourceShape, result.getShape());
        addProperty(graph, violationRes, SHACL.sourceConstraint, result.getConstraint());
        addProperty(graph, violationRes, SHACL.sourceConstraintComponent, result.getComponent());
        addProperty(graph, violationRes, SHACL.focusNode, result.getFocusNode());
        if (result.getPath() != null) {
            PropertyPaths.writePath(graph, violationRes,
                                    SHACL.resultPath, result.getPath());
        }
        addProperty(graph, violationRes, SHACL.value, result.getValueNode());
        addProperty(graph, violationRes, SHACL.resultMessage, result.getMessage());
        return violationRes;
    }

    private static void addProperty(Consumer<Statement> graph, Resource resource,
                                    IRI property, Value value) {
        if (value != null) {
            graph.accept(Values.statement(resource, property, value));
        }
    }

}
