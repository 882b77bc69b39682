/*
 * Turns a mapping AST into a DatasourceMapping using the plan generator it was given. parse first
 * builds the projection scans from the mapping's triple patterns and the plan for its WHERE
 * clause. It then registers variables named by cast literals in scan objects and collects the
 * WHERE clause's BIND expressions. Finally it reads the generator's variable-info builder, so the
 * result sees every variable created along the way.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DatasourceMappingParser {
    private final QueryParserImpl.GeneratePlan planGenerator;

    public DatasourceMappingParser(QueryParserImpl.GeneratePlan planGenerator) {
        this.planGenerator = planGenerator;
    }

    /**
     * Each triples-same-subject child is turned into a plan node by the generator and its scans
     * are collected; duplicates merge in the set.
     */
    private Set<ScanNode> extractProjectionScans(ASTMapping mapping) {
        return mapping
            .jjtGetChildren(ASTTriplesSameSubject.class)
            .stream()
            .map(trplPats -> (PlanNode) trplPats.jjtAccept(planGenerator, null))
            .map(ScanCollector::collect)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    }

    /**
     * Matches a non-string literal whose lexical form is a question mark followed by word
     * characters, e.g. "?x"; string literals, other values and non-constant terms give empty.
     */
    public static Optional<Literal> getCastedValue(QueryTerm qt) {
        if (qt.isConstant()) {
            final Value aValue = qt.getValue().value();
            if (aValue instanceof Literal) {
                Datatype aDatatype = ((Literal) aValue).datatype();
                if (aDatatype != Datatype.STRING && Value.lex(aValue).matches("^\\?[\\w_]+$")) {
                    return Optional.of((Literal) aValue);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Called only for its side effect: for a lexical form "?x" the leading mark is stripped and
     * createVariable("x") registers the variable; the mapped result is discarded.
     */
    private void registerCastVars(Stream<QueryTerm> theObjects) {
        theObjects.forEach(qt ->
                getCastedValue(qt)
                        .map(Value::lex)
                        .map(s -> s.substring(1))
                        .map(planGenerator::createVariable)
        );

    }

    private static Map<Integer, Expression> getWhereClauseBindings(PlanNode theWhereClause) {
        Map<Integer, Expression> binds = new HashMap<>();
        // Only BIND and singleton nodes may appear; any other node type reaches defaultVisit and
        // aborts the parse.
        theWhereClause.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                throw new IllegalArgumentException("Mappings only allow BIND operators in WHERE clause");
            }

            @Override
            public void visit(SingletonNode theNode) {
            }

            @Override
            public void visit(BindPlanNode theNode) {
                theNode.getBindings().forEach((tgt, src) -> {
                    // A BIND whose expression reads its own target variable is rejected.
                    if (Expressions.variables(src).contains(Expressions.variable(tgt))) {
                        throw new IllegalArgumentException("BIND operator cannot reference target variable in expression");
                    }
                });
                // The outer BIND is recorded before its argument is visited, so on a repeated
                // target the inner binding overwrites the outer one.
                binds.putAll(theNode.getBindings());
                theNode.getArg().accept(this);
            }
        });
        return binds;
    }

    public DatasourceMapping parse(ASTMapping mapping) {
        Set<ScanNode> projScans = extractProjectionScans(mapping);
        PlanNode whereClause = (PlanNode) mapping.jjtGetChild(ASTWhereClause.class).jjtAccept(planGenerator, null);
        registerCastVars(projScans.stream().map(ScanNode::getObject));
        Map<Integer, Expression> binds = getWhereClauseBindings(whereClause);


        return new DatasourceMapping(
                DatasourceMapping.Model.of(mapping.getSourceModelId()),
                mapping.getSourceQuery(),
                mapping.getBeginLine(),
                projScans,
                binds,
                planGenerator.getVarInfoBuilder()
        );
    }
}
