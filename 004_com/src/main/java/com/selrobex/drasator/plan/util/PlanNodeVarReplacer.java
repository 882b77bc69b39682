/*
 * Rewrites a query plan tree by substituting terms (variables or constants) according to a mapping
 * that callers build up with term, var, vars, terms and constant, then pass to replace. Each
 * transform override applies a rule for one node kind. Where a replaced variable cannot just be
 * renamed, an equality filter goes above the node or a bind node brings the old variable name
 * back. The mapping mTermMapping is shared mutable state: several transforms swap it for a
 * narrower view while their subtree is rewritten and put the saved map back afterwards. Nested
 * expressions, path terminals and sub-plans are rewritten against that same current mapping.
 */
package com.selrobex.drasator.plan.util;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import static com.selrobex.drasator.plan.filter.Expressions.and;
import static com.selrobex.drasator.plan.filter.Expressions.eq;
import static com.selrobex.drasator.plan.filter.Expressions.isVariable;
import static com.selrobex.drasator.plan.filter.Expressions.variable;

/**
 * Forward var replacer that replaces variables and constants in a plan, adding filters and binds where replaced
 * variables can't be simply inlined, and resetting join planning if constants are introduced.
 */
public final class PlanNodeVarReplacer extends TransformingPlanNodeVisitor {
    /**
     * Used by term to detect a mapping between a constant and a variable in either direction.
     */
    private static Predicate<QueryTerm> CONST_EXPR = e -> e instanceof Constant;
    private static Predicate<QueryTerm> VAR_EXPR = e -> e instanceof Variable;
    /**
     * A projection whose parents all have one of these types counts as top level, and replace then
     * skips its final bind.
     */
    private static EnumSet<PlanNodeType> TOP_PLAN_NODES = EnumSet.of(PlanNodeType.Slice,
                                                                     PlanNodeType.Distinct,
                                                                     PlanNodeType.Reduced,
                                                                     PlanNodeType.Order);

    /**
     * Maps a from-term to its replacement; keys may be variables or constants, and putting the
     * same key again overwrites the earlier replacement. Several transforms point this field at a
     * Guava filtered view and must restore the saved map afterwards.
     */
    private Map<QueryTerm, QueryTerm> mTermMapping = Maps.newHashMap();
    private VariableReplacer mVarReplacer = new VariableReplacer();
    private ExpressionVarReplacer mExprReplacer = new ExpressionVarReplacer();
    /**
     * Sticky flag raised by term for variable-to-constant or constant-to-variable entries and read
     * by the join and scan transforms; only reset clears it.
     */
    private boolean mResetPlanning;
    /**
     * When false, the projection transform narrows the mapping to constant keys and the
     * projection's own projected variables.
     */
    private boolean mAllScopes = false;
    /**
     * When true, replace puts a bind above the result for variables that the rewrite removed.
     */
    private boolean mInsertBind = true;
    /**
     * Raised during traversal by the projection transform; when set, replace returns the rewritten
     * tree without its final bind.
     */
    private boolean mTopProjection = false;
    /**
     * When true, the bind and projection transforms carry a target's replacement over to an
     * unmapped source variable instead of adding an equality filter.
     */
    private boolean mReplaceEqVars = false;

    public static PlanNodeVarReplacer create() {
        return new PlanNodeVarReplacer();
    }

    /**
     * Reset the state
     */
    public void reset() {
        // Returns every flag to its field initializer value and drops all mappings, so one
        // instance can be reused for another rewrite.
        mTermMapping.clear();
        mResetPlanning = false;
        mInsertBind = true;
        mTopProjection = false;
        mReplaceEqVars = false;
        mAllScopes = false;
    }

    /**
     * Shorthand for term with the variable of id theFrom as the key.
     */
    public PlanNodeVarReplacer var(int theFrom, QueryTerm theTo) {
        return term(variable(theFrom), theTo);
    }

    public PlanNodeVarReplacer constant(Value theFrom, QueryTerm theTo) {
        return term(Expressions.constant(theFrom), theTo);
    }

    /**
     * A later call with the same key replaces the earlier target. The reset flag is only ORed, so
     * ?1 -> :a raises it, and a later ?2 -> ?3 leaves it raised.
     */
    public PlanNodeVarReplacer term(QueryTerm theFrom, QueryTerm theTo) {
        mTermMapping.put(theFrom, theTo);

        mResetPlanning |= (CONST_EXPR.test(theFrom) && VAR_EXPR.test(theTo)) ||
                (VAR_EXPR.test(theFrom) && CONST_EXPR.test(theTo));
        return this;
    }

    /**
     * Every entry goes through term, so constant targets still raise the reset flag.
     */
    public PlanNodeVarReplacer vars(Map<Integer, ? extends QueryTerm> theVarMapping) {
        theVarMapping.forEach((k, v) -> term(variable(k), v));
        return this;
    }

    public PlanNodeVarReplacer terms(Map<QueryTerm, ? extends QueryTerm> theVarMapping) {
        theVarMapping.forEach(this::term);
        return this;
    }

    public PlanNodeVarReplacer allScopes(boolean theAllScopes) {
        mAllScopes = theAllScopes;
        return this;
    }

    public PlanNodeVarReplacer replaceEquivalentVars(boolean theReplace) {
        mReplaceEqVars = theReplace;
        return this;
    }

    public PlanNodeVarReplacer insertBind(boolean theInsertBind) {
        mInsertBind = theInsertBind;
        return this;
    }

    /**
     * mTopProjection is cleared first because it belongs to a single run. Example: with ?1 -> ?2
     * over a scan (?1 p ?3), the result has vars {2,3} and the input had {1,3}, so bindVars adds
     * bind ?1 := ?2 above it.
     */
    public PlanNode replace(PlanNode theNode) {
        mTopProjection = false;

        PlanNode aNode = PlanNodeVarReplacer.transform(theNode, this);
        return (mTopProjection || !mInsertBind)
                ? aNode
                : bindVars(aNode, theNode.getAllVars());
    }

    /**
     * Selects the variables that theAllVars holds but the rewritten node no longer produces. The
     * node's vars are read inside the predicate, once for each mapped variable tested.
     */
    private PlanNode bindVars(PlanNode theNode, Set<Integer> theAllVars) {
        return bindReplacedVars(theNode, v -> theAllVars.contains(v) && !theNode.getAllVars().contains(v));
    }

    /**
     * Guava's filterKeys and transformValues return live views, so puts into mTermMapping made
     * after this call show through. The identity transform only retypes the values as Expression.
     */
    private Map<QueryTerm, Expression> varMapping() {
        Map<QueryTerm, QueryTerm> aVarMap = Maps.filterKeys(mTermMapping, k -> k.isVariable());
        return Maps.transformValues(aVarMap, v -> v);
    }

    /**
     * Same view as varMapping, restricted to constant keys.
     */
    private Map<QueryTerm, Expression> constantMapping() {
        Map<QueryTerm, QueryTerm> aConstantMap = Maps.filterKeys(mTermMapping, k -> k.isConstant());
        return Maps.transformValues(aConstantMap, v -> v);
    }

    /**
     * For each mapped variable the filter accepts, binds the old variable name to its replacement;
     * with no such variable the node comes back unchanged.
     */
    public PlanNode bindReplacedVars(PlanNode theNode, Predicate<Integer> theVarFilter) {
        Map<QueryTerm, Expression> aAssuredBindings = Maps.filterKeys(varMapping(), from -> theVarFilter.test(from.getName()));

        if (aAssuredBindings.isEmpty()) {
            return theNode;
        }
        else {
            return bindVariables(theNode, aAssuredBindings);
        }
    }

    /**
     * Example: {?1 -> :a, ?2 -> ?5} over theArg gives one bind node with ?1 := :a and ?2 := ?5.
     */
    private BindPlanNode bindVariables(PlanNode theArg, Map<QueryTerm, Expression> theBindings) {
        BindPlanNode.BindPlanNodeBuilder aBuilder = PlanNodes.bind()
                                                             .arg(theArg);

        theBindings.forEach((from, to) -> aBuilder.bindTo(from.getName(), to));
        return aBuilder.build();
    }

    /**
     * The visitor edits the tree it walks through the parent's replaceArg, so it runs on
     * theExpr.copy() and not on theExpr. An empty mapping returns theExpr itself.
     */
    public Expression transformExpression(Expression theExpr) {
        return mTermMapping.isEmpty()
                ? theExpr
                : Expressions.apply(theExpr.copy(), mExprReplacer);
    }

    /**
     * For each binding ?v := e, e is rewritten and ?v is handled by its own mapping. A variable
     * target renames ?v. A constant target either turns into an equality filter or, with
     * mReplaceEqVars and an unmapped variable source, is mapped onto that source while the
     * argument subtree is rewritten.
     */
    @Override
    protected PlanNode transform(BindPlanNode theNode) {
        FilterBuilder aFilterBuilder = new FilterBuilder();

        BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();

        ImmutableMap.Builder<Integer, Expression> aBindBuilder = ImmutableMap.builder();

        IntArrayList aEqVars = new IntArrayList(2);

        Map<QueryTerm, Expression> aVarMapping = varMapping();
        for (Map.Entry<Integer, Expression> aEntry : aBuilder.getBindings().entrySet()) {
            int aVar = aEntry.getKey();
            Expression aSource = aEntry.getValue();

            Expression aInlinedExpr = aVarMapping.get(variable(aVar));
            // A binding that already assigns the constant its target is mapped to is redundant
            // once that constant is inlined, so it is dropped. Example: ?1 := :a with ?1 -> :a.
            if (Expressions.isConstant(aEntry.getValue()) && aEntry.getValue().equals(aInlinedExpr)) {
                continue;
            }

            // The source is rewritten before any temporary entry is added below, so that entry
            // does not reach this binding's own expression.
            Expression aExpr = transformExpression(aEntry.getValue());

            if (aInlinedExpr instanceof Constant) {
                if (isVariable(aSource)) {
                    int aSourceVar = ((Variable) aSource).getName();
                    // aVarMapping is a live view, so sources mapped by earlier iterations of this
                    // loop are already seen here.
                    if (mReplaceEqVars && !aVarMapping.containsKey(variable(aSourceVar))) {
                        mTermMapping.put(variable(aSourceVar), (Constant) aInlinedExpr);
                        aEqVars.add(aSourceVar);
                    }
                    else {
                        // Example: ?1 := ?2 with ?1 -> :5 and the flag off gives filter :5 = ?2
                        // above the bind and the binding ?1 := :5.
                        aFilterBuilder.add(eq(aInlinedExpr, aExpr));
                        aExpr = aInlinedExpr;
                    }
                }
                else {
                    aFilterBuilder.add(eq(aInlinedExpr, aExpr));
                    aExpr = aInlinedExpr;
                }
            }
            else if (aInlinedExpr instanceof Variable) {
                // Example: ?1 -> ?7 turns ?1 := e into ?7 := e'.
                aVar = ((Variable) aInlinedExpr).getName();
            }

            aBindBuilder.put(aVar, aExpr);
        }

        aBuilder.bindAll(aBindBuilder.build());
        // The argument subtree is rewritten here, while the temporary source-variable entries
        // added above are still in the mapping.
        unaryVisit(theNode, aBuilder);

        // Removes the temporary entries so they do not reach nodes visited after this subtree.
        for (IntCursor c : aEqVars) {
            mTermMapping.remove(variable(c.value));
        }

        // Any collected equalities sit above the bind, where the bound variables exist.
        return aFilterBuilder.build(aBuilder.build());
    }

    @Override
    protected PlanNode transform(PropertyFunctionPlanNode theNode) {
        // With nothing to replace, the node and its subtree are returned untouched.
        if (mTermMapping.isEmpty()) {
            return theNode;
        }

        UnaryOperator<PropertyFunctionPlanNode> replaceVars = n -> n.toBuilder()
                                                                    .arg(transform(n.getArg(), this))
                                                                    .subjects(Lists.transform(n.getSubjects(), mVarReplacer))
                                                                    .objects(Lists.transform(n.getObjects(), mVarReplacer))
                                                                    .context(mVarReplacer.apply(n.getContext()))
                                                                    .build();
        // Variables the node uses that are not among its inputs; their mappings become equality
        // filters instead of being substituted. Example: vars {1,2,3} and inputs {?1} give {2,3}.
        Set<Integer> excludedVars = Sets.difference(theNode.getAllVars(),
                                                    ImmutableSet.copyOf(Iterators.transform(theNode.getInputs().iterator(),
                                                                                            q -> q.getName())));
        return replaceVarsWithExclusions(theNode, excludedVars, replaceVars);
    }

    /**
     * Splits the mapping. An entry whose key is a variable of the node that is also in
     * excludedVars becomes the filter ?v = target; all other entries are kept. replaceVars then
     * runs with only the kept entries, and its result is wrapped in the filter.
     */
    private <T extends PlanNode> PlanNode replaceVarsWithExclusions(T theNode, Set<Integer> excludedVars, UnaryOperator<T> replaceVars) {
        Map<QueryTerm, QueryTerm> aVarMapping = Maps.newHashMapWithExpectedSize(mTermMapping.size());
        FilterBuilder aFilterBuilder = new FilterBuilder();
        boolean aAddFilter = false;
        for (Map.Entry<QueryTerm, QueryTerm> aVarEntry : mTermMapping.entrySet()) {
            if (aVarEntry.getKey().isVariable() && theNode.getAllVars().contains(aVarEntry.getKey().getName()) && excludedVars
                    .contains(aVarEntry.getKey().getName())) {
                Expression aFilterCondition = eq((Variable) aVarEntry.getKey(), aVarEntry.getValue());
                aFilterBuilder.add(aFilterCondition);
                aAddFilter = true;
            }
            else {
                aVarMapping.put(aVarEntry.getKey(), aVarEntry.getValue());
            }
        }

        // The kept-entries map must be the current one while replaceVars runs, because
        // mVarReplacer and nested transforms read the field. Restoring it afterwards keeps it from
        // leaking to later siblings.
        Map<QueryTerm, QueryTerm> aTermMappingCopy = mTermMapping;
        if (aAddFilter) {
            mTermMapping = aVarMapping;
        }
        // If every entry turned into a filter, the node is not rebuilt at all.
        PlanNode aResult = mTermMapping.isEmpty()
                ? theNode
                : replaceVars.apply(theNode);
        if (aAddFilter) {
            mTermMapping = aTermMappingCopy;
            aResult = aFilterBuilder.build(aResult);
        }
        return aResult;
    }

    /**
     * Rewrites a property path with endpoint-swapping entries hidden. An endpoint that still maps
     * to a term equal to the other endpoint is excluded, so its mapping becomes an equality filter
     * through replaceVarsWithExclusions and is not substituted.
     */
    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        // Saved because the field is pointed at a filtered view below and must be put back before
        // returning.
        Map<QueryTerm, QueryTerm> aOldReplacementMap = mTermMapping;

        int aStart = theNode.getPathStart().getName();
        int aEnd = theNode.getPathEnd().getName();

        // Var-to-var mappings that would send the path start to the path end, or the end to the
        // start, are hidden while this path is rewritten, so both endpoints never become the same
        // variable. With start 1 and end 2, entries 1→2 and 2→1 are hidden and 1→3 is kept.
        // A mapping of one endpoint to the other's constant (:c1 -> ?e with ?e = :c1) becomes an
        // equality filter above the path.
        mTermMapping = Maps.filterEntries(mTermMapping, theEntry -> {
            if (theEntry.getKey().isVariable() && theEntry.getValue() instanceof Variable) {
                int aS = theEntry.getKey().getName();
                int aT = theEntry.getValue().getName();
                return (aS != aStart || aT != aEnd) && (aS != aEnd || aT != aStart);
            }
            else {
                return true;
            }
        });
        Set<Integer> aExcluded = Sets.newHashSet();
        if (theNode.getPathEnd().equals(mTermMapping.get(theNode.getPathStart()))) {
            aExcluded.add(aStart);
        }
        if (theNode.getPathStart().equals(mTermMapping.get(theNode.getPathEnd()))) {
            aExcluded.add(aEnd);
        }

        // Runs against the hidden and reduced mapping, rewriting the inner path first and then the
        // endpoints and context.
        PlanNode aResult = replaceVarsWithExclusions(theNode, aExcluded, n -> n.toBuilder()
                                  .path(transform(n.getPath(), this))
                                  .pathStart(mVarReplacer.apply(n.getPathStart()))
                                  .pathEnd(mVarReplacer.apply(n.getPathEnd()))
                                  .context(mVarReplacer.apply(n.getContext()))
                                  .build());

        mTermMapping = aOldReplacementMap;

        return aResult;
    }

    /**
     * Rewrites the inner path with a mapping in which the start and end variables keep only
     * variable targets. Afterwards the full mapping is restored, and the terminals are rewritten
     * with it, so constant targets for the endpoints become ConstantPathTerminals. Variables the
     * inner path lost are bound back above it.
     */
    @Override
    protected PlanNode transform(PathPlanNode theNode) {
        final PathTerminalVisitor<PathTerminal> aTerminalReplacer = new PathTerminalReplacer();

        PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder();

        // Paired with resetParent below, around the nested transform.
        currentParent(theNode);

        final Map<QueryTerm, QueryTerm> aMapping = mTermMapping;
        final int aStart = theNode.getPathStart().getVariable();
        final int aEnd = theNode.getPathEnd().getVariable();

        // need to handle the variable mapping directly to handle any constants in the sub query
        mTermMapping = Maps.filterEntries(mTermMapping, e -> {
            final int aKeyName = e.getKey().getName();
            if (aKeyName != aStart && aKeyName != aEnd) {
                return true;
            }
            // The start and end variables are only mapped here when they map to other variables
            return e.getValue().isVariable();
        });
        
        PlanNode aPath = transform(theNode.getPath(), this);

        // reset the mapping
        mTermMapping = aMapping;

        // The inner path's lost variables are checked against the unrewritten inner path's vars.
        // The terminals are visited only after the full mapping is back.
        aBuilder = aBuilder.path(bindVars(aPath, theNode.getPath().getAllVars()))
            .pathStart(theNode.getPathStart().accept(aTerminalReplacer))
            .pathEnd(theNode.getPathEnd().accept(aTerminalReplacer));

        resetParent();
        
        return aBuilder.build();
    }

    /**
     * Maps each path terminal kind to its replacement under the current mapping; unsupported
     * targets raise InvalidTermReplacement.
     */
    private final class PathTerminalReplacer implements PathTerminalVisitor<PathTerminal> {

        private RuntimeException invalidTerm(QueryTerm theTerm) {
            return new InvalidTermReplacement("Error replacing a term in a path query: " + theTerm + " is neither a variable nor a constant");
        }

        @Override
        public PathTerminal visit(VariablePathTerminal theTerminal) {
            QueryTerm aNew = mTermMapping.get(Expressions.variable(theTerminal.getVariable()));
            if (aNew == null) {
                return theTerminal;
            } else if (aNew.isVariable()) {
                return new VariablePathTerminal(aNew.getName());
            } else if (aNew.isConstant()) {
                return new ConstantPathTerminal(theTerminal.getVariable(), (Constant) aNew);
            } else {
                throw invalidTerm(aNew);
            }
        }

        @Override
        public PathTerminal visit(ConstantPathTerminal theTerminal) {
            QueryTerm aVarReplacement = mTermMapping.get(Expressions.variable(theTerminal.getVariable()));
            QueryTerm aConstantReplacement = mTermMapping.get(theTerminal.getConstant());

            if (aVarReplacement == null && aConstantReplacement == null) {
                return theTerminal;
            }

            aVarReplacement = MoreObjects.firstNonNull(aVarReplacement,Expressions.variable(theTerminal.getVariable()));
            aConstantReplacement =  MoreObjects.firstNonNull(aConstantReplacement,theTerminal.getConstant());

            if ((aVarReplacement.isConstant() && aConstantReplacement.isConstant())
                  || (aVarReplacement.isVariable() && aConstantReplacement.isVariable())
                    && ! aVarReplacement.equals(aConstantReplacement)) {
                throw new InvalidTermReplacement(String.format("Conflicting replacement of terms in a path query: %s -> %s, %s -> %s",
                                                               Expressions.variable(theTerminal.getVariable()),
                                                               aVarReplacement,
                                                               theTerminal.getConstant(),
                                                               aConstantReplacement));
            }

            if (aConstantReplacement.isConstant()) {
                return new ConstantPathTerminal(aVarReplacement.getName(), (Constant)aConstantReplacement);
            } else if (aConstantReplacement.isVariable()) {
                if (aVarReplacement.isVariable()) {
                    return new VariablePathTerminal(aConstantReplacement.getName());
                } else if (aVarReplacement.isConstant()) {
                    // Example: ?1 -> :b and :a -> ?2 give ConstantPathTerminal(?2, :b).
                    return new ConstantPathTerminal(aConstantReplacement.getName(), (Constant)aVarReplacement);
                } else {
                    throw invalidTerm(aVarReplacement);
                }
            } else {
                throw invalidTerm(aConstantReplacement);
            }
        }

        @Override
        public PathTerminal visit(PatternPathTerminal theTerminal) {
            QueryTerm aVarReplacement = mTermMapping.get(Expressions.variable(theTerminal.getVariable()));
            PlanNode aPattern = transform(theTerminal.getPattern(), PlanNodeVarReplacer.this);

            aPattern = bindVars(aPattern, theTerminal.getPattern().getAllVars());

            if (aVarReplacement == null || aVarReplacement.isConstant()) {
                // If no mapping, then no change, and if it is now bound to a constant, then the value will already exist
                return new PatternPathTerminal(theTerminal.getVariable(), aPattern);
            } else if (aVarReplacement.isVariable()) {
                return new PatternPathTerminal(aVarReplacement.getName(), aPattern);
            } else {
                throw invalidTerm(aVarReplacement);
            }
        }
    }

    @Override
    protected PlanNode transform(ReasoningPlanNode theNode) {
        // The argument is rewritten through unaryVisit before the terms are mapped through
        // mVarReplacer.
        ReasoningNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);
        return aBuilder.terms(Lists.transform(theNode.getTerms(), mVarReplacer))
                       .build();
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        // The constraint is rewritten before the children, with the same mapping.
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

        if (theNode.getConstraint() != null) {
            aBuilder.constraint(transformExpression(theNode.getConstraint()));
        }

        binaryVisit(theNode, aBuilder);

        // After a variable-to-constant swap, joinKey -1 and nestedLoop drop the planned key and
        // strategy.
        if (mResetPlanning) {
            aBuilder.joinKey(-1)
                    .nestedLoop();
        }

        // For an optional join, mapped variables assured on the right but not on the left are
        // bound back above the right child. Example: ?3 -> :c with ?3 assured only on the right
        // gives right = bind ?3 := :c over the rewritten right.
        if (aBuilder.isOuter()) {
            Map<QueryTerm, Expression> aOptionalBindings = Maps.filterKeys(varMapping(),
                                                                           v -> !theNode.getLeft()
                                                                                        .getAssuredVars()
                                                                                        .contains(v.getName())
                                                                                   && theNode.getRight()
                                                                                             .getAssuredVars()
                                                                                             .contains(v.getName()));
            if (!aOptionalBindings.isEmpty()) {
                aBuilder.right(bindVariables(aBuilder.getRight(), aOptionalBindings));
            }
            // Mapped variables that the join has but neither child has appear only in the
            // constraint, so they are bound above the whole join.
            if (theNode.getConstraint() != null) {
                Map<QueryTerm, Expression> aUnboundBindings = Maps.filterKeys(varMapping(),
                                                                              v -> !theNode.getLeft()
                                                                                           .getAllVars()
                                                                                           .contains(v.getName())
                                                                                      && !theNode.getRight()
                                                                                                 .getAllVars()
                                                                                                 .contains(v.getName())
                                                                                      && theNode.getAllVars()
                                                                                                .contains(v.getName()));
                if (!aUnboundBindings.isEmpty()) {
                    return bindVariables(aBuilder.build(), aUnboundBindings);
                }
            }
        }

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {
        // The argument is rewritten before the constraint, and both use the same mapping.
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);

        aBuilder.constraint(transformExpression(theNode.getConstraint()));

        // Mapped variables the filter has that its argument lacks come only from the constraint.
        // They are bound above the filter so the variable still exists after the constraint loses
        // it.
        Map<QueryTerm, Expression> aUnboundBindings = Maps.filterKeys(varMapping(),
                                                                      v -> !theNode.getArg()
                                                                                   .getAllVars()
                                                                                   .contains(v.getName())
                                                                                 && theNode.getAllVars()
                                                                                           .contains(v.getName()));
        if (!aUnboundBindings.isEmpty()) {
            return bindVariables(aBuilder.build(), aUnboundBindings);
        }
        else {
            return aBuilder.build();
        }
    }

    @Override
    protected PlanNode transform(ModifyPlanNode theNode) {
        // Only the where clause is rewritten, and each variable it had before is bound back if the
        // rewrite removed it.
        ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = theNode.toBuilder();

        PlanNode aWhere = transform(theNode.getWhere(), this);
        aBuilder.where(bindVars(aWhere, theNode.getWhere().getAllVars()));
        return aBuilder.build();
    }

    /**
     * Ordering keys that become constants after replacement are dropped; if none remain, the node
     * collapses to its rewritten argument. Example: ORDER BY ?1 DESC(?2) with ?1 -> :a keeps only
     * DESC(?2).
     */
    @Override
    protected PlanNode transform(OrderPlanNode theNode) {
        OrderPlanNode.OrderPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);

        List<OrderBy> aNewOrders = Lists.newArrayList();
        for (OrderBy aOrder : theNode.getOrder()) {
            Expression aExpr = transformExpression(aOrder.getExpression());
            if (!Expressions.isConstant(aExpr)) {
                aNewOrders.add(aOrder.isAscending()
                               ? OrderBy.asc(aExpr)
                               : OrderBy.desc(aExpr));
            }
        }

        return aNewOrders.isEmpty()
               ? aBuilder.getArg()
               : aBuilder.orderBy(aNewOrders).build();

    }

    @Override
    protected PlanNode transform(ProjectionPlanNode theNode) {
        // ORed, so once a top-level projection is seen the flag stays up for the rest of the
        // replace call.
        mTopProjection |= allParents(n -> TOP_PLAN_NODES.contains(n.getType()));

        Map<QueryTerm, QueryTerm> aOriginalMapping = mTermMapping;
        boolean aImmutableMap = false;
        if (!mAllScopes) {
            // Example: projecting {1,2} with {?1 -> ?5, ?3 -> ?6, :a -> :b} keeps ?1 -> ?5 and :a
            // -> :b.
            mTermMapping = Maps.filterKeys(mTermMapping, v -> v.isConstant() || theNode.getProjection()
                                                                                       .getProjectedVariables()
                                                                                       .contains(v.getName()));
            aImmutableMap = true;
        }

        UnaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();

        Projection aProjection = theNode.getProjection();
        if (!aProjection.isMultiplexed()) {
            FilterBuilder aFilter = new FilterBuilder();

            for (ProjectionElement aProjElement : aProjection.iterator().next()) {
                Expression aSource = aProjElement.getProjectionSource();

                // An element that projects a variable onto itself needs no handling.
                if (isVariable(aSource) && ((Variable) aSource).getName() == aProjElement.getProjectionTarget()) {
                    continue;
                }

                // A renaming element (source AS target) whose target is mapped has to pass that
                // replacement through to its source.
                QueryTerm aToInline = mTermMapping.get(variable(aProjElement.getProjectionTarget()));

                if (aToInline != null) {
                    if (mReplaceEqVars && aSource instanceof Variable && !mTermMapping.containsKey(aSource)) {
                        // The mapping is copied before the first put so the write stays off the
                        // outer mapping and keys outside a filtered view's filter can be added.
                        if (aImmutableMap || mTermMapping == aOriginalMapping) {
                            mTermMapping = Maps.newHashMap(mTermMapping);
                        }
                        mTermMapping.put((Variable) aSource, aToInline);
                    }
                    else {
                        // Example: (?2 AS ?1) with ?1 -> :c puts filter ?2 = :c over the
                        // projection's argument.
                        aFilter.add(eq(aSource, aToInline));
                    }
                }
            }

            aBuilder = aBuilder.arg(aFilter.build(theNode.getArg()));
        }

        unaryVisit(theNode, aBuilder);
        // Variables the original argument produced and the rewritten one lost are bound back under
        // the projection.
        aBuilder.arg(bindVars(aBuilder.getArg(), theNode.getArg().getAllVars()));

        // Restores the outer mapping, dropping both the projected-variable view and any entries
        // added for equal variables.
        mTermMapping = aOriginalMapping;
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        SortType aSortType = theNode.getSortType();
        // VariableReplacer returns the same object for unmapped terms and a new copy for
        // constants, so the identity checks below detect any change.
        QueryTerm aNewSubject = mVarReplacer.apply(theNode.getSubject());
        QueryTerm aNewPredicate = mVarReplacer.apply(theNode.getPredicate());
        QueryTerm aNewObject = mVarReplacer.apply(theNode.getObject());
        QueryTerm aNewContext = mVarReplacer.apply(theNode.getContext());

        if (aNewSubject == theNode.getSubject() && aNewPredicate == theNode.getPredicate() &&
                aNewObject == theNode.getObject() && aNewContext == theNode.getContext()) {
            return theNode;
        }
        else {
            // The sort order no longer holds after a variable-to-constant swap, or when the single
            // sort key variable is itself mapped. Example: sorted on ?1 with ?1 -> ?4 gives a null
            // sort type.
            boolean aResetSortType = mResetPlanning ||
                    (aSortType.isSimpleSorted() && mTermMapping.containsKey(variable(aSortType.getSingleSortKey())));

            return theNode.toBuilder()
                          .subject(aNewSubject)
                          .predicate(aNewPredicate)
                          .object(aNewObject)
                          .context(aNewContext)
                          .sortType(aResetSortType ? null : aSortType)
                          .build();
        }
    }

    @Override
    protected PlanNode transform(ScopeNode theNode) {
        // A new scope is built, and each child is rewritten and joined into it in getAllNodes
        // order.
        ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = PlanNodes.scope();
        currentParent(theNode);

        for (PlanNode aNode : theNode.getAllNodes()) {
            aScopeNodeBuilder.join(transform(aNode, this));
        }
        resetParent();
        return aScopeNodeBuilder.build();
    }

    @Override
    protected PlanNode transform(SortPlanNode theNode) {
        SortPlanNode.SortNodeBuilder aBuilder = theNode.toBuilder();

        // The argument is rewritten before the sort key is examined.
        unaryVisit(theNode, aBuilder);

        int aVar = theNode.getSortType().getSingleSortKey();
        QueryTerm aInlinedExpr = mTermMapping.get(Expressions.variable(aVar));

        // Sorting on a variable that is now a constant does nothing, so the sort node is dropped
        // and its argument returned.
        if (aInlinedExpr instanceof Constant) {
            return aBuilder.getArg();
        }
        else if (aInlinedExpr instanceof Variable) {
            aBuilder.sort(aInlinedExpr.getName());
        }

        return aBuilder.build();
    }

    /**
     * Group-by variables are renamed or dropped, and each aggregate target is handled by its own
     * mapping. A variable target renames the aggregate's target variable. A constant target keeps
     * the aggregate and adds filter const = ?target above the group.
     */
    @Override
    protected PlanNode transform(GroupPlanNode theNode) {
        FilterBuilder aFilterBuilder = new FilterBuilder();
        GroupPlanNode.GroupPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);

        aBuilder.by(renameGroupByVars(theNode));

        Map<Integer, Aggregate> aNewAggs = Maps.newHashMap();
        // Live view of the variable-to-variable entries only; aggregate arguments are rewritten
        // against it so that constants are never inlined into aggregates.
        Map<QueryTerm, QueryTerm> aFilteredMapping = Maps.filterEntries(mTermMapping, e -> e.getKey()
                                                                                             .isVariable() && e.getValue().isVariable());
        Map<QueryTerm, QueryTerm> aOriginalMapping = mTermMapping;
        for (Map.Entry<Integer, Aggregate> aEntry : aBuilder.getAggregates().entrySet()) {
            Variable aVar = variable(aEntry.getKey());
            QueryTerm aInlinedExpr = mTermMapping.get(aVar);

            if (aInlinedExpr instanceof Constant) {
                // Example: ?4 = COUNT(?x) with ?4 -> :10 keeps the aggregate into ?4 and adds
                // filter :10 = ?4 above the group.
                Expression aNewFilterCondition = Expressions.eq((Constant) aInlinedExpr, aVar);
                aFilterBuilder.add(aNewFilterCondition);
            }
            else if (aInlinedExpr instanceof Variable) {
                aVar = (Variable) aInlinedExpr;
            }

            List<Expression> aExprs = Lists.newArrayListWithExpectedSize(aEntry.getValue().getArgs().size());
            // Swapped in for each argument rewrite and put back straight after, so the lookups at
            // the top of the loop always see the full mapping.
            mTermMapping = aFilteredMapping;
            aEntry.getValue().getArgs().stream()
                  .map(this::transformExpression)
                  .forEach(aExprs::add);
            mTermMapping = aOriginalMapping;

            aNewAggs.put(aVar.getName(), newAggregate(aEntry.getValue(), aExprs));
        }

        aBuilder.withAggregates(aNewAggs);
        aBuilder.arg(bindVars(aBuilder.getArg(), theNode.getArg().getAllVars()));
        return aFilterBuilder.build(aBuilder.build());
    }

    /**
     * A group variable mapped to a constant is dropped unless it is also an aggregate target; a
     * variable mapped to a variable is renamed. The output follows getGroupVars iteration order.
     */
    private List<Integer> renameGroupByVars(GroupPlanNode aBuilder) {
        Set<Integer> aGroupVars = aBuilder.getGroupVars();
        Map<Integer, Aggregate> aAggregates = aBuilder.getAggregates();

        List<Integer> aNewGroupVars = Lists.newArrayList();
        for (Integer aVar : aGroupVars) {
            QueryTerm aInlinedExpr = mTermMapping.get(Expressions.variable(aVar));

            if (aInlinedExpr instanceof Constant) {
                if (!aAggregates.containsKey(aVar)) {
                    continue;
                }
            }
            else if (aInlinedExpr instanceof Variable) {
                aVar = aInlinedExpr.getName();
            }

            aNewGroupVars.add(aVar);
        }
        return aNewGroupVars;
    }

    /**
     * The new arguments are set on theOldValue.copy() and not on theOldValue.
     */
    private static Aggregate newAggregate(Aggregate theOldValue, List<Expression> theNewExprs) {
        Aggregate aAggregate = theOldValue.copy();

        aAggregate.setArgs(theNewExprs);
        return aAggregate;
    }

    @Override
    protected PlanNode transform(ValuesPlanNode theNode) {
        // Returns the node unchanged when no binding's variable or value is a mapping key.
        if (noReplacements(theNode)) {
            return theNode;
        }
        else {
            Expression aFilter = createVarToConstantFilter(theNode);
            ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = theNode.toBuilder();

            List<ValuesPlanNode.Bindings> aNewBindings = Lists.newArrayListWithExpectedSize(theNode.getBindings().size());
            List<Integer> aNewVars = Lists.newArrayListWithExpectedSize(theNode.getVars().size());
            for (ValuesPlanNode.Bindings aBindings : theNode.getBindings()) {
                PlanNodes.BindingsBuilder aNewBindingsBuilder = PlanNodes.bindingsBuilder();
                for (ValuesPlanNode.Binding aBinding : aBindings) {
                    // replace the var with any new var?
                    QueryTerm aVarReplacement = mTermMapping.get(Expressions.variable(aBinding.getVariable()));
                    // -1 marks that the variable keeps its name.
                    int aNewVar = -1;
                    if (aVarReplacement != null && aVarReplacement instanceof Variable) {
                        aNewVar = aVarReplacement.getName();
                    }

                    // replace the constant with any new constant?
                    Value aNewConstant = null;
                    QueryTerm aConstantReplacement = mTermMapping.get(Expressions.constant(aBinding.getValue()));
                    if (aConstantReplacement != null && aConstantReplacement instanceof Constant) {
                        aNewConstant = aConstantReplacement.getValue().value();
                    }

                    //check if we actually made any replacements.
                    if (aNewVar == -1 && aNewConstant == null) {
                        // Untouched bindings are reused as they are.
                        aNewVar = aBinding.getVariable();
                        aNewBindingsBuilder.add(aBinding);
                    }
                    else {
                        aNewVar = aNewVar != -1
                                  ? aNewVar
                                  : aBinding.getVariable();
                        aNewBindingsBuilder.add(aNewVar,
                                                aNewConstant != null
                                                ? aNewConstant
                                                : aBinding.getValue());
                    }
                    // Keeps the new variable list in first-seen order without duplicates; the list
                    // lookup is linear in its size.
                    if (!aNewVars.contains(aNewVar)) {
                        aNewVars.add(aNewVar);
                    }
                }
                aNewBindings.add(aNewBindingsBuilder.build());
            }

            ValuesPlanNode aNewValues = aBuilder.setBindings(aNewVars, aNewBindings)
                                                    .build();

            // Variables mapped to constants keep their names in the rows, and the filter checks
            // each of them against its constant.
            return aFilter != null
                   ? PlanNodes.filter(aFilter, aNewValues)
                   : aNewValues;
        }
    }

    /**
     * ANDs one ?v = c equality for each listed variable mapped to a constant, or returns null when
     * there is none. Example: ?1 -> :a and ?2 -> :b give and(?1 = :a, ?2 = :b).
     */
    private Expression createVarToConstantFilter(ValuesPlanNode theNode) {
        Expression aFilter = null;
        for (int aName : theNode.getVars()) {

            Variable aVar = variable(aName);
            QueryTerm aVarReplacement = mTermMapping.get(aVar);

            if (aVarReplacement != null && aVarReplacement.isConstant()) {
                Expression aEq = Expressions.eq(aVar, Expressions.constant(aVarReplacement.getValue().value(), aVarReplacement.getIndex()));
                aFilter = aFilter == null
                          ? aEq
                          : and(aFilter, aEq);

            }
        }
        return aFilter;
    }

    /**
     * Checks only the binding rows: true when no row's variable or value is a key of the mapping.
     */
    private boolean noReplacements(ValuesPlanNode theNode) {
        return theNode.getBindings().stream()
                      .flatMap(Streams::stream)
                      .noneMatch(b -> mTermMapping.containsKey(variable(b.getVariable())) ||
                              mTermMapping.containsKey(Expressions.constant(b.getValue())));
    }

    @Override
    protected PlanNode transform(ServicePlanNode theNode) {
        // An empty mapping leaves the service node unchanged.
        if (mTermMapping.isEmpty()) {
            return theNode;
        }
        else if (theNode.getQuery() instanceof LogicalServiceQuery) {
            LogicalServiceQuery q = (LogicalServiceQuery) theNode.getQuery();

            // For a logical query, only the body is rewritten. Mappings of required unbound
            // outputs become equality filters above the service through replaceVarsWithExclusions.
            UnaryOperator<ServicePlanNode> replaceVars = n -> n.toBuilder()
                                                                                 .query(q.replaceBody(transform(q.body(), this)))
                                                                                 .build();
            return replaceVarsWithExclusions(theNode, theNode.getQuery().getRequiredUnboundOutputs(), replaceVars);
        }
        else if (constantMapping().isEmpty() && Sets.intersection(theNode.getAllVars(), varMapping().entrySet()).isEmpty()) {
            return theNode;
        }
        else {
            // A non-logical query that the check above does not pass cannot be rewritten, so the
            // call fails with IllegalArgumentException.
            throw new IllegalArgumentException("Cannot transform");
        }
    }

    @Override
    protected PlanNode transform(UnionPlanNode theNode) {
        UnionPlanNode.UnionPlanNodeBuilder aBuilder = theNode.toBuilder();

        // Both branches are rewritten before the lost-variable checks, which compare each original
        // branch with its rewritten one.
        binaryVisit(theNode, aBuilder);

        // Mapped variables the original left branch had and the rewritten one lacks are bound back
        // above it, so the branches keep producing the old names. Example: ?1 -> ?2 with ?1 only
        // on the left gives left = bind ?1 := ?2.
        Map<QueryTerm, Expression> aLeftReplacements = Maps.filterKeys(varMapping(),
                                                                       v -> theNode.getLeft().getAllVars().contains(v.getName())
                                                                                    && !aBuilder.getLeft()
                                                                                                     .getAllVars()
                                                                                                     .contains(v.getName()));
        if (!aLeftReplacements.isEmpty()) {
            aBuilder.left(bindVariables(aBuilder.getLeft(), aLeftReplacements));
        }

        // Same check for the right branch, done independently of the left.
        Map<QueryTerm, Expression> aRightReplacements = Maps.filterKeys(varMapping(),
                                                                       v -> theNode.getRight().getAllVars().contains(v.getName())
                                                                                    && !aBuilder.getRight()
                                                                                                     .getAllVars()
                                                                                                     .contains(v.getName()));
        if (!aRightReplacements.isEmpty()) {
            aBuilder.right(bindVariables(aBuilder.getRight(), aRightReplacements));
        }


        return aBuilder.build();
    }

    /**
     * Replaces mapped variables and constants in place through the parent expression, and rewrites
     * EXISTS sub-plans with the enclosing replacer and its current mapping.
     */
    private class ExpressionVarReplacer extends ParentAwareExpressionVisitor {

        @Override
        public void visit(Exists theExpr) {
            theExpr.setNode(TransformingPlanNodeVisitor.transform(theExpr.getNode(), PlanNodeVarReplacer.this));
        }

        @Override
        public void visit(Variable theVar) {
            // An unmapped variable is left as it is.
            QueryTerm aExpr = mTermMapping.get(theVar);
            if (aExpr != null) {
                getParent().replaceArg(theVar, aExpr);
            }
        }

        @Override
        public void visit(Constant theConstant) {
            QueryTerm aExpr = mTermMapping.get(theConstant);
            if (aExpr != null) {
                getParent().replaceArg(theConstant, aExpr);
            }
        }


    }

    /**
     * Accumulates equality conditions into one conjunction, newest first: add(a) then add(b) gives
     * and(b, a). build returns the argument itself when nothing was added.
     */
    private static final class FilterBuilder {
        private Expression mExpression = null;

        void add(Expression theExpr) {
            mExpression = mExpression == null
                          ? theExpr
                          : Expressions.and(theExpr, mExpression);
        }

        PlanNode build(PlanNode theArg) {
            return mExpression == null
                   ? theArg
                   : PlanNodes.filter(mExpression, theArg);
        }
    }

    /**
     * A null term, such as an absent context, passes through as null. An unmapped term is returned
     * as the same object, and a constant target is copied on each use.
     */
    private final class VariableReplacer implements Function<QueryTerm, QueryTerm> {

        @Override
        public QueryTerm apply(QueryTerm theVar) {
            if (theVar == null) {
                return null;
            }
            QueryTerm aResult = mTermMapping.get(theVar);
            if (aResult != null) {
                if (aResult instanceof Constant) {
                    return ((Constant) aResult).copy();
                }
                else {
                    return aResult;
                }
            }
            return theVar;
        }
    }

}
