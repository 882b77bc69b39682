/*
 * Translates query plan nodes, one at a time, into Calcite relational queries over a virtual
 * graph's mapped source, building each RelNode through the shared RelBuilderContext. Each
 * translate method receives the already-translated child RelQuery and returns a TranslationResult
 * holding a new RelQuery or a plan node. When a node cannot be expressed in the target dialect, it
 * hands off to the superclass or fallback helpers, which evaluate it above the SQL. Two pieces of
 * state are mutable: a table expression left by a property path translation, which the next
 * toPlanNode consumes and clears, and a stack of undo actions that paired beginHint/endHint calls
 * push and pop.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.VirtualHints;
import com.selrobex.drasator.virtual.vega.AggregateTranslator;
import com.selrobex.drasator.virtual.vega.BindTranslator;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.ScanMapper;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.ToPlanNode;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQuery;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.drasator.stark.Value;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;

/**
 * Translator that generates relational queries from plan nodes.
 */
public class SqlVirtualTranslator extends VirtualTranslator {

    protected final VirtualGraphMetadata mMetadata;
    protected final RelExecutor mRelExecutor;
    protected final RelBuilderContext mRelBldCtx;
    protected final MappedPredicateIndex mMappedPredicateIndex;
    protected final boolean mSilent;
    /**
     * Table expression from the last translated property path, waiting to wrap the final relation
     * in toPlanNode; at most one may be pending, and toPlanNode resets it to null.
     */
    private TableExpressionQuery mTableExpr;
    /**
     * One undo action per beginHint, popped by endHint, so nested hints restore the union strategy
     * in reverse order; an endHint with no matching beginHint makes ArrayDeque.pop throw
     * NoSuchElementException.
     */
    private Deque<Runnable> hintExits = new ArrayDeque<>();

    public SqlVirtualTranslator(VirtualGraphMetadata metadata,
                                RelExecutor relExecutor,
                                RelBuilderContext relBldCtx,
                                MappedPredicateIndex mappedPredicateIndex,
                                boolean silent) {
        mMetadata = metadata;
        mRelExecutor = relExecutor;
        mRelBldCtx = relBldCtx;
        mMappedPredicateIndex = mappedPredicateIndex;
        mSilent = silent;
    }

    @Override
    public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
        if (theNode.getProjection().isMultiplexed()) {
            return unaryFallback(theNode, theArg);
        }
        // just rebind the new variables
        Map<Integer, TermMap> aNewVarBindings = new TreeMap<>();
        // A non-multiplexed projection has a single expression, so taking the first one covers the
        // whole projection.
        ProjectionExpression aElements = theNode.getProjection().iterator().next();
        for (ProjectionElement aElement : aElements) {
            Expression aProjectionSource = aElement.getProjectionSource();
            int target = aElement.getProjectionTarget();
            if (aProjectionSource instanceof Variable) {
                TermMap source = theArg.getVarBindings().get(((Variable) aProjectionSource).getName());
                if (source != null) {
                    aNewVarBindings.put(target, Preconditions.checkNotNull(source));
                }
            } else if (aProjectionSource instanceof Constant) {
                Value constValue = ((Constant) aProjectionSource).getValue().value();
                aNewVarBindings.put(target, new ConstantTermMap(constValue));
            }
        }
        // Map.equals compares entries regardless of map type, so an identity renaming returns the
        // argument itself instead of a new query.
        if (aNewVarBindings.equals(theArg.getVarBindings())) {
            return asTranslationResult(theArg);
        }
        return asTranslationResult(new SimpleRelQuery(mRelBldCtx, theArg.getRelNode(), aNewVarBindings));
    }

    @Override
    public TranslationResult translate(FilterPlanNode theNode, RelQuery theArg) {
        final Optional<? extends RelQuery> q = theArg.constrain(theNode.getConstraint());

        if (q.isPresent()) {
            return asTranslationResult(q.get());
        }
        else {
            return TranslationResult.EMPTY;
        }
    }

    @Override
    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        // A variable bound in the branches of a union (each its own fields) is grouped above the SQL, where equal terms meet
        if (theNode.getGroupVars().stream().anyMatch(aVar -> theArg.getVarBindings().get(aVar) instanceof com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap)) {
            return super.translate(theNode, theArg);
        }
        // Grouping and aggregates go into the SQL, with AggregateTranslator reading the argument's
        // bindings to resolve the group variables.
        return asTranslationResult(new AggregateTranslator(mRelBldCtx,
                                                           theNode.getGroupVars(),
                                                           theNode.getAggregates(),
                                                           theArg).translate());
    }

    @Override
    public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
        // A variable of no one datatype (IRIs and literals, say) is sorted above the SQL, in SPARQL's order of terms
        if (theNode.getOrder().stream().anyMatch(ob -> ob.getExpression() instanceof Variable && theArg.getVarBindings().containsKey(((Variable) ob.getExpression()).getName())
                                                       && theArg.getVarBindings().get(((Variable) ob.getExpression()).getName()).getDataType() == null)) {
            return super.translate(theNode, theArg);
        }
        // Dialects that need ORDER BY at the root sort the argument relation directly; others sort
        // over addMinimalProjection's result. The node is pushed onto the shared RelBuilder, and
        // build() pops the sorted node back off.
        RelQuery q = mRelBldCtx.getDialect().requiresOrderByAtRoot() ? theArg : mRelBldCtx.addMinimalProjection(theArg);
        mRelBldCtx.mRelBuilder.push(q.getRelNode());

        List<RexNode> aOrderExprs = theNode.getOrder().stream().map(ob -> {
            final RexNode expr = ExprToRexNode.translate(mRelBldCtx, ob.getExpression(), q.getVarBindings()::get);
            // an unbound value (NULL) sorts lowest, as SPARQL 1.1, 15.1 says, whatever the database's own order of NULLs
            return ob.isAscending() ? mRelBldCtx.mRelBuilder.nullsFirst(expr) : mRelBldCtx.mRelBuilder.nullsLast(mRelBldCtx.mRelBuilder.desc(expr));
        }).collect(Collectors.toList());

        mRelBldCtx.mRelBuilder.sort(aOrderExprs);
        RelNode relNode = mRelBldCtx.mRelBuilder.build();

        // when the dialect needs the order by at the root, drop a projection wrapped around the sort
        if (mRelBldCtx.getDialect().requiresOrderByAtRoot() && relNode instanceof LogicalProject &&
                ((LogicalProject) relNode).getInput() instanceof LogicalSort) {
            relNode = ((LogicalProject) relNode).getInput();
        }
        // replaceRelNode keeps the bindings of q, which are the ones the order expressions were
        // resolved against.
        return asTranslationResult(q.replaceRelNode(relNode));
    }

    @Override
    public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
        // The consumer passed to BindTranslator ignores whatever it is given.
        return asTranslationResult(new BindTranslator(mRelBldCtx, theArg).translate(theNode.getBindings(), noValidation -> {}));
    }

    @Override
    public TranslationResult translate(PropertyPathPlanNode theNode,
                                       Function<PlanNode, TranslationResult> localFbTranslator) {
        // A FilterPlanNode anywhere inside the path marks a negated property path, so the whole
        // translation is rejected before anything is built.
        theNode.getPath().accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(FilterPlanNode theNode) {
                throw new IllegalArgumentException("Negated property paths not supported in virtual graph queries");
            }
        });

        Value startNode = null;
        Value endNode = null;
        int pathStart;
        int pathEnd;
        PlanNodeVarReplacer constReplacer = PlanNodeVarReplacer.create();
        // Constant endpoints become placeholder variables so the path can be translated as a
        // pattern; the constants themselves are kept in startNode and endNode and handed to
        // buildRelQuery.
        if (theNode.getPathStart().isConstant()) {
            startNode = theNode.getPathStart().getValue().value();
            pathStart = 1000; // bogus var for hops
            constReplacer.constant(startNode, Expressions.variable(pathStart));
        } else {
            pathStart = theNode.getPathStart().getName();
        }
        if (theNode.getPathEnd().isConstant()) {
            endNode = theNode.getPathEnd().getValue().value();
            pathEnd = 1001; // bogus var for hops
            constReplacer.constant(endNode, Expressions.variable(pathEnd));
        } else {
            pathEnd = theNode.getPathEnd().getName();
        }

        // A zero-length match pairs a start node with itself. With an unbound start, that would
        // mean listing every node, so it is refused unless the start is a constant.
        if (theNode.getMinLength() == 0 && startNode == null) {
            throw new UnsupportedTranslation("Cannot iterate relational nodes");
        }

        PlanNode pathNoConstants = TransformingPlanNodeVisitor.transform(theNode.getPath(), constReplacer);
        // translate the path with embedded unions
        final EnhancedProperties aEmbeddedUnions = new EnhancedProperties();
        aEmbeddedUnions.setProperty(VirtualHints.UnionStrategy.NAME, RelUnions.UnionStrategy.EMBEDDED.name());
        HintNode path = PlanNodes.hint(pathNoConstants, aEmbeddedUnions);

        TranslationResult translatedPath = localFbTranslator.apply(path);
        if (translatedPath.isEmpty()) {
            return translatedPath;
        }
        // If any part of the path fell back, the property path as a whole is handled by the
        // superclass.
        if (translatedPath.getType() != TranslationResult.Type.RelQuery) {
            // there was a fallback
            return super.translate(theNode, localFbTranslator);
        }

        // toPlanNode wraps the result in a single table expression, so a second property path
        // before that call cannot be held.
        Preconditions.checkState(mTableExpr == null, "Multiple or nested property paths not allowed");

        PropertyPathTranslator translator = new PropertyPathTranslator(mRelBldCtx, translatedPath.getRelQuery().get(), pathStart, pathEnd);
        RelQuery translatedPp = translator.buildRelQuery(startNode, endNode, theNode.getMinLength());

        if (translatedPp.isEmptyGuaranteed()) {
            // With minimum length 0, the zero-length match survives even when no hop exists: a
            // constant start :a and unbound end give exactly one solution, end = :a.
            if (theNode.getMinLength() == 0 && startNode != null && endNode == null) {
                return TranslationResult.of(PlanNodes.bind()
                                                   .bindTo(pathEnd, Expressions.constant(startNode))
                                                   .arg(PlanNodes.singleton())
                                                   .build());
            } else {
                return asTranslationResult(mRelBldCtx.empty());
            }
        } else {
            // The table expression is kept until toPlanNode, which sets its body to the final
            // relation.
            mTableExpr = translator.getTableExpr();
            return asTranslationResult(translatedPp);
        }
    }

    @Override
    public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
        // Without LIMIT support, the slice is evaluated above the SQL.
        if (!mRelBldCtx.getDialect().supportsLimit()) {
            return unaryFallback(theNode, theArg);
        }

        // Without OFFSET support, SQL fetches limit + offset rows and an outer slice skips the
        // offset. For example, offset 10 limit 5 gives SQL LIMIT 15, and the outer slice keeps
        // rows 11 to 15. A missing limit (-1) stays -1, and the recursive call with offset 0 takes
        // the later branches.
        if (!mRelBldCtx.getDialect().supportsOffset() && theNode.getOffset() > 0) {
            long offset = theNode.getOffset();
            long newLimit = theNode.hasLimit() ? theNode.getLimit() + offset : -1;
            TranslationResult translatedLimit =
                translate(theNode.toBuilder().offset(0).limit(newLimit).build(), theArg);
            // apply the offset outside of the translated limit
            return TranslationResult.of(PlanNodes.slice().offset(offset).arg(translatedLimit.toPlanNode()).build());
        }

        // Dialects that cannot express LIMIT or OFFSET directly get it built by
        // ManualLimitTranslator.
        if ((mRelBldCtx.getDialect().requiresManualLimit() && theNode.hasLimit()) ||
                (mRelBldCtx.getDialect().requiresManualOffset() && theNode.getOffset() > 0)) {
            return asTranslationResult(ManualLimitTranslator.translate(mRelBldCtx, theArg, theNode.getLimit(), theNode.getOffset()));
        }

        // RelBuilder.limit takes ints. "No limit" (-1) becomes the dialect's default for use with
        // an offset, and limits above Integer.MAX_VALUE are clamped to it.
        final int limit;
        if (theNode.getLimit() == -1) {
            limit = mRelBldCtx.getDialect().defaultLimitToUseWithOffset();
        } else if (theNode.getLimit() > Integer.MAX_VALUE) {
            limit = Integer.MAX_VALUE;
        } else {
            limit = (int) theNode.getLimit();
        }
        return asTranslationResult(mRelBldCtx.transformRelNode(theArg, rb -> rb.limit((int) theNode.getOffset(), limit)));
    }

    @Override
    public TranslationResult union(RelQuery left, RelQuery right) {
        return asTranslationResult(mRelBldCtx.union(left, right));
    }

    @Override
    public TranslationResult translate(ReducedPlanNode theNode, RelQuery theArg) {
        // SPARQL REDUCED permits, but does not require, removing duplicates, so the argument
        // passes through unchanged.
        return asTranslationResult(theArg);
    }

    @Override
    public TranslationResult translate(DistinctPlanNode theNode, RelQuery theArg) {
        // DISTINCT is applied to addMinimalProjection's result, so rows are compared on that
        // projection rather than on the full argument relation.
        return asTranslationResult(mRelBldCtx.transformRelNode(mRelBldCtx.addMinimalProjection(theArg), RelBuilder::distinct));
    }

    @Override
    public TranslationResult translate(MinusPlanNode theNode, RelQuery left, RelQuery right) {
        // MINUS is always evaluated above the SQL.
        return binaryFallback(theNode, left, right);
    }

    @Override
    public TranslationResult translate(JoinPlanNode leftJoin, RelQuery left, RelQuery right) {
        // LeftJoinTranslator builds the SQL for the left join from the already-translated left and
        // right queries.
        return asTranslationResult(LeftJoinTranslator.translate(mRelBldCtx, leftJoin, left, right));
    }

    @Override
    public TranslationResult translate(ValuesPlanNode theNode) {
        // ValuesTranslator builds the relational form of the VALUES block inside mRelBldCtx.
        return asTranslationResult(ValuesTranslator.translate(mRelBldCtx, theNode));
    }

    @Override
    public TranslationResult join(Collection<RelQuery> args) {
        // Arguments are joined pairwise from left to right; an empty collection makes Optional.get
        // throw, so at least one argument is required.
        return asTranslationResult(args.stream().reduce(mRelBldCtx::join).get());
    }

    @Override
    public PlanNode toPlanNode(RelQuery relQuery) {
        // A pending property path table expression takes the final relation as its body and is
        // re-optimized. It is then cleared so the next query is not wrapped.
        if (mTableExpr != null) {
            mTableExpr.setBody(relQuery.getRelNode());
            relQuery = relQuery.replaceRelNode(mTableExpr);
            relQuery = mRelBldCtx.optimize(relQuery, false);
            mTableExpr = null;
        }
        // Queries that can turn themselves into plan nodes do so, with this method as the callback
        // for their nested relations.
        if (relQuery instanceof ToPlanNode) {
            return ((ToPlanNode) relQuery).toPlanNode(this::toPlanNode);
        }
        // Any other query becomes a service node run through mRelExecutor, with the silent flag
        // given to the constructor.
        VirtualServiceQuery q = new VirtualServiceQuery(mRelBldCtx, this, relQuery, mMetadata, mRelExecutor,
                                                        new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), true);
        return PlanNodes.service().silent(mSilent).query(q).build();
    }

    @Override
    public TranslationResult translate(Iterable<ScanNode> theScans) {
        // A new ScanMapper per call maps the scans against the predicate index, and simplify() is
        // applied to the mapped result.
        ScanMapper aScanMapper = new ScanMapper(mRelBldCtx, mMappedPredicateIndex);
        return asTranslationResult(aScanMapper.mapScans(theScans).simplify());
    }

    @Override
    public void beginHint(EnhancedProperties hints) {
        // The current strategy is captured before any change. The hint value is trimmed and
        // upper-cased, so " embedded " matches EMBEDDED, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        RelUnions.UnionStrategy oldUnionStrategy = mRelBldCtx.getUnionStrategy();
        final String aUnionStrategy = hints.getProperty(VirtualHints.UnionStrategy.NAME);
        if (aUnionStrategy != null) {
            mRelBldCtx.setUnionStrategy(RelUnions.UnionStrategy.valueOf(aUnionStrategy.trim().toUpperCase()));
        }
        // The undo action is pushed even when the hint sets no strategy, which keeps each endHint
        // matched with its own beginHint.
        hintExits.push(() -> mRelBldCtx.setUnionStrategy(oldUnionStrategy));
    }

    @Override
    public void endHint(EnhancedProperties hints) {
        // The hints argument is ignored; the strategy saved by the matching beginHint is restored.
        hintExits.pop().run();
    }

    @Override
    protected boolean equals(VirtualTranslator o) {
        // Equality depends only on the metadata, which keeps it consistent with hashCode below.
        if (!(o instanceof SqlVirtualTranslator)) {
            return false;
        }
        return mMetadata.equals(((SqlVirtualTranslator) o).mMetadata);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mMetadata);
    }
}
