/*
 * Turns a parsed mapping clause into a DatasourceMapping by running its parts through one shared
 * plan generator. The triple patterns are planned, their scans gathered and grouped by subject
 * variable, and any constant subject is rejected. The WHERE clause is planned and reduced to its
 * BIND expressions. Object literals written as ?name create variables in the generator. The result
 * carries the generator's own var-info builder, so variables created during parsing show up there.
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
import com.selrobex.drasator.plan.util.ScanCollector;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 
 * Parses a mapping clause into a {@link DatasourceMapping}.
 *
 */
public class DatasourceMappingParser {

    /**
     * Visitor that turns AST nodes into plan nodes; it also owns the variable-info builder that
     * every step here adds variables to.
     */
    private final QueryParserImpl.GeneratePlan planGenerator;

    public DatasourceMappingParser(QueryParserImpl.GeneratePlan planGenerator) {
        super();
        this.planGenerator = planGenerator;
    }

    /**
     * Groups the scans of the mapping's triple patterns by their subject variable.
     * @param mapping
     * @return the scans keyed by subject variable
     */
    private Map<Integer, Set<ScanNode>> extractProjectionScansBySubject(ASTMapping mapping) {
        //extract SPARQL return variable keys
        // -- via e.g. group by subject var
        Map<Boolean, List<ScanNode>> aScansByVarSubject = 
                mapping.jjtGetChildren(ASTTriplesSameSubject.class).stream()
                    .map(trplPats -> trplPats.jjtAccept(planGenerator, null))
                    .map(PlanNode.class::cast)
                    .map(ScanCollector::collect)
                    .flatMap(Collection::stream)
                    .collect(Collectors.partitioningBy(scan -> scan.getSubject().isVariable()));
        
        // if any not var subject, fail fast
        String aBadScans = String.join(" .\n", 
                Lists.transform(aScansByVarSubject.get(false), 
                        scan -> String.join(" ", 
                                scan.getSubject().toString(), 
                                scan.getPredicate().toString(), 
                                scan.getObject().toString())));
        
        // partitioningBy always yields both the true and false keys, so get(false) is a list even
        // when every subject is a variable, and aBadScans has text only if some scan has a
        // constant subject.
        if (!aBadScans.isEmpty()) {
            throw new RuntimeException("All triple patterns in TO clause are expected to have variable subject. Found:\n"
                    + aBadScans);
        }
        
        // group varSubjects into map
        return aScansByVarSubject.get(true)
                .stream()
                .collect(Collectors.groupingBy(scan -> scan.getSubject().getName(), Collectors.toSet()));
    }

    /**
     * Present only for a constant, non-STRING literal whose whole lexical form is '?' followed by
     * word characters: a typed literal "?age" qualifies, a plain string "?age" does not, and
     * "?a-b" fails the pattern.
     */
    public static Optional<Literal> getCastedValue(QueryTerm qt) {
        if (qt.isConstant()) {
            Value aValue = qt.getValue().value();
            if (aValue instanceof Literal) {
                Datatype aDatatype = ((Literal) aValue).datatype();
                if (aDatatype != Datatype.STRING) {
                    if (Value.lex(aValue).matches("^\\?[\\w_]+$")) {
                        return Optional.of((Literal) aValue);
                    }
                }
            }
        }
        return Optional.empty();
        
    }
    
    
    /**
     * For each object accepted by getCastedValue, the leading '?' is stripped and createVariable
     * is called, so "?age" creates variable "age". The chain's result is discarded; Optional.map
     * runs its function at once when a value is present, so the call happens for its side effect.
     */
    private void registerCastVars(Stream<QueryTerm> theObjects) {
        theObjects.forEach(qt -> {
            getCastedValue(qt)
                .map(Value::lex)
                // remove leading ? from ?name
                .map(s -> s.substring(1))
                .map(planGenerator::createVariable);
            
        });
    }    
    
    /**
     * Accepts only a chain of BIND nodes ending in a singleton; the visitor walks outer to inner
     * through each getArg, so for a variable bound at two levels the inner binding is put last and
     * wins.
     */
    private static Map<Integer, Expression> getWhereClauseBindings(PlanNode theWhereClause) {
        Map<Integer, Expression> binds = new HashMap<>();
        theWhereClause.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {

                // Any node other than a BIND or the singleton reaches here, which rejects FILTERs,
                // scans, joins and the like.
                throw new IllegalArgumentException("Mappings only allow BIND operators in WHERE clause");
            }
            
            @Override
            public void visit(SingletonNode theNode) { }
            
            @Override
            public void visit(BindPlanNode theNode) {
                // Bindings are collected before descending, which gives the outer-to-inner order
                // the map overwrites follow.
                binds.putAll(theNode.getBindings());
                theNode.getArg().accept(this);
            }
        });
        return binds;
    }

    /**
     * The triple patterns are planned before the WHERE clause, and cast variables are registered
     * before the var-info builder is read, so the returned builder already holds the variables
     * created by both steps.
     */
    public DatasourceMapping parse(ASTMapping mapping) {
        Map<Integer, Set<ScanNode>> projScans = extractProjectionScansBySubject(mapping);
        PlanNode whereClause = (PlanNode) mapping.jjtGetChild(ASTWhereClause.class).jjtAccept(planGenerator, null);
        // search to enable casting on all projection scans
        registerCastVars(projScans.values().stream().flatMap(Collection::stream).map(ScanNode::getObject));
        Map<Integer, Expression> binds = getWhereClauseBindings(whereClause);
        
        // Model.of(int) throws IllegalArgumentException for an unknown model id; the begin line
        // lets getSourceQuery pad the query with newlines so it keeps its original line numbers.
        return new DatasourceMapping(DatasourceMapping.Model.of(mapping.getSourceModelId()),
                mapping.getSourceQuery(), 
                mapping.getBeginLine(),
                projScans, 
                binds, 
                planGenerator.getVarInfoBuilder());
    }
}
