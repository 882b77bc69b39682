/*
 * Static helpers that turn the output of a blackout rewriting into Drasator plan nodes and filter
 * expressions. Some build plan structure: balanced unions of alternative plans, scans, and bind
 * nodes that carry the bindings of a path of BIND nodes or of repeated head arguments. Others read
 * blackout data, finding recursive binary IDB predicates among the additional clauses or unifying
 * a view head with a query atom, and one maps SWRL built-in functions to filter expressions. The
 * methods hold no state and work only on their arguments, except that getUnifier writes into the
 * map it is given.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseUtilities;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.selrobex.common.base.BinaryFunction;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.functions.rdfterm.UUIDFunction;
import com.selrobex.drasator.plan.filter.functions.string.Replace;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class RewritingToPlanNodeUtils {

    /**
     * Splits the list in half and recurses, so the union tree has logarithmic depth rather than
     * being a left-deep chain. For five nodes the halves hold two and three, and the three are
     * split again into one and two. Each half is wrapped in its own scope before the union. The
     * list must hold at least one node, and a single node is returned as is, with no scope or
     * union around it.
     */
    static PlanNode createBalancedUnion(List<PlanNode> theNodes) {

        if (theNodes.size() == 1) {
            return theNodes.get(0);
        }

        int aHalf = theNodes.size() / 2;

        return PlanNodes.union(PlanNodes.scope().join(createBalancedUnion(theNodes.subList(0, aHalf))).build(),
                               PlanNodes.scope().join(createBalancedUnion(theNodes.subList(aHalf, theNodes.size()))).build());
    }

    /**
     * Only the first node joined into the filter's scope argument is examined, so the result holds
     * at most one bind node. A null filter, a missing or non-scope argument, or a first joined
     * node of another type gives an empty set.
     */
    static Set<BindPlanNode> extractBindNodes(FilterPlanNode swrlFilter) {
        Set<BindPlanNode> result = Sets.newHashSet();

        if (swrlFilter != null) {
            PlanNode anArg = swrlFilter.getArg();

            if (anArg != null && anArg.getType() == PlanNodeType.Scope) {

                PlanNode aBind = ((ScopeNode) anArg).toBuilder().getJoined().iterator().next();

                if (aBind.getType() == PlanNodeType.Bind) {

                    result.add((BindPlanNode) aBind);
                }
            }
        }

        return result;
    }

    /**
     * Create a new bind node that accumulates all bindings in the path leading from an unfolded IDB node to the root BIND node
     *
     * @throws DrasatorException
     */
    static PlanNode getNodeFromPath(List<BindPlanNode> path, ScopeNode.ScopeNodeBuilder aBuilder) throws DrasatorException {

        BindPlanNode.BindPlanNodeBuilder myBindBinder = PlanNodes.bind();

        // The bindings of each node on the path are merged into one builder in path order.
        for (BindPlanNode node : path) {
            myBindBinder.bindAll(node.getBindings());
        }

        // With no bindings at all the built scope is returned directly, with no empty bind wrapped
        // around it; otherwise the scope becomes the bind node's argument.
        return myBindBinder.getBindings().isEmpty() ? (BindingPlanNode) aBuilder.build() : (BindingPlanNode) myBindBinder.arg(aBuilder.build())
                .build();
    }

    /**
     * The context term is optional; the scan reads the graphs of the scope.
     */
    static ScanNode createScan(QueryTerm aSubj, QueryTerm aPred, QueryTerm aObj, QueryTerm theContext, QueryDataset.Scope theScope) {

        final ScanNode.ScanNodeBuilder result = PlanNodes.scan()
                                                         .bgp(aSubj, aPred, aObj);

        // Context and scope are set only when non-null, so a null leaves the builder's default in
        // place.
        if (theContext != null) {
            result.context(theContext);
        }
        if (theScope != null) {
            result.scope(theScope);
        }

        // Every scan gets the POS index order, whichever positions of the pattern are bound.
        result.order(IndexOrder.POS);

        return result.build();
    }

    /**
     * Create a map of property atom name to binary atoms defining the IDB predicates
     */
    static Multimap<String, Clause> computeIDBBinaryPredicateMap(RewritingResult aRewritingResult) {
        Multimap<String, Clause> result = HashMultimap.create();
        Set<String> mRecursive = Sets.newHashSet();

        // Each clause with a binary head is recorded under its head name, and a single clause that
        // cannot be unfolded is enough to mark the whole predicate.
        for (final Clause aClause : aRewritingResult.getAdditionalClauses()) {

            final Term head = aClause.getHead();

            // Dropping keys outside mRecursive through the multimap's key-set view removes all of
            // their clauses. A kept predicate keeps every one of its clauses, unfoldable ones
            // included: if p has one unfoldable and one non-unfoldable clause, p maps to both.
            if (head.getArity() == 2) {
                result.put(head.getName(), aClause);
                // rules that cannot be unfolded are treated as recursive
                if (!ClauseUtilities.isUnfoldable(aClause)) {
                    mRecursive.add(head.getName());
                }
            }
        }

        // remove rules that are not recursive
        result.keySet().retainAll(mRecursive);

        return result;
    }

    /**
     * Computes variable bindings for the distinguished variables
     */
    static BindPlanNode getBindNodesForHead(Term theHead, List<QueryTerm> theSelectVariablesList) {
        final Map<Term, QueryTerm> theDistinguishedTermMap = Maps.newHashMap();
        final BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
        boolean nonEmptyBindPlanNode = false;
        int index = 0;

        // Head arguments are paired with select variables by position, so the list must be at
        // least as long as the argument list. For head (x, y, x) and select variables ?a, ?b, ?c,
        // x maps to ?a and y maps to ?b, and the third position binds ?c to the variable
        // expression ?a.
        for (Term arg : theHead.getArguments()) {

            if (theDistinguishedTermMap.get(arg) == null) {
                theDistinguishedTermMap.put(arg, theSelectVariablesList.get(index));
            }
            else {
                // bind a repeated argument's column to the variable of its first occurrence
                aBindBuilder.bindTo(theSelectVariablesList.get(index).getName(), Expressions.variable(theDistinguishedTermMap.get(arg)
                                                                                                                                 .getName()));
                nonEmptyBindPlanNode = true;
            }

            index++;
        }

        // If no argument repeats there is nothing to bind and null is returned, so callers must
        // check for null.
        if (nonEmptyBindPlanNode) {
            // the aim is to select fixed values, so an empty graph pattern will not affect the output
            aBindBuilder.arg(PlanNodes.singleton());
            return aBindBuilder.build();
        }

        return null;
    }

    /**
     * Unify view head with the query atom and populate toBeBoundMap with query variable -> view term mappings
     *
     * @return unifier or null if the two atoms do not unify
     */
    static Substitution getUnifier(Term theViewHead, Term theQueryAtom, Map<com.clarkparsia.blackout.Variable, Term> toBeBoundMap) {
        // If the atoms do not unify, toBeBoundMap is left untouched and null is returned.
        final Substitution result = Substitution.mostGeneralUnifier(theViewHead, theQueryAtom);

        if (result != null) {
            // compute the variables and constants to be bound to columns
            for (final com.clarkparsia.blackout.Variable var : theQueryAtom.getVariables()) {

                if (result.containsKey(var)) {

                    final Term viewArg = result.get(var);

                    // A query variable mapped to a view variable is turned around, so the view
                    // variable is mapped back to the query variable, unless it already has a
                    // mapping of its own. A query variable mapped to any non-variable term is
                    // instead recorded in toBeBoundMap, to be bound to a column later.
                    if (viewArg.getType() == TermType.VARIABLE) {

                        final com.clarkparsia.blackout.Variable newVar = (com.clarkparsia.blackout.Variable) viewArg;

                        if (!result.containsKey(newVar)) {
                            Substitution.extendSubstitution(result, newVar, var);
                        }

                    }
                    else {
                        toBeBoundMap.put(var, viewArg);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Flatten a list of value providers forming a recursive structure with a given binary function
     */
    static Expression flatten(List<Expression> vps, BinaryFunction<Expression, Expression, Expression> theFuncCreator) {
        // Left fold: for [a, b, c] the result is f(f(a, b), c). A one-element list returns its
        // element unchanged, and the list must not be empty.
        Expression aExpr = vps.get(0);
        for (int i = 1; i < vps.size(); i++) {
            aExpr = theFuncCreator.apply(aExpr, vps.get(i));
        }
        return aExpr;
    }

    static Expression getSWRLBuiltin(Functions theFunction, List<Expression> vps) {
        // AND, OR, ADD and MULTIPLY accept any number of arguments and are folded left to right.
        // The other cases read a fixed number of leading arguments and ignore any extras: one for
        // NOT, three for REPLACE, and two for MATCHES and the comparisons. NEW_INDIVIDUAL ignores
        // its arguments, and any function not listed yields null, which callers must check.
        switch (theFunction) {
            case AND:
                return flatten(vps, new BinaryFunction<Expression, Expression, Expression>() {

                    @Override
                    public Expression apply(final Expression arg1, final Expression arg2) {
                        return Expressions.and(arg1, arg2);
                    }
                });
            case OR:
                return flatten(vps, new BinaryFunction<Expression, Expression, Expression>() {

                    @Override
                    public Expression apply(final Expression arg1, final Expression arg2) {
                        return Expressions.or(arg1, arg2);
                    }
                });
            case NOT:
                return Expressions.not(vps.get(0));
            case ADD:
                return flatten(vps, new BinaryFunction<Expression, Expression, Expression>() {

                    @Override
                    public Expression apply(final Expression arg1, final Expression arg2) {
                        return Expressions.add(arg1, arg2);
                    }
                });
            case MULTIPLY:
                return flatten(vps, new BinaryFunction<Expression, Expression, Expression>() {

                    @Override
                    public Expression apply(final Expression arg1, final Expression arg2) {
                        return Expressions.multiply(arg1, arg2);
                    }
                });
            case REPLACE:
                // Replace is obtained from its SWRL factory and only gets its three arguments set
                // afterwards.
                final Replace aReplace = Replace.swrl();
                aReplace.setArgs(Arrays.asList(vps.get(0), vps.get(1), vps.get(2)));
                return aReplace;
            case MATCHES:
                return Expressions.matches(vps.get(0), vps.get(1));
            case EQUAL:
                return Expressions.eq(vps.get(0), vps.get(1));
            case LESS_THAN:
                return Expressions.lt(vps.get(0), vps.get(1));
            case LESS_THAN_OR_EQUAL:
                return Expressions.lte(vps.get(0), vps.get(1));
            case GREATER_THAN:
                return Expressions.gt(vps.get(0), vps.get(1));
            case GREATER_THAN_OR_EQUAL:
                return Expressions.gte(vps.get(0), vps.get(1));
            case NOT_EQUAL:
                return Expressions.ne(vps.get(0), vps.get(1));
            case NEW_INDIVIDUAL:
                return new UUIDFunction();
            default:
                return null;
        }
    }

    /**
     * Maps each head argument to the select variable at its first occurrence
     */
    public static Map<Term, QueryTerm> computeDistinguishedTermMap(Term theHead, List<QueryTerm> theSelectVariablesList) {
        // Gives the same first-occurrence map that getBindNodesForHead builds internally. For head
        // (x, y, x) and select variables ?a, ?b, ?c the result is x -> ?a and y -> ?b, and ?c is
        // left out.
        final Map<Term, QueryTerm> result = Maps.newHashMap();
        int index = 0;

        for (Term arg : theHead.getArguments()) {

            if (result.get(arg) == null) {
                result.put(arg, theSelectVariablesList.get(index));
            }

            index++;
        }

        return result;
    }
}
