/*
 * Walks a SPARQL plan tree and builds a Calcite relational expression, paired with
 * variable-to-TermMap bindings, as a RelQuery. Most visit methods first visit their argument, then
 * read and replace the shared mRelQuery field, so callers read it right after accept. When a
 * translated subtree is empty, later steps return early and leave it unchanged. The shared
 * RelBuilderContext supplies the RelBuilder stack, field naming and the dialect. translate resets
 * state, collapses scopes, visits the tree, wraps the result in a property-path table expression
 * if one was built, then optimizes it into a SolutionBindingSqlQuery.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.virtual.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQuery;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import eu.raltefen.api.mapping.TermMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.calcite.rel.rules.FilterProjectTransposeRule;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Pair;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Translates SPARQL plan nodes to equivalent SQL queries.
 */
public class SparqlToSqlTranslator extends BasePlanNodeVisitor {

    /**
     * Shared builder context; methods push a node onto its RelBuilder and build it back off within
     * the same call.
     */
    private RelBuilderContext mRelBldCtx;
    /**
     * Looks up which triples maps can answer each scan.
     */
    private MappedPredicateIndex mMappedPredicateIndex;

    /**
     * Table expression to use when translating property path expressions.
     */
    private TableExpressionQuery mTableExpr;

    /**
     * Result of the most recently visited node; every visit method sets or keeps it, and parent
     * visits read it straight after calling accept.
     */
    @VisibleForTesting
    RelQuery mRelQuery;

    // Map a SPARQL aggregate expression to a SQL aggregate operator and an optional cast datatype,
    // in case the SPARQL equivalent returns a non-String datatype. Specifying a null datatype will
    // infer the datatype from the JDBC type of the first aggregate argument.
    ImmutableMap<String, Pair<SqlAggFunction, IRI>> AGG_TO_SQL = ImmutableMap.<String, Pair<SqlAggFunction, IRI>>builder()
            .put("COUNT", Pair.of(SqlStdOperatorTable.COUNT, DrasatorValueFactory.Datatype.INTEGER.iri()))
            .put("SUM", Pair.of(SqlStdOperatorTable.SUM, null))
            .put("MIN", Pair.of(SqlStdOperatorTable.MIN, null))
            .put("MAX", Pair.of(SqlStdOperatorTable.MAX, null))
            .build();

    /**
     * Ctor.
     *
     * @param theRelBldCtx      {@link RelBuilder} helper to use when building the SQL query.
     * @param theTriplesMaps    The iterable of TriplesMaps as registered with the VG engine.
     */
    public SparqlToSqlTranslator(RelBuilderContext theRelBldCtx,
                                 Iterable<VegaTriplesMap> theTriplesMaps) {
        mRelBldCtx = theRelBldCtx;
        // Builds the predicate index from the given triples maps.
        mMappedPredicateIndex = new MappedPredicateIndex(theTriplesMaps);
    }

    /**
     * Ctor.
     * @param theRelBldCtx                  {@link RelBuilder} helper to use when building the SQL query.
     * @param theMappedPredicateIndex       Index of mapped predicates.
     */
    public SparqlToSqlTranslator(RelBuilderContext theRelBldCtx,
                                 MappedPredicateIndex theMappedPredicateIndex) {
        mRelBldCtx = theRelBldCtx;
        mMappedPredicateIndex = theMappedPredicateIndex;
    }

    /**
     * Translates the given SPARQL {@link PlanNode} to an instance of SolutionBindingSqlQuery
     * using a fixed testing base URI and percent encoding.
     */
    public SolutionBindingSqlQuery translate(PlanNode theNode) {
        // Convenience overload; the fixed base URI affects only the IRIs generated from SQL
        // values.
        return translate(theNode, "http://testing-only/", true);
    }

    /**
     * Translates the given SPARQL {@link PlanNode} to an instance of
     * SolutionBindingSqlQuery, which can be used to generate the equivalent
     * SQL statement and also provides methods to construct value generators for
     * the generated SolutionBinding rows.
     */
    public SolutionBindingSqlQuery translate(PlanNode theNode,
                                             String theBaseUri,
                                             boolean thePercentEncode) {

        // reset
        mRelBldCtx.reset();
        // Cleared because a property-path visit sets it, and a leftover value from an earlier call
        // would wrap this query.
        mTableExpr = null;

        // collapse scopes
        PlanNode node = ScopeCollapse.collapse(theNode);

        // translate
        node.accept(this);

        // A null result means there is nothing to query, either because no result was built or
        // because the translated relation is empty.
        if (mRelQuery == null || mRelBldCtx.isEmpty(mRelQuery.getRelNode())) {
            return null;
        }

        // The table expression set by a property-path visit must enclose the whole translated
        // query. So its body becomes the final node, and that node is replaced by the table
        // expression.
        if (mTableExpr != null) {
            // replace node referred to by table expr, if we have one
            mTableExpr.setBody(mRelQuery.getRelNode());
            mRelQuery = mRelQuery.replaceRelNode(mTableExpr);
        }

        // The rules in the context optimize the query before the SQL wrapper is created.
        return SolutionBindingSqlQuery.create(mRelBldCtx.getDialect(), mRelBldCtx.optimize(mRelQuery), theBaseUri, thePercentEncode);
    }

    /**
     * Passed as a callback to LeftJoinTranslator; it works only because accept always leaves its
     * result in mRelQuery.
     */
    private RelQuery singleTranslate(PlanNode theNode) {
        theNode.accept(this);
        return mRelQuery;
    }

    @Override
    protected void defaultVisit(PlanNode theNode) {
        // Any node type without its own visit method is rejected here.
        throw new IllegalArgumentException("Cannot translate plan node of type "
                + theNode.getClass());
    }

    @Override
    public void visitJoin(JoinPlanNode theNode) {
        // Joins, including left joins, are translated by LeftJoinTranslator, which calls back into
        // singleTranslate for each child.
        mRelQuery = LeftJoinTranslator.translate(mRelBldCtx, mMappedPredicateIndex, this::singleTranslate, theNode);
    }

    public void visit(ProjectionPlanNode theNode) {

        // Only a single projection expression is supported; the iterator().next() below takes that
        // one.
        Preconditions.checkArgument(!theNode.getProjection().isMultiplexed(), "Multiplexed projection not supported");

        theNode.getArg().accept(this);

        if (mRelBldCtx.isEmpty(mRelQuery.getRelNode())) {
            return;
        }

        Map<Variable, TermMap> aNewVarBindings = new HashMap<>();
        ProjectionExpression aElements = theNode.getProjection()
                .iterator()
                .next();

        // Each projection element binds its target variable from a source variable's existing term
        // map or from a constant literal.
        for (ProjectionElement aElement : aElements) {
            Expression aProjectionSource = aElement.getProjectionSource();
            Variable v = Expressions.variable(aElement.getProjectionTarget());

            if (aProjectionSource instanceof Variable) {
                // A source variable with no binding is skipped, so its target stays unbound.
                TermMap source = mRelQuery.getVarBindings().get(aProjectionSource);
                if (source != null) {
                    aNewVarBindings.put(v, Preconditions.checkNotNull(source));
                }

            } else if (aProjectionSource instanceof Constant) {
                // A constant source is cast to Literal, so a non-literal constant throws
                // ClassCastException.
                Literal l = (Literal) ((Constant) aProjectionSource).getValue();
                aNewVarBindings.put(v, R2RMLUtils.newConstantTermMap(l.stringValue(), l.getDatatype()));
            }
        }

        // The relational node is reused unchanged; only the set of bindings is replaced.
        mRelQuery = new RelQuery
                .RelQueryBuilder(mRelBldCtx, ImmutableMap.copyOf(aNewVarBindings))
                .relNode(mRelQuery.getRelNode())
                .build(true);
    }

    public void visit(ScopeNode theNode) {
        // The stream is lazy, so joined children are translated only when reduce runs. In the else
        // branch this happens after the scans are mapped. Each lambda reads mRelQuery straight
        // after accept.
        Stream<RelQuery> aJoinedNodes = StreamSupport.stream(theNode.getJoined().spliterator(), false)
                .map(n -> {
                    n.accept(this);
                    return mRelQuery;
                });

        if (Iterables.isEmpty(theNode.getScans())) {
            // With no scans, there must be at least one joined node, or get() throws
            // NoSuchElementException.
            mRelQuery = aJoinedNodes.reduce(mRelBldCtx::join).get();

        } else {
            // Each scan is mapped to its matching triples maps, and the matches form one union of
            // mapping instances, which is then joined.
            ScanMapper aScanMapper = new ScanMapper(mMappedPredicateIndex);
            theNode.getScans().forEach(aScanMapper::mapScan);

            RelQuery aScansJoin = mRelBldCtx.ofJoinedMappingInstancesUnion(aScanMapper.getInstancesUnion());

            // Joined children are folded onto the scan join from left to right.
            mRelQuery = aJoinedNodes.reduce(aScansJoin, mRelBldCtx::join);
        }
    }

    public void visit(GroupPlanNode theNode) {

        theNode.getArg().accept(this);

        if (mRelBldCtx.isEmpty(mRelQuery.getRelNode())) {
            return;
        }

        // Pushed so the aggregate call below consumes it from the builder stack.
        mRelBldCtx.mRelBuilder.push(mRelQuery.getRelNode());

        // Only group variables keep their bindings, because other columns are not available after
        // aggregation.
        Map<Variable, TermMap> aNewBindingsMap = Maps.newHashMap(
                Maps.filterKeys(mRelQuery.getVarBindings(),
                        key -> theNode.getGroupVars().contains(((Variable) key).getName())));

        List<RelBuilder.AggCall> aSqlAggregates = new ArrayList<>();

        theNode.getAggregates().forEach((var, agg) -> {

            // Only COUNT, SUM, MIN and MAX are mapped; any other aggregate name fails.
            Pair<SqlAggFunction, IRI> aSqlAggFunction = Preconditions.checkNotNull(AGG_TO_SQL.get(agg.getName()),
                    "Cannot translate aggregate: " + agg);

            Iterable<RexNode> aAggArguments;

            // COUNT(*) is translated as an aggregate with no arguments.
            if (agg.getArgs().size() == 1 && "*".equals(agg.getArgs().get(0).toString())) {
                aAggArguments = new ArrayList<>();
            } else {
                aAggArguments = Iterables.transform(agg.getArgs(), arg -> ExprToRexNode.translate((Expression) arg, mRelBldCtx, mRelQuery.getVarBindings()::get));
            }

            // The datatype is fixed for COUNT (INTEGER). For the others it comes from the first
            // argument's JDBC type, so SUM over an INTEGER column takes the XSD type mapped from
            // that JDBC type. With no arguments it falls back to STRING.
            IRI aDatatype = aSqlAggFunction.right;

            if (aDatatype == null) {
                if (Iterables.isEmpty(aAggArguments)) {
                    aDatatype = DrasatorValueFactory.Datatype.STRING.iri();
                } else {
                    aDatatype = R2RMLUtils.JDBC_TO_XSD_TYPES
                            .get(Iterables
                                    .getFirst(aAggArguments, null)
                                    .getType().getSqlTypeName().getJdbcOrdinal());
                }
            }

            // Fails when the argument's JDBC type has no XSD mapping.
            Preconditions.checkNotNull(aDatatype, "Unable to infer datatype of " + agg);

            // Each aggregate gets a new output column, and the result variable is bound to that
            // column.
            String aNewFieldName = mRelBldCtx.newFieldName();

            aNewBindingsMap.put(Expressions.variable(var), R2RMLUtils.newColumnTermMap(aNewFieldName, aDatatype));

            // The arguments are the SQL function, the DISTINCT flag, no filter, the alias, and the
            // operands.
            aSqlAggregates.add(
                    mRelBldCtx.mRelBuilder.aggregateCall(
                            aSqlAggFunction.left,
                            agg.isDistinct(),
                            null,
                            aNewFieldName,
                            aAggArguments));
        });

        // A group variable's term map can span several columns, so each of its fields becomes a
        // group key.
        List<RexNode> aKeyFields = theNode.getGroupVars()
                .stream()
                .map(Expressions::variable)
                .map(mRelQuery.getVarBindings()::get)
                .flatMap(R2RMLUtils::termMapFields)
                .map(mRelBldCtx::fieldRef)
                .collect(Collectors.toList());

        mRelBldCtx.mRelBuilder.aggregate(mRelBldCtx.mRelBuilder.groupKey(aKeyFields), aSqlAggregates);

        // The built node replaces the input, with only group-variable and aggregate bindings.
        mRelQuery = new RelQuery(mRelBldCtx.mRelBuilder.build(), ImmutableMap.copyOf(aNewBindingsMap));
    }

    public void visit(UnionPlanNode theNode) {

        theNode.getLeft().accept(this);
        // The left result is saved because visiting the right child overwrites mRelQuery.
        RelQuery aLeft = mRelQuery;

        theNode.getRight().accept(this);

        this.mRelQuery = mRelBldCtx.union(aLeft, mRelQuery);
    }

    public void visit(BindPlanNode theNode) {

        theNode.getArg().accept(this);

        if (mRelBldCtx.isEmpty(mRelQuery.getRelNode())) {
            return;
        }

        // The builder starts from the existing bindings. Each expression below is translated
        // against builder.getVarBindings, so a BIND can refer to variables bound earlier in this
        // iteration.
        RelQuery.RelQueryBuilder builder = new RelQuery.RelQueryBuilder(mRelBldCtx, mRelQuery.getVarBindings());
        builder.relNode(mRelQuery.getRelNode());

        theNode.getBindings()
                .forEach((var, expr) -> {
                    if (expr instanceof Constant) {
                        Value v = ((Constant) expr).getValue();
                        // A constant becomes a constant term map, and no computed column is added.
                        builder.bind(Expressions.variable(var.intValue()), R2RMLUtils.newConstantTermMap(v.stringValue()));

                    } else {
                        RexNode t = ExprToRexNode.translate(expr, mRelBldCtx, builder.getVarBindings()::get);
                        // The column name is "BIND_" plus the variable number, normalized to the
                        // dialect's unquoted identifier rules; variable 3 gives BIND_3 in that
                        // dialect's case.
                        String aNewField = mRelBldCtx.normalizeUnquotedFieldName("BIND_" + var);
                        // Appends the computed expression as a new column of the current relation.
                        mRelBldCtx.appendField(aNewField, t);

                        builder.bind(Expressions.variable(var.intValue()), R2RMLUtils.newColumnTermMap(aNewField));
                    }
                });

        mRelQuery = builder.build(true);
    }

    public void visit(SlicePlanNode theNode) {

        theNode.getArg().accept(this);

        if (mRelBldCtx.isEmpty(mRelQuery.getRelNode())) {
            return;
        }

        // Some dialects cannot express LIMIT/OFFSET directly, so a separate translator rewrites
        // the slice; otherwise the offset and limit are cast to int for RelBuilder.limit.
        if (mRelBldCtx.getDialect().requiresManualLimit()) {
            mRelQuery = ManualLimitTranslator.translate(mRelBldCtx, mRelQuery, theNode);
        } else {
            mRelQuery = mRelBldCtx.transformRelNode(mRelQuery, rb -> rb.limit((int) theNode.getOffset(), (int) theNode.getLimit()));
        }
    }

    public void visit(DistinctPlanNode theNode) {

        theNode.getArg().accept(this);

        if (mRelBldCtx.isEmpty(mRelQuery.getRelNode())) {
            return;
        }

        // DISTINCT keeps the existing bindings and changes only the node.
        mRelQuery = mRelBldCtx.transformRelNode(mRelQuery, RelBuilder::distinct);
    }

    public void visit(ReducedPlanNode theNode) {

        // REDUCED allows but does not require removing duplicates, so the argument's result is
        // passed through unchanged.
        theNode.getArg().accept(this);
    }

    public void visit(FilterPlanNode theNode) {

        theNode.getArg().accept(this);

        if (mRelBldCtx.isEmpty(mRelQuery.getRelNode()))
            return;

        mRelBldCtx.mRelBuilder.push(mRelQuery.getRelNode());

        // The constraint is translated against the argument's bindings into a Calcite expression
        // on the pushed node.
        RexNode aConstraint = ExprToRexNode.translate(theNode.getConstraint(), mRelBldCtx, mRelQuery.getVarBindings()::get);
        mRelBldCtx.mRelBuilder.filter(aConstraint);

        // After the filter, FilterProjectTransposeRule moves it below any projection directly
        // underneath.
        mRelQuery = new RelQuery.RelQueryBuilder(mRelBldCtx, mRelQuery.getVarBindings())
                .relNode(mRelBldCtx.applyRules(
                        mRelBldCtx.mRelBuilder.build(),
                        FilterProjectTransposeRule.INSTANCE))
                .build(true);
    }

    public void visit(OrderPlanNode theNode) {

        theNode.getArg().accept(this);

        if (mRelBldCtx.isEmpty(mRelQuery.getRelNode())) {
            return;
        }

        mRelBldCtx.mRelBuilder.push(mRelQuery.getRelNode());

        // Each ORDER BY key is translated against the current bindings, and descending keys are
        // wrapped with desc.
        List<RexNode> aOrderExprs = theNode.getOrder()
                .stream()
                .map(ob -> {
                    RexNode r = ExprToRexNode.translate(ob.getExpression(), mRelBldCtx, mRelQuery.getVarBindings()::get);
                    return ob.isAscending() ? r : mRelBldCtx.mRelBuilder.desc(r);
                })
                .collect(Collectors.toList());

        mRelBldCtx.mRelBuilder.sort(aOrderExprs);

        // Sorting changes no columns, so the bindings are kept.
        mRelQuery = mRelQuery.replaceRelNode(mRelBldCtx.mRelBuilder.build());
    }

    public void visit(HintNode theNode) {
        // An optional hint overrides the union strategy for this subtree only; its value is
        // upper-cased and an unknown name makes valueOf throw IllegalArgumentException.
        String newUnionStrategy = theNode.hints().getProperty("vg.union.strategy");

        if (newUnionStrategy != null) {
            RelUnions.UnionStrategy oldUnionStrategy = mRelBldCtx.getUnionStrategy();
            mRelBldCtx.setUnionStrategy(RelUnions.UnionStrategy.valueOf(newUnionStrategy.toUpperCase()));

            try {
                theNode.getArg().accept(this);

            } finally {
                // Restored in finally, so an exception during translation does not leave the
                // override in place.
                mRelBldCtx.setUnionStrategy(oldUnionStrategy);
            }
        } else {
            theNode.getArg().accept(this);
        }
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        mRelQuery = ValuesTranslator.translate(mRelBldCtx, theNode);
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {

        // Any filter node inside the path counts as a negated property path and is rejected before
        // translation.
        theNode.getPath().accept(new BasePlanNodeVisitor() {
            public void visit(FilterPlanNode theNode) {
                throw new IllegalArgumentException("Negated property paths not supported in virtual graph queries");
            }
        });

        Value startNode = null;
        Value endNode = null;
        PlanNode pathNoConstants;
        Variable pathStart, pathEnd;

        PlanNodeVarReplacer constReplacer = PlanNodeVarReplacer.create();

        // A constant start is replaced in the path by variable 1000, and a constant end by
        // variable 1001, so the path translates as a variable-to-variable relation. The constants
        // are then passed to buildRelQuery.
        if (theNode.getPathStart().isConstant()) {
            startNode = theNode.getPathStart().getValue();
            pathStart = Expressions.variable(1000);
            constReplacer.constant(startNode, pathStart);

        } else {
            pathStart = (Variable) theNode.getPathStart();
        }

        if (theNode.getPathEnd().isConstant()) {
            endNode = theNode.getPathEnd().getValue();
            pathEnd = Expressions.variable(1001);
            constReplacer.constant(endNode, pathEnd);

        } else {
            pathEnd = (Variable) theNode.getPathEnd();
        }

        pathNoConstants = TransformingPlanNodeVisitor.transform(theNode.getPath(), constReplacer);

        EnhancedProperties aProps = new EnhancedProperties();
        // The path body is wrapped in a hint node so visit(HintNode) applies the EMBEDDED union
        // strategy while translating it and restores the previous one afterwards.
        aProps.put("vg.union.strategy", RelUnions.UnionStrategy.EMBEDDED.name());

        PlanNodes.hint(pathNoConstants, aProps).accept(this);

        if (mRelBldCtx.isEmpty(mRelQuery.getRelNode())) {
            return;
        }

        // Only one table expression can be held, and translate wraps the whole query with it, so a
        // second property path fails here.
        Preconditions.checkState(mTableExpr == null, "Multiple or nested property paths not allowed");

        PropertyPathTranslator translator = new PropertyPathTranslator(
                mRelBldCtx,
                mRelQuery,
                pathStart,
                pathEnd);

        mRelQuery = translator.buildRelQuery(startNode, endNode, theNode.getMinLength());
        // Kept so translate can set its body to the final query node.
        mTableExpr = translator.getTableExpr();
    }
}
