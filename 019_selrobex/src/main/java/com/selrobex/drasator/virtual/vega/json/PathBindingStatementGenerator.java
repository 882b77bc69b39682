/*
 * Turns binding tuples into RDF statements for a consumer. emit grounds a template's subject,
 * predicate and object from the tuple, building embedded statements recursively. valsToStatement
 * then makes the statement only when no term is an error and the subject and predicate have usable
 * types. Child binders share the consumer, and a nested child also gets its own child bindings
 * node.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RDF-semantics-specific class for realizing a path binding and a connected bindings node
 * to produce statements into a statement consumer.
 */
public class PathBindingStatementGenerator extends PathBinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(PathBindingStatementGenerator.class);
    private final Consumer<Statement> mStatementConsumer;

    public PathBindingStatementGenerator(final PathBindingSpec spec,
                                         final VarDepGraph deps,
                                         final BindingsNode bindings,
                                         final Consumer<Statement> statementConsumer) {
        super(spec, deps, bindings);
        this.mStatementConsumer = statementConsumer;
    }

    @Override
    public PathBindingStatementGenerator forChild(PathBindingSpec spec, VarDepGraph deps) {
        // Reuses the same bindings node object as this binder, whereas forNestedChild hands the
        // child a new node from addChild.
        return new PathBindingStatementGenerator(spec, deps, this.bindings, mStatementConsumer);
    }

    @Override
    public PathBinder forNestedChild(PathBindingSpec spec, VarDepGraph deps) {
        return new PathBindingStatementGenerator(spec, deps, this.bindings.addChild(spec), mStatementConsumer);
    }

    /**
     * A constant gives its value, and a variable gives its tuple binding or an error when absent.
     * An embedded triple pattern is grounded part by part and yields an error instead of throwing
     * when its parts cannot form a statement.
     */
    private static ValueOrError groundQueryTerm(BindingsTuple tuple, QueryTerm qt) {
        if (qt.isConstant()) {
            return qt.getValue();
        } else if (qt.isVariable()) {
            return tuple.getTuple().getOrDefault(qt.getName(), BindingsTuple.Binding.ERROR).val;
        } else if (qt instanceof EmbeddedTriplePattern) {
            final EmbeddedTriplePattern embTp = (EmbeddedTriplePattern) qt;
            final ValueOrError subj = groundQueryTerm(tuple, embTp.getSubject());
            final ValueOrError pred = groundQueryTerm(tuple, embTp.getPredicate());
            final ValueOrError obj = groundQueryTerm(tuple, embTp.getObject());
            try {
                return ValueOrError.General.of(Values.statement(
                        (Resource) subj.value(),
                        (IRI) pred.value(),
                        obj.value()));
            } catch (ClassCastException | IllegalArgumentException ex) {
                LOGGER.debug("Invalid value for statement creation", ex);
                return ValueOrError.Error;
            }
        } else {
            throw new IllegalStateException("Unrecognized term type: " + qt);
        }
    }

    @Override
    protected void emit(Object template, BindingsTuple tuple) {
        final ScanNode scan = (ScanNode) template;
        final List<ValueOrError> stmtTerms = Lists.newArrayList(
                groundQueryTerm(tuple, scan.getSubject()),
                groundQueryTerm(tuple, scan.getPredicate()),
                groundQueryTerm(tuple, scan.getObject()));
        final Statement stmt = valsToStatement(stmtTerms);
        if (stmt != null) {
            // When the subject is itself a statement, the inner statement goes to the consumer
            // first, then the outer one.
            if (stmt.subject() instanceof Statement) {
                mStatementConsumer.accept((Statement) stmt.subject());
            }
            mStatementConsumer.accept(stmt);
        }
    }

    private static Statement valsToStatement(List<ValueOrError> vals) {
        // Any error term drops the whole statement. So does a subject that is not a Resource or a
        // predicate that is not an IRI: a literal in subject position yields null, and nothing is
        // emitted.
        if (vals.stream().anyMatch(ValueOrError::isError)) {
            // TODO: Could be more restrictive here, considering ValueOrError semantics
            return null;
        }
        if (vals.get(0).value() instanceof Resource && vals.get(1).value() instanceof IRI) {
            LOGGER.debug("Creating statement: {}", vals);
            return Values.statement(((Resource) vals.get(0).value()),
                    ((IRI) vals.get(1).value()),
                    vals.get(2).value());
        } else {
            return null;
        }
    }
}
