/*
 * Rewrites a query plan tree so that chosen variables and constants are replaced by other terms
 * while the plan keeps returning equivalent solutions. Callers register mappings with term, terms,
 * var, vars or constant, choose options, then call replace; one transform per node type rebuilds
 * each node through its builder and recurses into children. The field mTermMapping is the active
 * mapping shared by every transform, and several transforms swap in a narrowed or extended copy
 * for their subtree and restore it afterwards. Where a term cannot simply be substituted, equality
 * filters are stacked through FilterBuilder or bind nodes bind the vanished variable to its
 * replacement.
 */
package com.selrobex.drasator.plan.util;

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
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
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
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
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

/**
 * <p>Replaces variables with other variables or constants, making sure that the new query returns solutions equivalent to the old one. This is more
 * complex than variable renaming because of issues with blank nodes, which must be treated as
 * existentially quantified variables, thus their scope must be limited.</p>
 *
 *
 * <p>
 * Assume we are translating the query:
 * <pre>
 * PREFIX foo: <http://example.org/foo/>
 * PREFIX bar: <http://example.org/bar/>
 * SELECT ?person ?name
 * WHERE {
 *   ?person foo:name ?name .
 *   ?person bar:age ?x
 * }
 * </pre>
 * to
 * <pre>
 * PREFIX foo: <http://example.org/foo/>
 * PREFIX bar: <http://example.org/bar/>
 * SELECT ?person ?name
 * WHERE {
 *   ?y foo:name ?name .
 *   ?y bar:age ?x
 * }
 * </pre>
 * by replacing ?person with ?y. It is <b>not sufficient</b> to simply apply this translation to all occurrences of ?person in the WHERE clause,
 * because
 * it may change the results of the query in general. For example, <code>{?a b c . ?b b c}</code> is not equivalent to <code>{?b b c . ?b b c}</code>
 * because <code>{?a b c . ?b b c}</code> may return solutions with a != b. Where needed, this class adds binds and filters to keep the
 * results equivalent.
 * </p>
 *
 */
public class PlanNodeVarReplacer extends TransformingPlanNodeVisitor {
    /**
     * Term-kind tests used by term to spot mappings that cross between a variable and a constant.
     */
    private static Predicate<QueryTerm> CONST_EXPR = e -> e instanceof Constant;
    private static Predicate<QueryTerm> VAR_EXPR = e -> e instanceof Variable;

    /**
     * A projection whose parents, as checked through allParents, all have one of these types is
     * treated as the top projection, which also re-exposes replaced variables under their original
     * names.
     */
    private static EnumSet<PlanNodeType> TOP_PLAN_NODES = EnumSet.of(PlanNodeType.Slice, PlanNodeType.Distinct, PlanNodeType.Reduced, PlanNodeType.Order);

    /**
     * Replaces variables and constants
     */
    private Map<QueryTerm, QueryTerm> mTermMapping = Maps.newHashMap();

    /**
     * Applies whatever map mTermMapping holds at the moment of each call, so it follows the
     * temporary swaps made by the path, projection and group transforms.
     */
    private VariableReplacer mVarReplacer = new VariableReplacer();

    /**
     * Sticky flag: once any variable-to-constant or constant-to-variable mapping is added it stays
     * true until reset, and it makes joins, scans and property paths drop their planning
     * information.
     */
    private boolean mResetPlanning;
    /**
     * When false, a projection narrows the mapping to constants and to the variables it projects,
     * so variables local to a subquery keep their names.
     */
    private boolean mAllScopes = false;
    /**
     * Enables the bind nodes that rebind replaced variables which disappear from a node or from
     * the final result.
     */
    private boolean mInsertBind = true;
    /**
     * Set while replace runs once a top projection has been transformed, which stops replace from
     * adding its own binds over the result.
     */
    private boolean mTopProjection = false;

    /**
     * In VALUES nodes, true drops rows whose value differs from a constant that replaces the row's
     * variable; false keeps the rows and wraps the node in an equality filter instead.
     */
    private boolean mFilterConstants = true;
    /**
     * Chooses how binds and projections treat a replaced variable: substitute the term in place,
     * or keep the variable and bind or project the replacement alongside.
     */
    private ReplacementSemantics mReplacement = ReplacementSemantics.Substitution;

    @SuppressWarnings("unused")
    public static PlanNodeVarReplacer create() {
        return new PlanNodeVarReplacer();
    }

    /**
     * Selects substitution semantics; returns this for chaining.
     */
    public PlanNodeVarReplacer substitute() {
        mReplacement = ReplacementSemantics.Substitution;
        return this;
    }

    /**
     * Selects join semantics; returns this for chaining.
     */
    public PlanNodeVarReplacer join() {
        mReplacement = ReplacementSemantics.Join;
        return this;
    }

    /**
     * Makes VALUES nodes keep their rows and filter on constant replacements instead of dropping
     * rows.
     */
    public PlanNodeVarReplacer preserveConstants() {
        mFilterConstants = false;
        return this;
    }

    /**
     * Clears the mapping, the planning flag, the top-projection flag and constant filtering; the
     * scope, bind and semantics settings are left as they are.
     */
    public PlanNodeVarReplacer reset() {
        mTermMapping.clear();
        mResetPlanning = false;
        mTopProjection = false;
        mFilterConstants = true;
        return this;
    }

    @SuppressWarnings("unused")
    public PlanNodeVarReplacer var(int theFrom, QueryTerm theTo) {
        return term(Expressions.variable(theFrom),theTo);
    }

    @SuppressWarnings("unused")
    public PlanNodeVarReplacer constant(Value theFrom, QueryTerm theTo) {
        return term(Expressions.constant(theFrom), theTo);
    }

    /**
     * Adds a new replacement rule. Variable-to-variable, variable-to-constant, constant-to-variable and
     * constant-to-constant mappings are all accepted. A mapping between a variable and a constant resets
     * the planning information of the transformed nodes.
     */
    public PlanNodeVarReplacer term(QueryTerm theFrom, QueryTerm theTo) {
        // A second mapping for the same source term overwrites the first one.
        mTermMapping.put(theFrom, theTo);
        // Example: term(?x, constant 5) sets the flag; a later term(?a, ?b) leaves it set, because
        // |= never clears it.
        mResetPlanning |= CONST_EXPR.test(theFrom) && VAR_EXPR.test(theTo) || VAR_EXPR.test(theFrom) && CONST_EXPR.test(theTo);
        return this;
    }

    @SuppressWarnings("unused")
    public PlanNodeVarReplacer vars(Map<Integer, ? extends QueryTerm> theVarMapping) {
        // Each entry goes through term, so the planning flag is updated for every mapping.
        theVarMapping.forEach((k, v) -> term(Expressions.variable(k), v));

        return this;
    }
    
    /**
     * Adds the specified mappings.
     *
     * @param theVarMapping        a mapping from terms to the terms replacing them
     * @return <tt>this</tt>, for chaining queries
     */
    public PlanNodeVarReplacer terms(Map<QueryTerm, ? extends QueryTerm> theVarMapping) {
        // Delegates each entry to term, so duplicates overwrite and the planning flag is updated.
        theVarMapping.forEach(this::term);

        return this;
    }

    /**
     * Toggles whether projections apply the whole mapping or only the part they project.
     */
    public PlanNodeVarReplacer allScopes(boolean theAllScopes) {
        mAllScopes = theAllScopes;

        return this;
    }

    /**
     * Toggles the insertion of bind nodes for replaced variables.
     */
    public PlanNodeVarReplacer insertBind(boolean theInsertBind) {
        mInsertBind = theInsertBind;

        return this;
    }

    /**
     * Applies a variable replacement, adding FILTER clauses when needed to ensure the correctness of results (see {@link PlanNodeVarReplacer}
     * for details).
     *
     * @param theNode the root of the plan node tree to transform
     */
    public PlanNode replace(PlanNode theNode) throws InvalidTermReplacement {
        // Cleared per call because projection transforms only ever OR into this flag.
        mTopProjection = false;

        // The static transform inherited from TransformingPlanNodeVisitor dispatches to the
        // per-type transform methods below.
        PlanNode aNode = PlanNodeVarReplacer.transform(theNode, this);

        // Example: the original plan uses ?person and the mapping is ?person -> ?y; the rewritten
        // plan no longer mentions ?person, so a bind ?person := ?y is placed on top unless a top
        // projection already re-exposed it or binds are disabled.
        return (!mTopProjection && mInsertBind) ? bindVars(aNode, theNode.getAllVars()) : aNode;
    }

    /**
     * Binds the replaced variables that are in the original node but no longer in the transformed node.
     *
     * @param theNode    the transformed node
     * @param theAllVars the variables in the original node
     */
    private PlanNode bindVars(PlanNode theNode, Set<Integer> theAllVars) {
        // Selects only variables that the original node had and the transformed node lost; the
        // transformed node's variable set is read again for each test.
        return bindReplacedVars(theNode, v -> theAllVars.contains(v) && !theNode.getAllVars().contains(v));
    }

    private Map<QueryTerm, QueryTerm> varMapping() {
        // Maps.filterKeys gives a live view over whichever map mTermMapping refers to when this is
        // called.
        return Maps.filterKeys(mTermMapping, key -> key.isVariable());
    }

    /**
     * Live view of the entries whose source is a constant.
     */
    private Map<QueryTerm, QueryTerm> constantMapping() {
        return Maps.filterKeys(mTermMapping, key -> key.isConstant());
    }

    public PlanNode bindReplacedVars(PlanNode theNode, Predicate<Integer> theVarFilter) {
        // Keys are variables here, so getName yields the variable id that the filter tests.
        final Map<QueryTerm, QueryTerm> aAssuredBindings = Maps.filterKeys(varMapping(),
                                                                           key -> theVarFilter.test(key.getName()));
        // Returns the node unchanged when no selected variable needs binding, so no empty bind
        // node is added.
        if (aAssuredBindings.isEmpty()) {
            return theNode;
        } else {
            return bindVariables(theNode, aAssuredBindings);
        }
    }

    private BindPlanNode bindVariables(PlanNode theArg, Map<QueryTerm, QueryTerm> theBindings) {

        // Each source variable of theBindings is bound to its replacement term on top of theArg.
        BindPlanNode.BindPlanNodeBuilder aBuilder = PlanNodes.bind().arg(theArg);

        theBindings.forEach((from, to) -> aBuilder.bindTo(from.getName(), to));

        return aBuilder.build();
    }

    public Expression transformExpression(Expression theExpr) {
        // Uses whatever mapping mTermMapping currently holds, including any temporary narrowing.
        return transformExpression(theExpr, mTermMapping);
    }

    @Override
    protected PlanNode transform(final BindPlanNode theNode) {
        /**
         * Replaces terms in the bindings. When the target of a binding is itself replaced, equality filters are
         * added on top of the new bind node where the replacement cannot be applied directly.
         */
        FilterBuilder aFilterBuilder = new FilterBuilder();
        // Builder for the rewritten bind node; its argument is set last, after the bindings are
        // known.
        BindPlanNode.BindPlanNodeBuilder aBuilder = PlanNodes.bind();

        ImmutableMap.Builder<Integer, Expression> aBindBuilder = ImmutableMap.builder();
        ImmutableMap.Builder<Integer, Expression> aPostBindings = ImmutableMap.builder();

        // Created lazily as a copy of mTermMapping when a binding source must also be renamed
        // inside the argument; while null the plain mapping is used.
        Map<QueryTerm, QueryTerm> aExtendedReplacement = null;

        for (Map.Entry<Integer, Expression> aEntry : theNode.getBindings().entrySet()) {
            Integer aVar = aEntry.getKey();
            Expression aSource = aEntry.getValue();

            // Looks in the extended map once an earlier binding created it, since it is a superset
            // of mTermMapping.
            QueryTerm aInlinedInTarget = getReplacement(Expressions.variable(aVar), aExtendedReplacement, mTermMapping);

            if (aInlinedInTarget != null) {
                if (aSource.equals(aInlinedInTarget)) {
                    // The target is replaced by the source itself, so the binding is kept as it is
                    aBindBuilder.put(aVar, aSource);
                    continue;
                } else if (!theNode.getArg().getAllVars().contains(aVar) && Expressions.isVariable(aSource) && getReplacement(aSource, aExtendedReplacement, mTermMapping) == null && theNode.getArg().getAllVars().contains(((Variable) aSource).getName())) {
                    /**
                     * The source is an unreplaced variable of the argument: the argument is transformed with the
                     * source variable mapped to the replacement of the target.
                     */

                    if (aExtendedReplacement == null) {
                        // The copy keeps mTermMapping itself unchanged, and later bindings in the
                        // loop see the added entries.
                        aExtendedReplacement = Maps.newHashMap(mTermMapping);
                    }

                    // Example: BIND(?s AS ?t) where ?s is unreplaced and comes from the argument,
                    // and ?t -> ?u: the argument is rewritten with ?s -> ?u and, under
                    // substitution, the binding becomes ?t := ?u.
                    aExtendedReplacement.put((Variable) aSource, aInlinedInTarget);

                } else if (Expressions.isVariable(aInlinedInTarget)) {
                    // The bound variable is renamed to its replacement variable, for example
                    // BIND(?a + 1 AS ?t) with ?t -> ?u becomes BIND(?a + 1 AS ?u).
                    Variable aTargetVar = (Variable) aInlinedInTarget;
                    if (!theNode.getBindings().containsKey(aTargetVar.getName())) {
                        aVar = aTargetVar.getName();
                    } else {
                        /**
                         * The replacing variable is already bound by this node, so the original binding is kept
                         * and both variables are required to be equal.
                         */
                        aFilterBuilder.add(Expressions.eq(aTargetVar, Expressions.variable(aVar)));
                    }

                } else if (Expressions.isConstant(aSource)) {
                    /**
                     * Constant source: filter on the replacement being equal to it.
                     */
                    aFilterBuilder.add(Expressions.eq(aInlinedInTarget, aSource));
                } else {
                    /**
                     * Filter on the replacement being equal to the bound variable.
                     */
                    aFilterBuilder.add(Expressions.eq(aInlinedInTarget, Expressions.variable(aVar)));
                }
            }

            // The source expression is rewritten with the extended map when one exists, so renamed
            // argument variables are followed inside it.
            Expression aReplacedSource = (aExtendedReplacement != null) ? transformExpression(aSource, aExtendedReplacement) : transformExpression(aSource);

            // Under substitution the rewritten source is bound; under join the source keeps its
            // variables, only constants are mapped, and replaced source variables are bound
            // separately.
            switch (mReplacement) {
                case Substitution:
                    aBindBuilder.put(aVar, aReplacedSource);
                    break;
                case Join:
                    for (int aSourceVar : CollectVariables.vars(aSource)) {
                        Variable aSourceVariable = Expressions.variable(aSourceVar);
                        Expression aInlined = mTermMapping.get(aSourceVariable);
                        // Only variables the argument does not assure get a post binding, so an
                        // assured value is never overwritten by its replacement.
                        if ((aInlined != null) && !(theNode.getArg().getAssuredVars().contains(aSourceVar))) {
                            /**
                             * Replaced source variables that the argument does not assure are bound
                             * to their replacements as well.
                             */
                            aPostBindings.put(
                                aSourceVar,
                                aInlined);
                        }
                    }
                    // Only the constant part of the mapping applies here; variable replacements of
                    // the source were handled by the post bindings above.
                    aBindBuilder.put(aVar, transformExpression(aSource, constantMapping()));
                    break;
            }
        }

        if (mInsertBind) {
            // Binds replaced variables that this node reports but that neither its argument nor
            // its own bindings produce.
            varMapping().forEach((key, target) -> {
                if (!theNode.getArg().getAllVars().contains(key.getName()) && !theNode.getBindings().containsKey(key.getName()) && theNode.getAllVars().contains(key.getName())) {
                    aBindBuilder.put(key.getName(), target);
                }
            });
        }

        // The argument is rewritten through replace, which may wrap it in binds of its own and
        // resets mTopProjection.
        aBuilder.bindAll(aBindBuilder.build())
                .bindAll(aPostBindings.build())
                .arg(replaceWithMapping(aExtendedReplacement, theNode.getArg()));

        // The equality filters go on top of the new bind node so they see the freshly bound
        // values.
        return aFilterBuilder.build(aBuilder.build());
    }

    /**
     * When the extended map exists it fully supersedes theReplacement, because it was built as a
     * copy of it.
     */
    private QueryTerm getReplacement(Expression theSource, Map<?, QueryTerm> theExtendedReplacement, Map<?, QueryTerm> theReplacement) {
        return theExtendedReplacement != null ? theExtendedReplacement.get(theSource) : theReplacement.get(theSource);
    }


    private PlanNode replaceWithMapping(Map<QueryTerm, QueryTerm> theMapping,
                                        PlanNode theNode) {

        // Without an extended mapping the argument is rewritten with the current mapping.
        if (theMapping == null) {
            return replace(theNode);
        }

        // The mapping is swapped for the recursive replace and restored in finally, so an
        // exception cannot leave the extended map in place.
        Map<QueryTerm, QueryTerm> aPreviousMap = mTermMapping;

        mTermMapping = theMapping;

        try {
            return replace(theNode);
        } finally {
            mTermMapping = aPreviousMap;
        }
    }

    private Expression transformExpression(Expression theExpression, Map<QueryTerm, QueryTerm> theReplacement) {
        // With nothing to replace the original expression is returned as it is.
        if (theReplacement.isEmpty()) {
            return theExpression;
        }

        // The expression is copied and wrapped in a Root so that even the top-level term has a
        // parent whose replaceArg can swap it out.
        Root aRoot = new Root(theExpression.copy());
        aRoot.accept(new ParentAwareExpressionVisitor() {
            @Override
            public void visit(Exists theExpr) {
                // Subplans of EXISTS are rewritten with this replacer, which uses the current
                // mTermMapping rather than theReplacement.
                theExpr.setNode(transform(theExpr.getNode(), PlanNodeVarReplacer.this));
            }

            @Override
            public void visit(Variable theVar) {
                // Lookup is by term equality; a hit replaces the variable in its parent
                // expression.
                QueryTerm aExpr = theReplacement.get(theVar);
                if (aExpr != null) {
                    getParent().replaceArg(theVar, aExpr);
                }
            }

            @Override
            public void visit(Constant theConstant) {
                QueryTerm aExpr = theReplacement.get(theConstant);
                if (aExpr != null) {
                    getParent().replaceArg(theConstant, aExpr);
                }
            }
        });

        return aRoot.getArg();
    }


    @Override
    protected PlanNode transform(final PropertyFunctionPlanNode theNode) {
        // With no mapping the node is returned without rebuilding.
        if (mTermMapping.isEmpty()) {
            return theNode;
        }
        else {
            // Rewrites the argument, subjects, objects and context with the mapping that
            // replaceVarsWithExclusions leaves in mTermMapping.
            UnaryOperator<PropertyFunctionPlanNode> replaceVars = n -> n.toBuilder()
                    .arg(transform(n.getArg(), this))
                    .subjects(Lists.transform(n.getSubjects(), mVarReplacer))
                    .objects(Lists.transform(n.getObjects(), mVarReplacer))
                    .context(mVarReplacer.apply(n.getContext()))
                    .build();

            // Variables of the node that are not among its inputs; replaced ones among them become
            // equality filters instead of being renamed.
            Set<Integer> excludedVars = Sets.difference(
                    theNode.getAllVars(),
                    ImmutableSet.copyOf(
                            Iterators.transform(
                                    theNode.getInputs().iterator(),
                                    term -> term.getName()
                            )
                    )
            );

            return replaceVarsWithExclusions(theNode, excludedVars, replaceVars);
        }
    }

    /**
     * Splits the mapping: each mapped variable that is in the node and in excludedVars becomes a
     * filter key = replacement above the node, and all other entries are applied by replaceVars.
     */
    private <T extends PlanNode> PlanNode replaceVarsWithExclusions(
            T theNode, Set<Integer> excludedVars, UnaryOperator<T> replaceVars) {

        Map<QueryTerm, QueryTerm> aVarMapping = Maps.newHashMapWithExpectedSize(mTermMapping.size());
        FilterBuilder aFilterBuilder = new FilterBuilder();
        boolean aAddFilter = false;

        // Example: mapping {?o -> ?z, ?s -> ?w} with ?o excluded yields FILTER(?o = ?z) over the
        // node rewritten with only ?s -> ?w.
        for (Map.Entry<QueryTerm, QueryTerm> aVarEntry: mTermMapping.entrySet()) {
            if (aVarEntry.getKey().isVariable() && theNode.getAllVars().contains(aVarEntry.getKey().getName()) && excludedVars.contains(aVarEntry.getKey().getName())) {
                Expression aFilterCondition = Expressions.eq(aVarEntry.getKey(), aVarEntry.getValue());
                aFilterBuilder.add(aFilterCondition);

                aAddFilter = true;
            } else {
                aVarMapping.put(aVarEntry.getKey(), aVarEntry.getValue());
            }
        }

        // The full mapping is kept so that it can be restored once replaceVars has run.
        Map<QueryTerm, QueryTerm> aTermMappingCopy = mTermMapping;
        if (aAddFilter) {
            mTermMapping = aVarMapping;
        }

        PlanNode aResult;
        // If narrowing left nothing to apply, the node is reused untouched.
        if (mTermMapping.isEmpty()) {
            aResult = theNode;
        } else {
            aResult = replaceVars.apply(theNode);
        }

        // The full mapping is restored before the filter is built over the result.
        if (aAddFilter) {
            mTermMapping = aTermMappingCopy;
            aResult = aFilterBuilder.build(aResult);
        }

        return aResult;

    }

    @Override
    protected PlanNode transform(final PropertyPathPlanNode theNode) {
        // Saved so that the filtered view installed below can be replaced by the original mapping
        // at the end.
        Map<QueryTerm, QueryTerm> aOldReplacementMap = mTermMapping;

        final int aStart = theNode.getPathStart().getName();
        final int aEnd = theNode.getPathEnd().getName();

        /**
         * Variable mappings between the path start and the path end are ignored
         *
         */
        mTermMapping = Maps.filterEntries(mTermMapping, entry -> {
            // Only variable-to-variable entries are tested; constants and mappings of other
            // variables pass through.
            if (entry.getKey().isVariable() && entry.getValue() instanceof Variable) {
                int aS = entry.getKey().getName();
                int aT = entry.getValue().getName();

                // Example: start ?a, end ?b: ?a -> ?b and ?b -> ?a are dropped, while ?a -> ?c is
                // kept.
                return (!(aS == aStart && aT == aEnd) &&
                        !(aS == aEnd && aT == aStart));
            }

            return true;
        });

        PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder()
            .path(transform(theNode.getPath(), this))
            .pathStart(mVarReplacer.apply(theNode.getPathStart()))
            .pathEnd(mVarReplacer.apply(theNode.getPathEnd()))
            .context(mVarReplacer.apply(theNode.getContext()));

        // A variable/constant mapping changes the path's bindings, so the stored evaluation info
        // falls back to its default.
        if (mResetPlanning) {
            aBuilder.evaluationInfo(PropertyPathEvaluationInfo.DEFAULT);
        }

        mTermMapping = aOldReplacementMap;
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(PathPlanNode theNode) {
        final PathTerminalVisitor<PathTerminal> aTerminalReplacer = new PathTerminalReplacer();

        PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder();

        // Records this node as the parent for nested transforms until resetParent below.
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
        
        // The subpath is rewritten with the filtered mapping.
        PlanNode aPath = transform(theNode.getPath(), this);

        // reset the mapping
        mTermMapping = aMapping;

        // Variables the subpath lost get binds, and the terminals are rewritten using the full
        // mapping restored just above.
        aBuilder = aBuilder.path(bindVars(aPath, theNode.getPath().getAllVars()))
            .pathStart(theNode.getPathStart().accept(aTerminalReplacer))
            .pathEnd(theNode.getPathEnd().accept(aTerminalReplacer));

        resetParent();
        
        return aBuilder.build();
    }

    /**
     * Rewrites path start and end terminals using the current mTermMapping, throwing
     * InvalidTermReplacement when a replacement is neither a variable nor a constant or when two
     * replacements conflict.
     */
    private final class PathTerminalReplacer implements PathTerminalVisitor<PathTerminal> {

        private RuntimeException invalidTerm(QueryTerm theTerm) {
            return new InvalidTermReplacement("Error replacing a term in a path query: " + theTerm + " is neither a variable nor a constant");
        }

        @Override
        public PathTerminal visit(VariablePathTerminal theTerminal) {
            // Unmapped terminals are returned as they are; a variable replacement gives a new
            // variable terminal, and a constant gives a constant terminal that keeps the old
            // variable id.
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
            // A constant terminal holds both a variable id and a constant, and each of them is
            // looked up in the mapping.
            QueryTerm aVarReplacement = mTermMapping.get(Expressions.variable(theTerminal.getVariable()));
            QueryTerm aConstantReplacement = mTermMapping.get(theTerminal.getConstant());

            if (aVarReplacement == null && aConstantReplacement == null) {
                return theTerminal;
            }

            // Missing replacements default to the terminal's own parts, so both are non-null from
            // here on.
            aVarReplacement = MoreObjects.firstNonNull(aVarReplacement,Expressions.variable(theTerminal.getVariable()));
            aConstantReplacement =  MoreObjects.firstNonNull(aConstantReplacement,theTerminal.getConstant());

            // Because && binds tighter than ||, this throws when both replacements are constants,
            // or when both are variables that differ.
            if ((aVarReplacement.isConstant() && aConstantReplacement.isConstant())
                  || (aVarReplacement.isVariable() && aConstantReplacement.isVariable())
                    && ! aVarReplacement.equals(aConstantReplacement)) {
                throw new InvalidTermReplacement(String.format("Conflicting replacement of terms in a path query: %s -> %s, %s -> %s",
                                                               Expressions.variable(theTerminal.getVariable()),
                                                               aVarReplacement,
                                                               theTerminal.getConstant(),
                                                               aConstantReplacement));
            }

            // Here the variable replacement is a variable, since two constants already threw, so
            // its id names the new constant terminal.
            if (aConstantReplacement.isConstant()) {
                return new ConstantPathTerminal(aVarReplacement.getName(), (Constant)aConstantReplacement);
            } else if (aConstantReplacement.isVariable()) {
                // Both sides are variables and equal at this point, so a plain variable terminal
                // is returned.
                if (aVarReplacement.isVariable()) {
                    return new VariablePathTerminal(aConstantReplacement.getName());
                } else if (aVarReplacement.isConstant()) {
                    // A variable replaces the constant while the variable id maps to a constant,
                    // so the roles swap.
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
            // The pattern is rewritten and the variables it lost are bound, as for the main path.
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
    protected PlanNode transform(final ReasoningPlanNode theNode) {
        ReasoningNodeBuilder aBuilder = theNode.toBuilder();
        // unaryVisit rewrites the argument into the builder before the terms are mapped.
        unaryVisit(theNode, aBuilder);
        
        return aBuilder.terms(Lists.transform(theNode.getTerms(), mVarReplacer))
                       .build();
    }     

    /**
     * <p>Replaces terms in the join constraint and in both join arguments.</p>
     *
     * <p>For outer joins, replaced variables that are not assured on the left but assured on the right
     * are bound on the right side, and, when there is a constraint, replaced variables that are in neither
     * argument are bound on top of the join.</p>
     *
     * @param theNode the join node to transform
     */
    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        
        // The constraint is rewritten before the arguments, through transformExpression with the
        // current mapping.
        if (theNode.getConstraint() != null) {
            aBuilder.constraint(transformExpression(theNode.getConstraint()));
        }
        
        // binaryVisit rewrites both arguments into the builder.
        binaryVisit(theNode, aBuilder);

        if (mResetPlanning) {
            // After a variable/constant mapping the join key is cleared and a nested loop is used.
            aBuilder.joinKey(-1).nestedLoop();
        }
        
        if (aBuilder.isOuter()) {
            // Example: OPTIONAL join where ?x is assured only on the right and ?x -> ?y: the right
            // side gets BIND(?y AS ?x), so ?x keeps its optional binding.
            final Map<QueryTerm, QueryTerm> aOptionalBindings = Maps.filterKeys(
                varMapping(),
                key -> !theNode.getLeft().getAssuredVars().contains(key.getName()) && theNode.getRight().getAssuredVars().contains(key.getName()));

            if (!aOptionalBindings.isEmpty()) {
                // if the variable is assured on the right but not on the left,
                // it is bound on the right side
                aBuilder.right(bindVariables(aBuilder.getRight(), aOptionalBindings));
            }

            if (theNode.getConstraint() != null) {
                // Replaced variables that the join reports but that neither argument contains get
                // bound on top of the join.
                final Map<QueryTerm, QueryTerm> aUnboundBindings = Maps.filterKeys(
                    varMapping(),
                    key -> !theNode.getLeft().getAllVars().contains(key.getName())
                        && !theNode.getRight().getAllVars().contains(key.getName())
                        && theNode.getAllVars().contains(key.getName())
                );
                if (!aUnboundBindings.isEmpty()) {
                    return bindVariables(aBuilder.build(), aUnboundBindings);
                }
            }
        }

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

        // The argument is rewritten before the constraint.
        unaryVisit(theNode, aBuilder);
        aBuilder.constraint(transformExpression(theNode.getConstraint()));

        if (mInsertBind) {
            // Replaced variables that the filter node reports but that its argument does not
            // contain are bound on top of the filter.
            Map<QueryTerm, QueryTerm> aUnboundBindings = Maps.filterKeys(
                varMapping(),
                key -> !theNode.getArg().getAllVars().contains(key.getName()) && theNode.getAllVars().contains(key.getName())
            );

            if (!aUnboundBindings.isEmpty()) {
                return bindVariables(aBuilder.build(), aUnboundBindings);
            }
        }

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(ModifyPlanNode theNode) {
        ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = theNode.toBuilder();

        // The WHERE part is rewritten and the variables it lost are bound, so the modify templates
        // can still refer to them.
        PlanNode aWhere = transform(theNode.getWhere(), this);

        aBuilder.where(bindVars(aWhere, theNode.getWhere().getAllVars()));

        return aBuilder.build();
    }

    /**
     * <p>Transforms an {@link OrderPlanNode}, replacing the terms in its order bys and transforming the arg.</p>
     *
     * @param theNode the node to transform
     */
    @Override
    protected PlanNode transform(OrderPlanNode theNode) {
        OrderPlanNode.OrderPlanNodeBuilder aBuilder = theNode.toBuilder();

        unaryVisit(theNode, aBuilder);

        List<OrderBy> aNewOrders = Lists.newArrayList();

        for (OrderBy aOrder : theNode.getOrder()) {
            // Each ordering expression is rewritten with the current mapping.
            Expression aExpr = transformExpression(aOrder.getExpression());

            // Skip any constants
            if (!Expressions.isConstant(aExpr)) {
                aNewOrders.add(aOrder.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
            }
        }

        // Example: ORDER BY ?x with ?x -> a constant drops the only ordering, so the order node is
        // removed and the rewritten argument is returned.
        return aNewOrders.isEmpty() ? aBuilder.getArg() : aBuilder.orderBy(aNewOrders).build();
    }

    private ProjectionPlanNode simplifyProjection(ProjectionPlanNode theNode) {
        Projection aProjection = theNode.getProjection();

        // Multiplexed projections are left unchanged.
        if (aProjection.isMultiplexed()) {
            return theNode;
        }

        ImmutableList.Builder<ProjectionElement> aProjBuilder = ImmutableList.builder();
        BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind().arg(theNode.getArg());

        // Turn projected expressions other than plain variables into binds
        for (ProjectionElement aProjElement : aProjection.iterator().next()) {
            Expression aSource = aProjElement.getProjectionSource();

            // Any element other than a variable projected under its own name becomes a bind target
            // := source.
            if (!Expressions.isVariable(aSource) || (((Variable) aSource).getName() != aProjElement.getProjectionTarget())) {
                aBindBuilder.bindTo(aProjElement.getProjectionTarget(), aSource);
            }

            // Every element is projected as its plain target variable, which the binds now
            // produce.
            aProjBuilder.add(ProjectionElement.of(aProjElement.getProjectionTarget()));
        }

        // Example: SELECT (?a + 1 AS ?b) becomes BIND(?a + 1 AS ?b) under SELECT ?b; with only
        // plain variables nothing changes.
        if (aBindBuilder.getBindings().isEmpty()) {
            // if there is no difference, then no new projection to return
            return theNode;
        } else {
            return PlanNodes.projection(Projection.project(new ProjectionExpression(aProjBuilder.build())), aBindBuilder.build());
        }
    }

    @Override
    protected PlanNode transform(ProjectionPlanNode theNode) {
        // Computed before the mapping is narrowed; it decides whether replaced variables are
        // re-exposed under their original names.
        boolean aTopProjection = allParents(n -> TOP_PLAN_NODES.contains(n.getType()));

        mTopProjection |= aTopProjection;

        final Map<QueryTerm, QueryTerm> aOriginalMapping = mTermMapping;

        if (!mAllScopes) {
            // Example: a subquery projecting only ?p, with mapping {?p -> ?q, ?z -> ?w}, is
            // rewritten with ?p -> ?q alone, leaving its inner ?z untouched.
            mTermMapping = Maps.filterKeys(
                mTermMapping,
                key -> key.isConstant() || theNode.getProjection().getProjectedVariables().contains(key.getName())
            );
        }

        ProjectionPlanNode.ProjectionPlanNodeBuilder aBuilder = theNode.toBuilder();

        Projection aProjection = theNode.getProjection();

        if (!aProjection.isMultiplexed()) {
            ImmutableList.Builder<ProjectionElement> aProjBuilder = ImmutableList.builder();

            for (ProjectionElement aProjElement : aProjection.iterator().next()) {
                Expression aSource = aProjElement.getProjectionSource();
                // Only elements that project a variable under its own name are handled in place.
                if (Expressions.isVariable(aSource) && (((Variable) aSource).getName() == aProjElement.getProjectionTarget())) {
                    Variable aTarget = Expressions.variable(aProjElement.getProjectionTarget());

                    QueryTerm aToInline = mTermMapping.get(aTarget);

                    if (aToInline != null) {
                        /*
                         * A constant replacement is projected directly only if the argument assures the variable;
                         * otherwise the result depends on the replacement semantics.
                         */
                        if (aToInline.isConstant()) {
                            // When the argument assures the variable, the constant is projected
                            // under the variable's name.
                            if (theNode.getArg().getAssuredVars().contains(aTarget.getName())) {
                                aProjBuilder.add(ProjectionElement.of((Constant) aToInline, aTarget.getName()));
                            } else {
                                // When it is not assured, substitution keeps projecting the
                                // variable, while join projects the constant.
                                switch (mReplacement) {
                                    case Substitution:
                                        aProjBuilder.add(ProjectionElement.of((Variable)aSource));
                                        break;
                                    case Join:
                                        aProjBuilder.add(ProjectionElement.of((Constant) aToInline, aTarget.getName()));
                                        break;
                                }

                            }
                        } else {
                            // Example: top-level SELECT ?person with ?person -> ?y projects ?y and
                            // also (?y AS ?person).
                            aProjBuilder.add(ProjectionElement.of((Variable) aToInline));
                            if (aTopProjection) {
                                // The top projection also returns the replacement under the original variable name
                                aProjBuilder.add(new ProjectionElement<>(aToInline, aTarget.getName()));
                            }
                        }
                    } else {
                        aProjBuilder.add(aProjElement);
                    }
                } else {
                    // The projection renames or computes a value: turn it into binds first and transform the result

                    mTermMapping = aOriginalMapping;

                    // The original mapping is restored first because the recursive call narrows it
                    // again; simplifyProjection leaves only plain elements, so the recursion
                    // reaches the branch above.
                    return transform(simplifyProjection(theNode));
                }
            }

            aBuilder = aBuilder.projection(Projection.project(new ProjectionExpression(aProjBuilder.build())));
        }

        // The argument is rewritten with the narrowed mapping before the original is restored.
        unaryVisit(theNode, aBuilder);
        mTermMapping = aOriginalMapping;

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        SortType aSortType = theNode.getSortType();

        // VariableReplacer returns the same instance for unmapped terms, so the identity checks
        // below detect that nothing changed.
        QueryTerm aNewSubject = mVarReplacer.apply(theNode.getSubject());
        QueryTerm aNewPredicate = mVarReplacer.apply(theNode.getPredicate());
        QueryTerm aNewObject = mVarReplacer.apply(theNode.getObject());
        QueryTerm aNewContext = mVarReplacer.apply(theNode.getContext());

        if ((aNewSubject == theNode.getSubject()) &&
            (aNewPredicate == theNode.getPredicate()) &&
            (aNewObject == theNode.getObject()) &&
            (aNewContext == theNode.getContext())) {

            return theNode;
        }

        // Example: a scan sorted only on ?s with ?s mapped loses its sort type, as does any scan
        // when planning is reset.
        boolean aResetSortType = mResetPlanning || (aSortType.isSimpleSorted() && mTermMapping.containsKey(Expressions.variable(aSortType.getSingleSortKey())));

        return theNode.toBuilder()
            .subject(aNewSubject)
            .predicate(aNewPredicate)
            .object(aNewObject)
            .context(aNewContext)
            .sortType(aResetSortType ? null : aSortType)
            .build();
    }
    
    @Override
    protected PlanNode transform(ScopeNode theNode) {
        // Each node of the scope is rewritten and joined into a new scope node, with this scope
        // recorded as the parent.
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

        unaryVisit(theNode, aBuilder);

        // A sort key mapped to a constant makes the sort pointless, so the rewritten argument is
        // returned; a variable replacement renames the key.
        int aVar = theNode.getSortType().getSingleSortKey();
        QueryTerm aInlinedExpr = mTermMapping.get(Expressions.variable(aVar));

        if (aInlinedExpr instanceof Constant) {
            return aBuilder.getArg();
        } else if (aInlinedExpr instanceof Variable) {
            aBuilder.sort(aInlinedExpr.getName());
        }

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(GroupPlanNode theNode) {
        FilterBuilder aFilterBuilder = new FilterBuilder();
        GroupPlanNode.GroupPlanNodeBuilder aBuilder = theNode.toBuilder();

        // The argument is rewritten before group variables and aggregates.
        unaryVisit(theNode, aBuilder);

        aBuilder.by(renameGroupByVars(theNode));

        // Aggregate targets replaced by a constant get an equality filter, those replaced by a variable
        // are renamed. Aggregate arguments only get the variable-to-variable replacements.
        Map<Integer, Aggregate> aNewAggs = Maps.newHashMap();

        // Aggregate arguments may only see variable-to-variable replacements.
        Map<QueryTerm, QueryTerm> aFilteredMapping = Maps.filterEntries(
            mTermMapping,
            entry -> entry.getKey().isVariable() && entry.getValue().isVariable()
        );

        Map<QueryTerm, QueryTerm> aOriginalMapping = mTermMapping;

        for (final Map.Entry<Integer, Aggregate> aEntry : aBuilder.getAggregates().entrySet()) {
            Variable aVar = Expressions.variable(aEntry.getKey());
            QueryTerm aInlinedExpr = mTermMapping.get(aVar);

            // Example: COUNT(?a) AS ?n with ?n -> 3 keeps the aggregate under ?n and adds FILTER(3
            // = ?n) above the group node.
            if (aInlinedExpr instanceof Constant) {
                Expression aNewFilterCondition = Expressions.eq((Constant) aInlinedExpr, aVar);
                aFilterBuilder.add(aNewFilterCondition);
            } else if (aInlinedExpr instanceof Variable) {
                aVar = (Variable) aInlinedExpr;
            }

            List<Expression> aExprs = Lists.newArrayListWithExpectedSize(aEntry.getValue().getArgs().size());

            // The mapping is narrowed only while the aggregate arguments are rewritten, then
            // restored.
            mTermMapping = aFilteredMapping;

            aEntry.getValue().getArgs().stream().map(this::transformExpression).forEach(aExprs::add);

            mTermMapping = aOriginalMapping;

            aNewAggs.put(aVar.getName(), newAggregate(aEntry.getValue(), aExprs));
        }

        aBuilder.withAggregates(aNewAggs);

        // Variables the argument lost get binds, so grouping and aggregates still find them.
        aBuilder.arg(bindVars(aBuilder.getArg(), theNode.getArg().getAllVars()));

        return aFilterBuilder.build(aBuilder.build());
    }

    /**
     * A group variable mapped to a constant is dropped unless it is also an aggregate target; a
     * variable replacement renames it; unmapped variables stay.
     */
    private List<Integer> renameGroupByVars(final GroupPlanNode aBuilder) {
        Set<Integer> aGroupVars = aBuilder.getGroupVars();
        Map<Integer, Aggregate> aAggregates = aBuilder.getAggregates();

        List<Integer> aNewGroupVars = Lists.newArrayList();

        for (Integer aVar : aGroupVars) {
            QueryTerm aInlinedExpr = mTermMapping.get(Expressions.variable(aVar));

            if (aInlinedExpr instanceof Constant) {
                if (aAggregates.containsKey(aVar)) {
                    // A group variable replaced by a constant is kept only if it is also an aggregate target
                    aNewGroupVars.add(aVar);
                }
            } else if (aInlinedExpr instanceof Variable) {
                aVar = aInlinedExpr.getName();
                aNewGroupVars.add(aVar);
            } else {
                aNewGroupVars.add(aVar);
            }
        }

        return aNewGroupVars;
    }

    /**
     * The aggregate is copied and gets the rewritten arguments.
     */
    private static Aggregate newAggregate(Aggregate theOldValue, List<Expression> theNewExprs) {
        Aggregate aAggregate = theOldValue.copy();

        aAggregate.setArgs(theNewExprs);

        return aAggregate;
    }
    
    @Override
    protected PlanNode transform(final ValuesPlanNode theNode) {
        // When no row mentions a mapped variable or constant, the node is returned unchanged.
        if (noReplacements(theNode)){
            return theNode;
        }

        // A filter on constant replacements is used only when rows are kept rather than dropped.
        final Expression aFilter =  mFilterConstants ? null : createVarToConstantFilter(theNode);

        ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = theNode.toBuilder();

        List<ValuesPlanNode.Bindings> aNewBindings = Lists.newArrayListWithExpectedSize(theNode.getBindings().size());

        List<Integer> aNewVars = Lists.newArrayListWithExpectedSize(theNode.getVars().size());

        // Header variables are renamed only when they map to variables; constant-mapped ones keep
        // their names.
        for (int aVar : theNode.getVars()) {
            QueryTerm aVarReplacement = mTermMapping.get(Expressions.variable(aVar));
            aNewVars.add(aVarReplacement instanceof Variable ? aVarReplacement.getName() : aVar);
        }
        
        for (ValuesPlanNode.Bindings aBindings : theNode.getBindings()) {
            PlanNodes.BindingsBuilder aNewBindingsBuilder = PlanNodes.bindingsBuilder();

            boolean aUnsatisfiableBindings = false;

            for (ValuesPlanNode.Binding aBinding : aBindings) {
                // -1 and null mean that no new variable or value was found for this cell.
                int aNewVar = -1;
                Value aNewConstant = null;

                QueryTerm aVarReplacement = mTermMapping.get(Expressions.variable(aBinding.getVariable()));

                if (aVarReplacement instanceof Variable) {
                    aNewVar = aVarReplacement.getName();
                }

                QueryTerm aConstantReplacement = mTermMapping.get(Expressions.constant(aBinding.getValue()));

                if (aConstantReplacement instanceof Constant) {
                    aNewConstant = aConstantReplacement.getValue().value();
                }

                // Example: VALUES ?x {1 2} with ?x -> constant 2 and constant filtering keeps only
                // the row with 2; the cells themselves stay unchanged.
                if (aNewVar == -1 && aNewConstant == null) {
                    if (mFilterConstants) {
                        if (aVarReplacement != null) {
                            boolean satisfied = new DefaultCompare(Compare.Op.EQ, Expressions.constant(aBinding.getValue()), aVarReplacement).evaluate(new ValueSolution()).isTrue();
                            if (!satisfied){
                                aUnsatisfiableBindings = true;
                            }
                        }
                    }
                    aNewBindingsBuilder.add(aBinding);
                } else {
                    // A variable renaming and a value replacement can both apply to one cell;
                    // whichever is missing falls back to the original.
                    aNewVar = (aNewVar != -1) ? aNewVar : aBinding.getVariable();
                    aNewBindingsBuilder.add(aNewVar, (aNewConstant != null) ? aNewConstant : aBinding.getValue());
                }
            }

            if (!aUnsatisfiableBindings) {
                aNewBindings.add(aNewBindingsBuilder.build());
            }
        }

        // If every row was dropped, the node becomes an empty plan.
        PlanNode aNewValues = aNewBindings.isEmpty() ?
                              PlanNodes.empty() :
                              aBuilder.setBindings(aNewVars, aNewBindings)
                                  .build();

        return aFilter != null ? PlanNodes.filter(aFilter, aNewValues) : aNewValues;
    }

    /**
     * Builds a conjunction of var = constant for each header variable mapped to a constant, or
     * null if there is none.
     */
    private Expression createVarToConstantFilter(ValuesPlanNode theNode) {
        Expression aFilter = null;
        for (int aName : theNode.getVars()) {
            Variable aVar = Expressions.variable(aName);
            QueryTerm aVarReplacement = mTermMapping.get(aVar);
            if ((aVarReplacement != null) && aVarReplacement.isConstant()) {
                Expression aEq = Expressions.eq(aVar, aVarReplacement);
                aFilter = aFilter == null ? aEq : Expressions.and(aFilter, aEq);
            }
        }
        return aFilter;
    }

    /**
     * True when no cell's variable or value is a key of the mapping.
     */
    private boolean noReplacements(final ValuesPlanNode theNode) {
        return theNode.getBindings().stream().flatMap(Streams::stream).noneMatch(b ->
                mTermMapping.containsKey(Expressions.variable(b.getVariable())) ||
                mTermMapping.containsKey(Expressions.constant(b.getValue())));
    }

    @Override
    protected PlanNode transform(final ServicePlanNode theNode) {
        if (mTermMapping.isEmpty()) {
            return theNode;
        }
        else if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
            // A service with a plan body has the body rewritten through replace, while variables
            // in the required unbound outputs become equality filters instead.
            PlanNodeBodyServiceQuery q = (PlanNodeBodyServiceQuery) theNode.getQuery();

            UnaryOperator<ServicePlanNode> replaceVars = n ->
                    (ServicePlanNode) n.toBuilder()
                            .query(q.replaceBody(
                                    replace(
                                            q.body()
                                    )
                            ))
                            .build();

            return replaceVarsWithExclusions(theNode, theNode.getQuery().getRequiredUnboundOutputs(), replaceVars);

        }
        else {
            ImmutableSet<Integer> aAllVars = theNode.getAllVars();

            // Other services are left untouched only when there are no constant mappings and no
            // mapped variable occurs in the node; anything else throws.
            if (constantMapping().isEmpty() &&
                varMapping().keySet().stream().map(QueryTerm::getName).noneMatch(aAllVars::contains) ) {
                return theNode;
            }
            else {
                throw new InvalidTermReplacement(
                        theNode, "Cannot transform a service node: " + PlanUtil.toString(theNode));
            }
        }
    }

    @Override
    protected PlanNode transform(UnionPlanNode theNode) {
        UnionPlanNode.UnionPlanNodeBuilder aBuilder = theNode.toBuilder();

        // Both branches are rewritten first.
        binaryVisit(theNode, aBuilder);

        // Each branch is handled separately: replaced variables it had before and lost get a bind,
        // so both branches still produce the original variable.
        final Map<QueryTerm, QueryTerm> aLeftReplacements = Maps.filterKeys(
            varMapping(),
            key -> theNode.getLeft().getAllVars().contains(key.getName())
                && !aBuilder.getLeft().getAllVars().contains(key.getName())
        );

        if (!aLeftReplacements.isEmpty()) {
            aBuilder.left(bindVariables(aBuilder.getLeft(), aLeftReplacements));
        }

        final Map<QueryTerm, QueryTerm> aRightReplacements = Maps.filterKeys(
            varMapping(),
            key -> theNode.getRight().getAllVars().contains(key.getName())
                && !aBuilder.getRight().getAllVars().contains(key.getName())
        );

        if (!aRightReplacements.isEmpty()) {
            aBuilder.right(bindVariables(aBuilder.getRight(), aRightReplacements));
        }

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(UnnestPlanNode theNode) {
        FilterBuilder filterBuilder = new FilterBuilder();
        UnnestPlanNode.UnnestPlanNodeBuilder unnestBuilder = PlanNodes.unnest();
        int targetVar = theNode.getTargetVar();
        // The target variable keeps its name; if it is mapped, an equality filter with its
        // replacement is added instead.
        QueryTerm aInlinedInTarget = getReplacement(Expressions.variable(theNode.getTargetVar()), null, mTermMapping);

        if(aInlinedInTarget != null){
            filterBuilder.add(Expressions.eq(aInlinedInTarget, Expressions.variable(targetVar)));
        }

        // The source expression uses the current mapping and the argument goes through replace.
        unnestBuilder.unnest(targetVar, transformExpression(theNode.getSource())).arg(replace(theNode.getArg()));
        return filterBuilder.build(unnestBuilder.build());
    }

    /**
     * Collects equality conditions and conjoins them, newest first, into one filter over a node;
     * with no conditions build returns the node unchanged.
     */
    private static final class FilterBuilder {
        private Expression mExpression = null;

        void add(Expression theExpr) {
            mExpression = mExpression == null ? theExpr : Expressions.and(theExpr, mExpression);
        }

        PlanNode build(PlanNode theArg) {
            return mExpression == null ? theArg : PlanNodes.filter(mExpression, theArg);
        }
    }

    private class ExpressionVarReplacer extends ParentAwareExpressionVisitor {

        @Override
        public void visit(Exists theExpr) {
            theExpr.setNode(transform(theExpr.getNode(), PlanNodeVarReplacer.this));
        }

        @Override
        public void visit(Variable theVar) {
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

    private final class VariableReplacer implements Function<QueryTerm, QueryTerm> {
        @Override
        public QueryTerm apply(QueryTerm theVar) {
            // A null term, such as a missing context, stays null.
            if (theVar == null) {
                return null;
            }
            else {
                QueryTerm aResult = mTermMapping.get(theVar);
                if (aResult != null) {
                    if (aResult instanceof Constant) {
                        // Mapped constants are copied so that rebuilt nodes get their own
                        // instance.
                        return ((Constant) aResult).copy();
                    }
                    else {
                        return aResult;
                    }
                }
                else {
                    // Unmapped terms are returned as the same instance, which the scan transform
                    // relies on.
                    return theVar;
                }
            }
        }
    }
}
