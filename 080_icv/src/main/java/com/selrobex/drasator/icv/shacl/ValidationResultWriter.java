/*
 * Streams a validation report lazily as statements, pulling one ValidationResult at a time from
 * the source iterator. The two header triples come first. After that, each result is written into
 * a reused buffer followed by the report's sh:result link, and the buffer is served until empty
 * before the next result is pulled. writeResult is also used on its own by ValidationResult.toRDF,
 * and close closes the source.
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
 * A utility for writing ValidationResult objects to RDF.
 *
 */
public class ValidationResultWriter extends AbstractIterator<Statement> implements StatementIterator {

    private final CloseableIterator<ValidationResult> violations;
    private final List<Statement> report = Lists.newArrayList();
    private Iterator<Statement> stmtIt;
    private Resource reportRes;

    public ValidationResultWriter(CloseableIterator<ValidationResult> theViolations) {
        violations = theViolations;
        reportRes = Values.bnode();
        // sh:conforms is decided by peeking at the source once here: it is true only if the source
        // yields no result at all.
        stmtIt = Iterators.forArray(
                Values.statement(reportRes, RDF.TYPE, SHACL.ValidationReport),
                Values.statement(reportRes, SHACL.conforms, Values.literal(!violations.hasNext()))
                );
    }

    @Override
    public void close() throws RuntimeException {
        violations.close();
    }

    public Namespaces namespaces() {
        return Namespaces.DEFAULT;
    }

    @Override
    protected Statement computeNext() {
        if (!stmtIt.hasNext()) {
            if (violations.hasNext()) {
                // Clearing is safe because the previous iterator over this list is already
                // exhausted and is replaced two lines below.
                report.clear();
                Resource violationRes = writeResult(violations.next(), report::add);
                report.add(Values.statement(reportRes, SHACL.result, violationRes));
                // The batch is never empty, because writeResult always adds the rdf:type triple.
                // For example, a result with only severity, shape and focus node gives four
                // triples plus the link, five in all.
                stmtIt = report.iterator();
                // The link is returned after the result's triples, all of which are served from
                // stmtIt.
                return stmtIt.next();
            }
            else {
                return endOfData();
            }
        }
        else {
            return stmtIt.next();
        }
    }

    public static Resource writeResult(ValidationResult result, Consumer<Statement> graph) {

        // A fresh blank node is made on each call, so writing the same result twice gives two
        // distinct nodes.
        Resource violationRes = Values.bnode();

        addProperty(graph, violationRes, RDF.TYPE, SHACL.ValidationResult);
        addProperty(graph, violationRes, SHACL.resultSeverity, result.getSeverity());
        addProperty(graph, violationRes, SHACL.sourceShape, result.getShape());
        addProperty(graph, violationRes, SHACL.sourceConstraint, result.getConstraint());
        addProperty(graph, violationRes, SHACL.sourceConstraintComponent, result.getComponent());
        addProperty(graph, violationRes, SHACL.focusNode, result.getFocusNode());

        if (result.getPath() != null) {
            PropertyPaths.writePath(graph, violationRes, SHACL.resultPath, result.getPath());
        }

        addProperty(graph, violationRes, SHACL.value, result.getValueNode());
        addProperty(graph, violationRes, SHACL.resultMessage, result.getMessage());

        // The flag triples point at the constraint, and addProperty skips them when the constraint
        // is null.
        if (result.isInvalid()) {
            addProperty(graph, violationRes, SHACLEx.invalidConstraint, result.getConstraint());
        }
        if (result.isUnsupported()) {
            addProperty(graph, violationRes, SHACLEx.unsupportedConstraint, result.getConstraint());
        }

        return violationRes;
    }

    private static void addProperty(Consumer<Statement> graph, Resource resource, IRI property, Value value) {
        if (value != null) {
            graph.accept(Values.statement(resource, property, value));
        }
    }
}
