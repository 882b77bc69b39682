package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectScatterMap;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.datetime.Now;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Ints;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Utility methods for plans. Each method is essentially static, so static import is recommended.
 *
 */
public final class PlanUtil {

    /**
     * A null var info means every variable is treated as used.
     */
    public static final PlanVarInfo NO_INFO = null;

    private static final Predicate<QueryTerm> BoundVariable = theTerm -> theTerm.isConstant();

    private PlanUtil() {
        // Blocks instantiation, including through reflection.
        throw new AssertionError();
    }

    public static String toString(PlanNode thePlan) {
        return new PlanRenderer().render(thePlan);
    }

    public static String toString(Plan thePlan) {
        return "FROM " + thePlan.getQueryDataset().toString() + "\n" + toString(thePlan.getNode());
    }

    /**
     * A null term is never used. With no info every term counts as used, and constants always
     * count.
     */
    static boolean isUsed(QueryTerm theVar, PlanVarInfo theInfo) {
        if (theVar == null) {
            return false;
        }
        else if (theInfo == NO_INFO) {
            return true;
        }
        else {
            return theVar.isConstant() //
                    || theInfo.isInProjection(theVar.getName()) //
                    || theInfo.isUsed(theVar.getName());
        }
    }

    public static long[] getActiveGraph(QueryDataset.Scope theScope, QueryTerm theContext, CachedActiveGraph theCachedActiveGraph, MappingDictionary theDict) {
        return theCachedActiveGraph.lookup(theScope, theContext, theDict);
    }

    /**
     * Find the most suitable index order to scan the given quad pattern over the whole dataset.
     *
     * @deprecated
     */
    @Deprecated
    public static IndexOrder selectOrder(Iterable<IndexOrder> theOrders,
            QueryTerm theSubject,
            QueryTerm thePredicate,
            QueryTerm theObject,
            QueryTerm theContext,
            SortType theSortType,
            PlanVarInfo theVarInfo,
            boolean theSingleContext) {
        // Scans over all graphs in the default scope, and the restricted sort type is discarded.
        final IndexOrderSelection aResult = selectOrder(theOrders, theSubject, thePredicate, theObject, theContext,
                new ScopedDataset(QueryDataset.ALL, QueryDataset.Scope.Default), theSortType, theVarInfo, theSingleContext);
        return aResult.getIndexOrder();
    }

    private static boolean containsWildcard(final Iterable<Resource> theContexts) {
        return Iterables.tryFind(theContexts, (Predicate<Resource>) Contexts::isWildcard)
                .isPresent();
    }

    /**
     * Return true if the active graph constrains scanned quads exactly. In this case,
     * sorting by context in the index order is irrelevant.
     */
    static boolean isRestrictedActiveGraph(QueryDataset theDataset, QueryTerm theQueryContext) {
        if (theQueryContext != null) {
            // Here && binds tighter than ||. The graph is restricted if the context is a
            // non-wildcard constant, or if the named graphs contain no wildcard.
            return (
                    theQueryContext.isConstant() &&
                            !Contexts.isWildcard((Resource) theQueryContext.getValue().value()) ||
                            !containsWildcard(theDataset.getNamedGraphs())
            );
        }
        else {
            // With no context term the default graphs decide.
            return !containsWildcard(theDataset.getDefaultGraphs());
        }
    }

    /**
     * Compute a constant context for the active graph if possible.
     */
    private static QueryTerm getActiveContext(QueryDataset theDataset, QueryTerm theQueryContext) {
        if (theQueryContext != null && theQueryContext.isConstant() && !Contexts.isWildcard((Resource) theQueryContext.getValue().value())) {
            return theQueryContext;
        }
        // A null context means the default graph scope, otherwise the named graph scope.
        final Set<Resource> aActiveGraph = theDataset.getActiveGraph(theQueryContext == null ? QueryDataset.Scope.Default : QueryDataset.Scope.Named);
        // A dataset with exactly one non-wildcard graph acts as a constant context. This lets a
        // variable context over one named graph count as bound when choosing an order.
        if (aActiveGraph.size() == 1) {
            final Resource aActiveContext = aActiveGraph.iterator().next();
            if (!Contexts.isWildcard(aActiveContext)) {
                return Expressions.constant(aActiveContext);
            }
        }
        // Otherwise a context variable is kept as it is. A null or wildcard constant context
        // yields null.
        return(theQueryContext != null && theQueryContext.isVariable()) ? theQueryContext : null;
    }

    /**
     * Update the sort key.
     *
     * @param theNode    the node
     * @param theSortKey the sort key to update to
     * @return a modified node
     */
    public static PlanNode setSortKey(PlanNode theNode, final int theSortKey) {
        // Rewrites only the scans whose sort type accepts the key. Other scans are returned
        // unchanged.
        class SetSortKey extends TransformingPlanNodeVisitor {

            @Override
            protected PlanNode transform(ScanNode theNode) {
                if (theNode.getSortType().isCompatible(theSortKey)) {
                    return theNode.toBuilder()
                            .sort(theSortKey)
                            .build();
                }
                else {
                    return theNode;
                }
            }
        }

        // The root must accept the key, otherwise IllegalArgumentException is thrown before any
        // rewrite.
        if (!theNode.getSortType().isCompatible(theSortKey)) {
            throw new IllegalArgumentException(
                    String.format("Node %s is not compatible with the sort key %s", toString(theNode), theSortKey));
        }
        // A fixed sort type cannot change, so the node is returned as it is.
        if (theNode.getSortType().isFixed()) {
            return theNode;
        }
        else {
            final SetSortKey aTransformer = new SetSortKey();
            theNode.accept(aTransformer);
            return aTransformer.getNode();
        }
    }

    /**
     * Find the most suitable index order to scan the given quad pattern.
     *
     * @param theOrders        a list of all index orders
     * @param theSubject       the subject query term
     * @param thePredicate     the predicate query term
     * @param theObject        the object query term
     * @param theContext       the context query term
     * @param theScopedDataset the scoped dataset
     * @param theSortType      the sort type
     * @param theVarInfo       nullable PlanVarInfo; null means any variable is used.
     * @param theSingleContext if the active context can only contain a single value (for triple patterns)
     * @return the index order selection, never {@code null}
     * @deprecated
     */
    @Deprecated
    public static IndexOrderSelection selectOrder(Iterable<IndexOrder> theOrders,
            QueryTerm theSubject,
            QueryTerm thePredicate,
            QueryTerm theObject,
            QueryTerm theContext,
            ScopedDataset theScopedDataset,
            SortType theSortType,
            PlanVarInfo theVarInfo,
            boolean theSingleContext) {

        // Selective only when the active graph is restricted and the pattern is not a
        // single-context triple pattern. In that case context-first orders are preferred on ties.
        boolean aSelectiveActiveGraph = isRestrictedActiveGraph(theScopedDataset.getQueryDataset(), theContext) && !theSingleContext;

        // Orders lacking a field for a used term are dropped first. Unused variables need no
        // field, which allows lower-arity orders.
        final List<IndexOrder> aOrders = getOrdersWhichContainMandatoryFields(theOrders,
                isUsed(theSubject, theVarInfo),
                isUsed(thePredicate, theVarInfo),
                isUsed(theObject, theVarInfo),
                isUsed(theContext, theVarInfo));

        IndexOrder aOrder = null;
        final Comparator<IndexOrder> aDefaultComparator = aSelectiveActiveGraph ? preferContextFirst() : preferContextLast();
        final QueryTerm aActiveContext = getActiveContext(theScopedDataset.getQueryDataset(), theContext);

        SortType aRestrictedSortType;
        if (!theSortType.isSorted()) {
            // Unsorted requests pass the raw context term, not the active context.
            aOrder = getMinSuitableOrder(aDefaultComparator, aOrders, theSubject, thePredicate, theObject, theContext, theSingleContext);
            aRestrictedSortType = null;
        }
        else {
            // Find the index order minimizing preference with the widest sort key set that is supported by order
            final ImmutableSet.Builder<Integer> aAltSortKeys = ImmutableSet.builder();
            // Every sort key is tried. aOrder ends as the comparator minimum over all keys, while
            // aAltSortKeys gathers every key that some order supports, not only the chosen order's
            // key.
            for (int aSortKey : theSortType.getSortKeys()) {
                IndexOrder.Field aSortField = getSortField(theSubject, thePredicate, theObject, aActiveContext, aSortKey);
                QueryTerm aSortVar = getVariableBySortKey(aSortKey, theSubject, thePredicate, theObject, aActiveContext);
                // optimization: no need to pick an order compatible with unused variables
                if (!considerSortingBy(aSortVar, theVarInfo)) {
                    continue;
                }
                final IndexOrder aAltOrder = getMinSuitableOrder(aDefaultComparator, aSortField, aOrders, theSubject, thePredicate, theObject, aActiveContext, theSingleContext);
                if (aAltOrder != null) {
                    // the index order with this sort key is supported, so add it to the result
                    aAltSortKeys.add(aSortKey);
                }
                // The first candidate is taken even when it is null. After that, only a non-null
                // order that compares strictly lower replaces it.
                if (aOrder == null || (aAltOrder != null && aDefaultComparator.compare(aAltOrder, aOrder) < 0)) {
                    aOrder = aAltOrder;
                }
            }
            // No sort key was supported, so this falls back to unsorted selection using the active
            // context.
            if (aOrder == null) {
                aOrder = getMinSuitableOrder(aDefaultComparator, aOrders, theSubject, thePredicate, theObject, aActiveContext, theSingleContext);
                aRestrictedSortType = null;
            }
            else {
                aRestrictedSortType = SortType.by(aAltSortKeys.build());
            }
        }
        // Fails with IllegalStateException when no order satisfies the precedence and field
        // constraints.
        if (aOrder == null) {
            throw new IllegalStateException(String.format("Failed to find a suitable index order for %s",
                    PlanNodes.scan(theSubject, thePredicate, theObject, aActiveContext)));
        }
        // The sort type is derived from the order's leading variable.
        if (aRestrictedSortType == null) {
            // Get the fixed sort key
            aRestrictedSortType = selectFixedSortKey(aOrder, theSubject, thePredicate, theObject, aActiveContext, theScopedDataset, theSingleContext);
        }

        return IndexOrderSelection.of(aOrder, aRestrictedSortType);
    }

    /**
     * Returns true if either no VarInfo was generated or the given {@link QueryTerm} is used.
     */
    static boolean considerSortingBy(QueryTerm theVar, PlanVarInfo theVarInfo) {
        // Constants and null are never sort keys. A null var info allows every variable.
        return theVar != null && theVar.isVariable() && (theVarInfo == null || isUsed(theVar, theVarInfo));
    }

    /**
     * Returns the first variable from given query terms which corresponds to the given sort key.
     */
    static QueryTerm getVariableBySortKey(int theSortKey, QueryTerm... theVars) {
        // The first match in argument order wins, and constants and nulls are skipped.
        for (int i = 0; i < theVars.length; i++) {
            QueryTerm aVar = theVars[i];
            if (aVar == null || !aVar.isVariable()) {
                continue;
            }
            if (aVar.getName() == theSortKey) {
                return theVars[i];
            }
        }
        return null;
    }

    /**
     * Return a list of all suitable index orders for the given list of quad terms.
     * <p>
     * Note: do not filter by sort order in order to relax constraints of MergeJoin.
     * </p>
     */
    static List<IndexOrder> getOrdersWhichContainMandatoryFields(Iterable<IndexOrder> theOrders,
            boolean theSubjectUsed,
            boolean thePredicateUsed,
            boolean theObjectUsed,
            boolean theContextUsed) {
        final Collection<IndexOrder.Field> aMandatoryFields = getMandatoryFields(theSubjectUsed,
                thePredicateUsed,
                theObjectUsed,
                theContextUsed);
        // Keeps orders whose field set holds all mandatory fields, in input order.
        final Stream<IndexOrder> aOrders = Streams.stream(theOrders)
                .filter(containsFields(aMandatoryFields));

        return aOrders.collect(Collectors.toList());
    }

    /**
     * Returns the index order field which would hold the given sort variable name when using the given index order.
     *
     * @param theSubject   the subject query term to check
     * @param thePredicate the predicate query term to check
     * @param theObject    the object query term to check
     * @param theContext   the context query term to check (can be null)
     * @param theName      the sort variable name
     * @return the index order field or null
     */
    private static IndexOrder.Field getSortField(final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject,
            final QueryTerm theContext,
            final int theName) {
        // Checked in S, O, P, C order, so a name used in several positions maps to subject first,
        // then object. Subject, predicate and object must not be null. Returns null when nothing
        // matches.
        if (theName == theSubject.getName()) {
            return IndexOrder.Field.S;
        }
        else if (theName == theObject.getName()) {
            return IndexOrder.Field.O;
        }
        else if (theName == thePredicate.getName()) {
            return IndexOrder.Field.P;
        }
        else if (theContext != null && theName == theContext.getName()) {
            return IndexOrder.Field.C;
        }
        return null;
    }

    static java.util.function.Predicate<IndexOrder> containsFields(final Collection<IndexOrder.Field> theUsedFields) {
        return theOrder -> theOrder.getFieldSet().containsAll(theUsedFields);
    }

    /**
     * Return a predicate which says whether a field is bound part of a pattern query.
     *
     * @param theSubject       the subject query term
     * @param thePredicate     the predicate query term
     * @param theObject        the object query term
     * @param theContext       nullable query term
     * @param theSingleContext if the active context can only contain a single value (for triple patterns)
     */
    static Predicate<IndexOrder.Field> isFieldBound(final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject,
            final QueryTerm theContext,
            final boolean theSingleContext) {

        // With theSingleContext set, C counts as bound even for a variable or null context.
        return (theField) -> {
            switch (theField) {
                case S:
                    return theSubject.isConstant();
                case P:
                    return thePredicate.isConstant();
                case O:
                    return theObject.isConstant();
                case C:
                    return (theContext != null && theContext.isConstant())
                            || theSingleContext;
                default:
                    return false;
            }
        };
    }

    /**
     * Return a predicate which check if field must be bound after given predicate.
     */
    static Predicate<IndexOrder.Field> mustFollowPredicate(final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject) {

        // S, P and O variables must follow the constants. C never constrains, and any other field
        // counts as following.
        return (theField) -> {
            switch (theField) {
                case S:
                    return !theSubject.isConstant();
                case P:
                    return !thePredicate.isConstant();
                case O:
                    return !theObject.isConstant();
                case C:
                    return false;
                default:
                    return true;
            }
        };
    }

    /**
     * Return a predicate which check if field must precede given predicate.
     */
    static Predicate<IndexOrder.Field> mustPrecedePredicate(final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject) {

        // Constants among S, P and O must precede the variables. C never needs to.
        return (theField) -> {
            switch (theField) {
                case S:
                    return theSubject.isConstant();
                case P:
                    return thePredicate.isConstant();
                case O:
                    return theObject.isConstant();
                case C:
                    return false;
                default:
                    return false;
            }
        };
    }

    static Predicate<IndexOrder> fieldPrecedencePredicate(final Predicate<IndexOrder.Field> theMustPrecedePredicate,
            final Predicate<IndexOrder.Field> theMustFollowPredicate) {

        // Rejects an order in which a constant comes after a variable, because a prefix scan can
        // only fix leading fields. Example: for ?s :p :o the order POS passes, while SPO fails
        // since the variable S comes before the constants P and O. C neither precedes nor follows,
        // so its position never affects the result.
        return (theOrder) -> {
            boolean aNoMorePrecedingVars = false;
            for (IndexOrder.Field aField : theOrder.getFields()) {
                if (theMustPrecedePredicate.apply(aField) && aNoMorePrecedingVars) {
                    return false;
                }
                if (theMustFollowPredicate.apply(aField)) {
                    aNoMorePrecedingVars = true;
                }
            }
            return true;
        };
    }

    /**
     * Returns true when every field before the sort field is bound, and false if the sort field is
     * absent. Example: with constant P, order PSO is sorted by S.
     */
    static Predicate<IndexOrder> sortedByField(final IndexOrder.Field theSortField,
            final Predicate<IndexOrder.Field> theBound) {
        return (theOrder) -> {
            for (IndexOrder.Field aField : theOrder.getFields()) {
                final boolean aBound = theBound.apply(aField);
                if (theSortField == aField) {
                    return true;
                }
                if (!aBound) {
                    return false;
                }
            }
            return false;
        };
    }

    static Function<IndexOrder.Field, QueryTerm> mapIndexOrderFieldToVariable(final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject,
            final QueryTerm theContext) {
        return (theField) -> {
            switch (theField) {
                case S:
                    return theSubject;
                case P:
                    return thePredicate;
                case O:
                    return theObject;
                case C:
                    return theContext;
                default:
                    return null;
            }
        };
    }

    /**
     * Collect the index order fields which must be present, in S, P, O, C order.
     */
    static Collection<IndexOrder.Field> getMandatoryFields(final boolean theSubject,
            final boolean thePredicate,
            final boolean theObject,
            final boolean theContext) {
        final List<IndexOrder.Field> aManFields = Lists.newArrayListWithExpectedSize(4);
        if (theSubject) {
            aManFields.add(IndexOrder.Field.S);
        }
        if (thePredicate) {
            aManFields.add(IndexOrder.Field.P);
        }
        if (theObject) {
            aManFields.add(IndexOrder.Field.O);
        }
        if (theContext) {
            aManFields.add(IndexOrder.Field.C);
        }
        return aManFields;
    }

    /**
     * Select the restricted sort type fixed by index order and query terms (and known evaluator properties)
     */
    public static SortType selectFixedSortKey(final IndexOrder theOrder,
            final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject,
            final QueryTerm theContext,
            final ScopedDataset theScopedDataset,
            boolean theSingleContext) {
        final Set<Resource> aActiveGraph = theScopedDataset.getActiveGraph();
        // A context-first order over several graphs, or over a wildcard graph, walks the data
        // graph by graph, so no overall order holds. UNSORTED is forced only when the context is
        // null or a wildcard constant. A context variable falls through to the loop below.
        if (theOrder.isContextFirst() && !theSingleContext && (aActiveGraph.size() > 1 || containsWildcard(aActiveGraph))) {
            if (theContext == null || (theContext.isConstant() && Contexts.isWildcard((Resource) theContext.getValue().value()))) {
                // With wild card active graph the order is unpredictable
                return SortType.UNSORTED;
            }
        }
        final Function<IndexOrder.Field, QueryTerm> aFieldToVar = mapIndexOrderFieldToVariable(theSubject, thePredicate, theObject, theContext);
        // The first variable field of the order gives the sort key, and leading constants are
        // skipped because they are fixed. Example: order PSO with constant P and variable S is
        // sorted by S. If all terms are constants the result is UNSORTED.
        for (IndexOrder.Field aField : theOrder.getFields()) {
            QueryTerm aVar = aFieldToVar.apply(aField);
            if (aVar != null && aVar.isVariable()) {
                return SortType.by(aVar.getName());
            }
        }
        return SortType.UNSORTED;
    }

    /**
     * Predicate that denotes the fact if sort order of a scan should be picked according to export index order, for example
     * in case when all query vars occur in query projection.
     *
     * @return true iff query term variables passed as parameters occur in the query projection
     */
    public static boolean useExportOrder(QueryTerm theSubject,
            QueryTerm thePredicate,
            QueryTerm theObject,
            QueryTerm theContext,
            PlanVarInfo theVarInfo) {
        final int theSubjName = theSubject.getName();
        final int thePredName = thePredicate.getName();
        final int theObjName = theObject.getName();
        // -1 stands for an absent context.
        final int theCxtName = theContext == null ? -1 : theContext.getName();

        // Without var info the export order is never used.
        if (theVarInfo == null) {
            return false;
        }

        final boolean aSubjInProjection = theVarInfo.isInProjection(theSubjName);
        final boolean aPredInProjection = theVarInfo.isInProjection(thePredName);
        final boolean aObjInProjection = theVarInfo.isInProjection(theObjName);

        // S, P and O must all be variables in the projection, and the context too when present.
        return aSubjInProjection && aPredInProjection && aObjInProjection
                && (theCxtName == -1 || theVarInfo.isInProjection(theCxtName))
                && !theSubject.isConstant() && !thePredicate.isConstant() && !theObject.isConstant();
    }

    /**
     * Return the possible sort types for a plan node created by scan method with given arguments.
     *
     * @return the possible sort type
     */
    public static IntObjectMap<List<IndexOrder>> getPossibleSortType(Iterable<IndexOrder> theOrders,
            final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject,
            final QueryTerm theContext,
            final ScopedDataset theScopedDataset,
            final boolean theSingleContext,
            final PlanVarInfo theVarInfo) {
        final QueryTerm aActiveContext = getActiveContext(theScopedDataset.getQueryDataset(), theContext);
        final Iterable<IndexOrder> aOrders = getOrdersWhichContainMandatoryFields(theOrders,
                isUsed(theSubject, theVarInfo), isUsed(thePredicate, theVarInfo),
                isUsed(theObject, theVarInfo), isUsed(theContext, theVarInfo));

        // Keys are sort variable names, and -1 holds orders that are valid but give no usable
        // sort. One order may appear under several keys.
        final IntObjectMap<List<IndexOrder>> aSortToOrders = new IntObjectScatterMap<>(2);
        for (IndexOrder aOrder : aOrders) {
            boolean aAdded = false;
            if (considerSortingBy(theSubject, theVarInfo) && supportsSortBy(aOrder, IndexOrder.Field.S, theSubject, thePredicate, theObject, aActiveContext, theSingleContext)) {
                addIndexOrder(aSortToOrders, theSubject.getName(), aOrder);
                aAdded = true;
            }
            if (considerSortingBy(thePredicate, theVarInfo) && supportsSortBy(aOrder, IndexOrder.Field.P, theSubject, thePredicate, theObject, aActiveContext, theSingleContext)) {
                addIndexOrder(aSortToOrders, thePredicate.getName(), aOrder);
                aAdded = true;
            }
            if (considerSortingBy(theObject, theVarInfo) && supportsSortBy(aOrder, IndexOrder.Field.O, theSubject, thePredicate, theObject, aActiveContext, theSingleContext)) {
                addIndexOrder(aSortToOrders, theObject.getName(), aOrder);
                aAdded = true;
            }
            if (considerSortingBy(theContext, theVarInfo) && supportsSortBy(aOrder, IndexOrder.Field.C, theSubject, thePredicate, theObject, aActiveContext, theSingleContext)) {
                addIndexOrder(aSortToOrders, theContext.getName(), aOrder);
                aAdded = true;
            }
            // An order goes under -1 only if it supported none of the considered sort keys and
            // passes the precedence check.
            if (!aAdded && isValidFor(aOrder, theSubject, thePredicate, theObject)) {
                addIndexOrder(aSortToOrders, -1, aOrder);
            }
        }
        return aSortToOrders;
    }

    /**
     * Add an index order to the map.
     * For the same sort keys and context precedence, retain only the IndexOrder with the lowest arity.
     */
    private static void addIndexOrder(final IntObjectMap<List<IndexOrder>> theSortToOrders,
            final int theSortKey,
            final IndexOrder theOrder) {
        // Within one context-first flag only the lowest arity is kept, and orders of equal arity
        // are all kept. Example: if the list holds a context-last order of arity 3, a new
        // context-last order of arity 4 is skipped, while one of arity 2 evicts it and is added.
        // Orders with the other flag never conflict.
        List<IndexOrder> aOrders = theSortToOrders.get(theSortKey);
        boolean aExists = aOrders != null;
        if (aOrders != null) {
            boolean aInsert = true;
            for (Iterator<IndexOrder> i = aOrders.iterator(); i.hasNext(); ) {
                final IndexOrder aExisting = i.next();
                if (aExisting.isContextFirst() != theOrder.isContextFirst()) {
                    // no conflict
                    continue;
                }
                else {
                    int aCmp = Ints.compare(aExisting.getArity(), theOrder.getArity());
                    if (aCmp < 0) {
                        // The existing has a lower arity
                        aInsert = false;
                        break;
                    }
                    else if (aCmp > 0) {
                        // The theOrder has a lower arity
                        i.remove();
                    }
                }
            }
            if (aInsert) {
                aOrders.add(theOrder);
            }
        }
        else {
            aOrders = Lists.newArrayListWithExpectedSize(2);
            aOrders.add(theOrder);
        }
        // Only a newly created list needs storing. An existing list was changed in place above.
        if (!aExists) {
            theSortToOrders.put(theSortKey, aOrders);
        }
    }

    /**
     * Applies a linear search over index order to find the most suitable (minimal w.r.t) which supports the given additional sort type.
     *
     * @param theOrders    the list of suitable orders to search
     * @param theSortField the sort field
     * @return the index order or null if none is suitable
     */
    static IndexOrder getMinSuitableOrder(final Comparator<IndexOrder> theOrderComparator,
            final IndexOrder.Field theSortField,
            final Iterable<IndexOrder> theOrders,
            final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject,
            final QueryTerm theContext,
            boolean theSingleContext) {
        // Keeps only orders that are valid for the pattern and can sort by the field. A null field
        // never matches, so the result is then null.
        final Iterable<IndexOrder> aSuitableOrders = Iterables.filter(theOrders,
                theOrder -> supportsSortBy(theOrder, theSortField, theSubject, thePredicate, theObject, theContext, theSingleContext));
        try {
            // Guava's min throws NoSuchElementException on an empty iterable, which is turned into
            // null here.
            return Ordering.from(theOrderComparator).min(aSuitableOrders);
        }
        catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Get the most suitable (minimal with respect to the specified comparator) index order in the specified list of orders.
     * The only exclude fields which can not be bound in a sequential pattern scan, such as constants w/ a variable to their right
     *
     * @param theComparator    the order comparator, assuming (first less preferable than second => comparator < 0)
     * @param theOrders        the list of suitable orders to search
     * @param theSubject       the subject query term
     * @param thePredicate     the predicate query term
     * @param theObject        the object query term
     * @param theContext       the context query term, nullable
     * @param theSingleContext if the active context can only contain a single value (for triple patterns)
     * @return the index order or null if none is suitable
     */
    static IndexOrder getMinSuitableOrder(final Comparator<IndexOrder> theComparator,
            final Iterable<IndexOrder> theOrders,
            final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject,
            final QueryTerm theContext,
            boolean theSingleContext) {
        // Only the constant-before-variable rule filters here. No sort field is required.
        final Predicate<IndexOrder.Field> aMustPrecedePredicate = mustPrecedePredicate(theSubject, thePredicate, theObject);
        final Predicate<IndexOrder.Field> aMustFollowPredicate = mustFollowPredicate(theSubject, thePredicate, theObject);
        // Aggregate predicates to pass a single filter
        final Iterable<IndexOrder> aSuitableOrders = Iterables.filter(theOrders,
                fieldPrecedencePredicate(aMustPrecedePredicate, aMustFollowPredicate));

        try {
            return Ordering.from(theComparator).min(aSuitableOrders);
        }
        catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Return a comparator which compare two index orders
     *
     * @return the IndexOrder comparator (first less preferable than second => comparator < 0)
     */
    static Comparator<IndexOrder> preferContextLast() {
        // compare the arity at first
        final Comparator<IndexOrder> aArityCmp = IndexOrders.getArityBasedComparator();
        // Arity decides first. On ties, false sorts before true, so context-last orders win.
        return (theFirst, theSecond) -> {
            int aArityResult = aArityCmp.compare(theFirst, theSecond);
            if (aArityResult != 0) {
                return aArityResult;
            }
            return Booleans.compare(theFirst.isContextFirst(), theSecond.isContextFirst());
        };
    }

    /**
     * Return a comparator which compare two index orders
     *
     * @return the IndexOrder comparator (first less preferable than second => comparator < 0)
     */
    static Comparator<IndexOrder> preferContextFirst() {
        // compare the arity at first
        final Comparator<IndexOrder> aArityCmp = IndexOrders.getArityBasedComparator();
        // Arity decides first. On ties the negated flags make context-first orders win.
        return (theFirst, theSecond) -> {
            int aArityResult = aArityCmp.compare(theFirst, theSecond);
            if (aArityResult != 0) {
                return aArityResult;
            }
            return Booleans.compare(!theFirst.isContextFirst(), !theSecond.isContextFirst());
        };
    }

    /**
     * Check if given order supports additional sort of the specified field.
     *
     * @param theOrder         the index order
     * @param theSortField     the sort field
     * @param theSubject       the subject query term
     * @param thePredicate     the predicate query term
     * @param theObject        the object query term
     * @param theContext       the context query term
     * @param theSingleContext if the active context can only contain a single value (for triple patterns)
     * @return true if additional sort is supported
     */
    public static boolean supportsSortBy(final IndexOrder theOrder, final IndexOrder.Field theSortField,
            final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject, final QueryTerm theContext, final boolean theSingleContext) {
        // Both the precedence rule and the sortability rule must hold.
        return isValidFor(theOrder, theSubject, thePredicate, theObject) && supportsSortByInternal(theOrder, theSortField, theSubject, thePredicate, theObject, theContext, theSingleContext);
    }

    /**
     * Check if an order can be used to scan a set of query terms (at least with one variable). Does not check the sort order.
     */
    public static boolean isValidFor(final IndexOrder theOrder,
            final QueryTerm theSubject,
            final QueryTerm thePredicate,
            final QueryTerm theObject) {
        final Predicate<IndexOrder.Field> aMustPrecedePredicate = mustPrecedePredicate(theSubject, thePredicate, theObject);
        final Predicate<IndexOrder.Field> aMustFollowPredicate = mustFollowPredicate(theSubject, thePredicate, theObject);
        Predicate<IndexOrder> aFieldPrecedencePredicate = fieldPrecedencePredicate(aMustPrecedePredicate, aMustFollowPredicate);
        return aFieldPrecedencePredicate.apply(theOrder);
    }

    private static boolean supportsSortByInternal(final IndexOrder theOrder, final IndexOrder.Field theSortField,
            final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject, final QueryTerm theContext, final boolean theSingleContext) {
        // The sort holds when every field before the sort field is bound. The first unbound field
        // before it ends the scan with false.
        for (IndexOrder.Field aField : theOrder.getFields()) {
            if (theSortField == aField) {
                return true;
            }
            else if (!isFieldBound(theSubject, thePredicate, theObject, theContext, theSingleContext).apply(aField)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Check if fixed named graph is consistent with the context query term.
     */
    public static boolean isContextConsistentWithNamedGraphs(QueryTerm theContext, long[] theNamedGraphs) {
        // Not important when the context is not fixed
        return theContext == null || !theContext.isConstant() || (theNamedGraphs.length == 1) &&
                (theNamedGraphs[0] == theContext.getIndex() || ID.isWildcard(theNamedGraphs[0]));
    }

    public static Function<QueryTerm, String> varToName(final PlanVarInfo theInfo) {
        // Constants are rendered lexically and variables by their name in theInfo, which must be
        // non-null for variables.
        return theVariable -> theVariable.isConstant() ? Value.lex(theVariable.getValue().value()) : theInfo.getName(theVariable.getName());
    }

    /**
     * If every variable in the condition is already in theVariables, the builder stays empty and
     * the input set is returned unchanged. At the first unknown variable the whole input set plus
     * that name is added, and every later variable is added as well. Example: input {1,2} and
     * condition variables 1, 3, 4 give {1,2,3,4}.
     */
    static ImmutableSet<Integer> getAllVariables(ImmutableSet<Integer> theVariables, Expression theCondition) {
        final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        theCondition.accept(new BaseExpressionVisitor() {

            private boolean mUnboundVarsDetected = false;

            @Override
            public void visit(Variable theProvider) {
                if (!mUnboundVarsDetected) {
                    // The assignment inside the condition is deliberate: it sets the flag and
                    // tests it in one step.
                    if (mUnboundVarsDetected = !theVariables.contains(theProvider.getName())) {
                        aBuilder.addAll(theVariables);
                        aBuilder.add(theProvider.getName());
                    }
                }
                else {
                    aBuilder.add(theProvider.getName());
                }
            }
        });

        ImmutableSet<Integer> aAllVars = aBuilder.build();
        return aAllVars.isEmpty() ? theVariables : aAllVars;
    }

    /**
     * Get a fresh variable name. Note that the fresh var name is guaranteed to be unique only within specified node.
     *
     * @param theNode         the node within which the variable should be fresh.
     * @param theLastFreshVar optional argument which specifies that the fresh variable should be greater than the given one
     * @return a fresh variable
     */
    public static Variable generateFreshVariable(final PlanNode theNode, final Variable theLastFreshVar) {
        // Continues from the caller's last variable without looking at the node, so it stays fresh
        // only if that variable was the last one issued.
        if (theLastFreshVar != null) {
            // Caller has already generated a fresh variable
            return Expressions.variable(theLastFreshVar.getName() + 1);
        }
        else if (theNode.getAllVars().isEmpty()) {
            // An empty node starts at 0.
            return Expressions.variable(0);
        }
        else {
            // Example: variables {0,3,7} give 8.
            return Expressions.variable(Ordering.natural().<Integer>max(theNode.getAllVars()) + 1);
        }
    }

    /**
     * Counts minus, materialized hash join, order (except Slice), sort, distinct, group and modify
     * nodes. Each override calls super so children are still visited.
     */
    public static int estimateNumberOfSequences(Plan thePlan) {
        final MutableInt aResult = new MutableInt(0);
        thePlan.getNode().accept(new BasePlanNodeVisitor() {

            private void inc() {
                aResult.increment();
            }

            @Override
            public void visit(MinusPlanNode theNode) {
                inc();
                super.visit(theNode);
            }

            @Override
            public void visit(MaterializedHashJoinPlanNode theNode) {
                inc();
                super.visit(theNode);
            }

            @Override
            public void visit(OrderPlanNode theNode) {
                // Slice is an OrderPlanNode but is not counted.
                if (!(theNode instanceof Slice)) {
                    inc();
                }
                super.visit(theNode);
            }

            @Override
            public void visit(SortPlanNode theNode) {
                inc();
                super.visit(theNode);
            }

            @Override
            public void visit(DistinctPlanNode theNode) {
                inc();
                super.visit(theNode);
            }

            @Override
            public void visit(GroupPlanNode theNode) {
                inc();
                super.visit(theNode);
            }

            @Override
            public void visit(ModifyPlanNode theNode) {
                inc();
                super.visit(theNode);
            }
        });
        return aResult.intValue();
    }

    public static boolean requiresDictionaryAccess(Expression theExpression, final PlanVarInfo theVarInfo) {
        // Starts true. It turns false when every variable sits directly under Bound or under a fast
        // Compare or In, and any other variable sets it back to true.
        final MutableBoolean aResult = new MutableBoolean(true);
        theExpression.accept(new ParentAwareExpressionVisitor() {
            private boolean mSlowSeen = false;

            @Override
            public void visit(Variable theVariable) {
                final Expression aParent = getParent();
                if (aParent instanceof Bound
                        || aParent instanceof Compare && PlanUtil.isFast((Compare) aParent, theVarInfo)
                        || aParent instanceof In && PlanUtil.isFast((In) aParent, theVarInfo)) {
                    aResult.setValue(mSlowSeen);
                }
                else {
                    mSlowSeen = true;
                    aResult.setValue(true);
                }
            }
        });
        return aResult.isTrue();
    }

    private static boolean isFast(In theIn, PlanVarInfo theVarInfo) {
        final Expression aLeft = theIn.getExpr();
        // The left expression must be a resource. A variable counts when equality is identity for
        // it.
        final java.util.function.Predicate<Variable> aIsResource = v -> theVarInfo.isVarWithEqualityAsIdentity(v.getName());
        return Expressions.isResource(aLeft, aIsResource);
    }

    private static boolean isFast(Compare theCompare, PlanVarInfo theVarInfo) {
        final Expression aLeft = theCompare.getFirstArg();
        final Expression aRight = theCompare.getSecondArg();

        final java.util.function.Predicate<Variable> aIsResource = v -> theVarInfo.isVarWithEqualityAsIdentity(v.getName());
        // Only EQ and NE qualify, and one resource side suffices.
        return (theCompare.getOp() == Compare.Op.EQ || theCompare.getOp() == Compare.Op.NE) &&
                (Expressions.isResource(aLeft, aIsResource) || Expressions.isResource(aRight, aIsResource));
    }

    public static boolean containsZeroArgFunction(Expression theExpression) {
        final MutableBoolean aResult = new MutableBoolean(false);
        theExpression.accept(new BaseExpressionVisitor() {
            @Override
            protected void defaultVisit(Expression theExpr) {
                // Any expression without arguments other than Now counts.
                if (theExpr.getArgs().isEmpty() && !(theExpr instanceof Now)) {
                    aResult.setValue(true);
                }
            }

            // Variables and constants have no arguments, so they are overridden here to keep them
            // from counting.
            @Override
            public void visit(Variable theProvider) {
                // nothing
            }

            @Override
            public void visit(Constant theExpr) {
                // nothing
            }
        });
        return aResult.booleanValue();
    }
}
