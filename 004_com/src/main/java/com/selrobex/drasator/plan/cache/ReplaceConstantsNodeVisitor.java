/*
 * Rebuilds a plan tree in which every constant term goes through a caller-supplied replacement and
 * then through assignID. Each transform override copies its node via the node's builder and swaps
 * constants in scan positions, property path ends, property function argument lists, VALUES
 * bindings and service queries. In filter conditions, join conditions and bind expressions,
 * ReplaceConstantsSubVisitor swaps each Constant inside its parent. For EXISTS subplans it calls
 * back into this visitor, so nested plans get the same replacements. Child nodes are handled
 * through unaryVisit, binaryVisit or transform(..., this), so the whole tree is covered.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Replaces given set of query terms (constants) with constants defined by lambda function {@link ValuesPlanNode} {@link FilterPlanNode} and
 * {@link com.selrobex.drasator.plan.filter.expr.Constant}
 */
public class ReplaceConstantsNodeVisitor extends AssignConstantIds {
    /**
     * Wraps the caller's function so that each result also passes through assignID. The result is
     * cast back to Constant, so assignID must return a Constant for every replacement.
     */
    private final UnaryOperator<Constant> mReplacements;
    /**
     * One instance is shared by every expression tree this visitor rewrites; its Exists handling
     * calls back into the enclosing visitor.
     */
    private final ReplaceConstantsSubVisitor mSubVisitor = new ReplaceConstantsSubVisitor();
    /**
     * Only read when rebuilding service queries and property function nodes; the scan, path,
     * VALUES and expression paths ignore it.
     */
    private final boolean mPerformValidation;
    /**
     * Only read in replaceScanConstants. Both delegating constructors pass true, so scan
     * predicates are replaced.
     */
    private final boolean mReplacePredicates;

    /**
     * Replaces for all strategy.
     *
     * @param dictionary   Dictionary.
     * @param replacements Constant mappings.
     */
    ReplaceConstantsNodeVisitor(MappingDictionary dictionary, UnaryOperator<Constant> replacements) {
        // Package-private shortcut with validation enabled.
        this(dictionary, replacements, true, true);
    }

    /**
     * Replaces given operators according to strategy.
     * Strategy might choose what kind of nodes to visit and what to replace.
     *
     * @param dictionary        Mapping.
     * @param replacements      Lambda for replacements.
     * @param performValidation Copied constants must be validated.
     */
    public ReplaceConstantsNodeVisitor(MappingDictionary dictionary, UnaryOperator<Constant> replacements, boolean performValidation) {
        this(dictionary, replacements, performValidation, true);
    }

    /**
     * Replaces given operators according to strategy.
     * Strategy might choose what kind of nodes to visit and what to replace.
     *
     * @param dictionary        Mapping.
     * @param replacements      Lambda for replacements.
     * @param performValidation Copied constants must be validated.
     * @param replacePredicates Whenever to replace constants in predicate position.
     */
    private ReplaceConstantsNodeVisitor(MappingDictionary dictionary, UnaryOperator<Constant> replacements, boolean performValidation, boolean replacePredicates) {
        // The dictionary is also read back through getDictionary when service queries are rebuilt.
        super(dictionary);
        mReplacements = c -> (Constant) assignID(replacements.apply(c));
        mPerformValidation = performValidation;
        mReplacePredicates = replacePredicates;
    }

    /**
     * A subclass override of this hook changes scans, path ends, VALUES and expressions. Service
     * queries and property function lists call mReplacements directly, so they do not see the
     * override.
     */
    protected Constant replace(Constant constant) {
        return mReplacements.apply(constant);
    }

    @Override
    public JoinPlanNode transform(JoinPlanNode theNode) {
        final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        // A join may have no condition, unlike a filter, whose condition is wrapped without a null
        // check.
        if (aBuilder.getConstraint() != null) {
            // The Root wrapper gives the top expression a parent, so a condition that is itself a
            // bare Constant can still be swapped; getArg then returns the possibly new top
            // expression.
            Root aRootProvider = new Root(aBuilder.getConstraint());
            aRootProvider.accept(mSubVisitor);
            aBuilder.constraint(aRootProvider.getArg());
        }
        // Children are transformed after the condition, into the same builder.
        binaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    @Override
    public FilterPlanNode transform(FilterPlanNode theNode) {
        final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        Root aRootProvider = new Root(aBuilder.getConstraint());
        aRootProvider.accept(mSubVisitor);
        aBuilder.constraint(aRootProvider.getArg());
        // Transforms the single child into the builder after the filter's own condition is
        // rewritten.
        unaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    @Override
    public ServicePlanNode transform(ServicePlanNode theNode) {
        // The service query performs its own replacement using the shared dictionary, the wrapped
        // function and the validation flag.
        return theNode.toBuilder()
                .query(theNode.getQuery().toBuilder()
                        .replaceConstants(getDictionary(), mReplacements, mPerformValidation)
                        .build())
                .build();
    }

    @Override
    protected PlanNode transform(ServiceJoinPlanNode theNode) {
        // The inner service node goes straight to this class's ServicePlanNode transform, while
        // the joined argument takes the generic recursive path.
        return theNode.toBuilder()
                .serviceNode(transform(theNode.getServiceNode()))
                .arg(transform(theNode.getArg(), this))
                .build();
    }

    @Override
    public PropertyPathPlanNode transform(PropertyPathPlanNode theNode) {
        final PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
        // The path is itself a plan subtree and is rewritten recursively.
        aBuilder.path(transform(theNode.getPath(), this));
        // Only constant endpoints are replaced; variable endpoints are kept as they are.
        if (theNode.getPathStart().isConstant()) {
            aBuilder.pathStart(replace((Constant) theNode.getPathStart()));
        }
        if (theNode.getPathEnd().isConstant()) {
            aBuilder.pathEnd(replace((Constant) theNode.getPathEnd()));
        }
        return aBuilder.build();
    }

    @Override
    public PropertyFunctionPlanNode transform(PropertyFunctionPlanNode theNode) {
        return theNode.toBuilder()
                .validation(mPerformValidation)
                .arg(transform(theNode.getArg(), this))
                .subjects(transform(theNode.getSubjects(), mReplacements))
                .objects(transform(theNode.getObjects(), mReplacements))
                .build();
    }

    /**
     * Keeps the list order and passes variables through unchanged, returning a new list; for
     * example, [?s, c1] becomes [?s, f(c1)].
     */
    private List<QueryTerm> transform(List<QueryTerm> theElements, UnaryOperator<Constant> theMapper) {
        return theElements.stream()
                .map(x -> x.isConstant()
                        ? theMapper.apply((Constant) x)
                        : x)
                .collect(Collectors.toList());
    }

    @Override
    public ScanNode transform(ScanNode theNode) {
        return replaceScanConstants(theNode);
    }

    @Override
    protected PlanNode transform(ValuesPlanNode theNode) {
        final ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = theNode.toBuilder();
        // Each binding value is wrapped as a constant expression so it can go through replace, and
        // only the resulting raw value is stored in the rebuilt bindings.
        final Function<ValuesPlanNode.Bindings, ValuesPlanNode.Bindings> aCanonicalization = theOldBindings -> {
            final PlanNodes.BindingsBuilder aBindingsBuilder = PlanNodes.bindingsBuilder();
            theOldBindings.forEach(aOld -> aBindingsBuilder.add(aOld.getVariable(),
                    replace(Expressions.constant(aOld.getValue())).getValue().value()));
            return aBindingsBuilder.build();
        };
        // Variables are kept and the rows stay in their original order.
        return aBuilder.setBindings(theNode.getVars(), theNode.getBindings().stream().map(aCanonicalization).collect(Collectors.toList()))
                .build();
    }

    @Override
    public BindPlanNode transform(BindPlanNode theNode) {
        final BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
        // The child is transformed first, and then the bindings are read from the builder and
        // rewritten.
        unaryVisit(theNode, aBuilder);
        Map<Integer, Expression> aMap = aBuilder.getBindings();
        Map<Integer, Expression> aNewMap = Maps.newHashMap();
        for (Map.Entry<Integer, Expression> aEntry : aMap.entrySet()) {
            // The sub-visitor edits trees in place, so it works on a copy of each expression,
            // wrapped in a Root so that a top-level constant can be swapped.
            Root aRootProvider = new Root(aEntry.getValue().copy());
            aRootProvider.accept(mSubVisitor);
            aNewMap.put(aEntry.getKey(), aRootProvider.getArg());
        }
        aBuilder.bindAll(aNewMap);
        return aBuilder.build();
    }

    /**
     * Replaces scan constants with replacement function.
     *
     * @param theScan Scan.
     * @return Replaced scan.
     */
    protected ScanNode replaceScanConstants(ScanNode theScan) {
        final ScanNode.ScanNodeBuilder aBuilder = theScan.toBuilder();
        // Each position is checked on its own; only constant terms are replaced, and the context
        // may be absent.
        if (theScan.getSubject().isConstant()) {
            aBuilder.subject(replace((Constant) theScan.getSubject()));
        }
        if (mReplacePredicates && theScan.getPredicate().isConstant()) {
            aBuilder.predicate(replace((Constant) theScan.getPredicate()));
        }
        if (theScan.getObject().isConstant()) {
            aBuilder.object(replace((Constant) theScan.getObject()));
        }
        if (theScan.getContext() != null && theScan.getContext().isConstant()) {
            aBuilder.context(replace((Constant) theScan.getContext()));
        }
        // Sort types, sort type, cardinality and cost are carried over explicitly, so the rebuilt
        // scan keeps the estimates and ordering of the source scan.
        final ScanNode aResult = aBuilder.sortTypes(theScan.getSortTypes())
                .sortType(theScan.getSortType())
                .cardinality(theScan.getCardinality())
                .cost(theScan.getCost())
                .build();

        // protect against bugs in builder
        assert aResult.getSortType().equals(theScan.getSortType());
        // These assertions run only when assertions are enabled; they check that the rebuilt scan
        // keeps the source's sort type and index order.
        assert aResult.getOrder() == theScan.getOrder();

        return aResult;
    }

    final class ReplaceConstantsSubVisitor extends ParentAwareExpressionVisitor {
        @Override
        public void visit(Exists theExpr) {
            // The EXISTS subplan is rewritten by the enclosing visitor and then set back on the
            // same expression.
            theExpr.setNode(TransformingPlanNodeVisitor.transform(theExpr.getNode(), ReplaceConstantsNodeVisitor.this));
        }

        @Override
        public void visit(Constant theExpr) {
            // Every entry point in this class wraps the tree in a Root, so even a top-level
            // Constant has a parent that can replace it.
            Expression aParent = getParent();
            aParent.replaceArg(theExpr, replace(theExpr));
        }
    }
}
