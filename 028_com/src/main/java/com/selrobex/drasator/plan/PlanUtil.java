/*
 * Chooses which index order a single triple or quad scan should use and which sort type it can
 * deliver, and also supplies small predicates, comparators and adapters over QueryTerm and plan
 * nodes. The main path is selectOrder: it keeps only the orders that contain every used position,
 * then ranks them with comparators built on the arity comparator. It filters them with predicates
 * that demand constant positions come before unbound ones and that a sort field be reached through
 * bound fields only. initScanSortTypes calls getPossibleSortType and then selectOrder for each
 * ScanNode, feeding the proposed sort keys into the order choice. The class holds no mutable
 * state: each predicate and comparator is built from the terms passed in, and the two shared
 * predicates are stateless.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ConstantExpression;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
import com.selrobex.drasator.plan.optimizer.InitScanOptimizer;
import com.selrobex.drasator.plan.optimizer.SetOperatorSortType;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Booleans;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.openrdf.model.Namespace;

/**
 * Static-only holder; every member is static and the class cannot be instantiated.
 */
public final class PlanUtil {

    /**
     * A null var info makes isUsed and considerSortingBy treat every present variable as used, so
     * passing this turns off projection-based pruning; useExportOrder instead returns false for
     * it.
     */
    public static final PlanVarInfo NO_INFO = null;
    public static final int NO_JOINS = -1;

    /**
     * Throwing here, rather than only hiding the constructor, also stops instantiation through
     * reflection.
     */
    private PlanUtil() {
        throw new AssertionError();
    }

    public static String toString(PlanNode thePlan) {
        return new PlanRenderer().render(thePlan);
    }

    public static String toString(Plan thePlan) {
        return toString(thePlan.getNode());
    }

    public static String toExplainString(Plan thePlan, Iterable<Namespace> theNamespaces, MappingDictionary theDict) {
        return new ExplainRenderer().render(thePlan, theNamespaces, theDict);
    }

    /**
     * Decides whether a position must appear in the chosen index order. An absent term (null
     * context) is never used. With no var info, every present term counts. Otherwise constants
     * always count, and a variable counts when it is projected or listed among the used vars.
     * Example: an object variable that is neither projected nor used returns false, so orders
     * lacking O stay candidates.
     */
    static boolean isUsed(QueryTerm theVar, PlanVarInfo theInfo) {
        if (theVar == null) {
            return false;
        }

        if (theInfo == null) {
            return true;
        }
        return theVar.isConstant()
               || theInfo.isInProjection(theVar.getName())
               || theInfo.getUsedVars().contains(theVar.getName());
    }

    /**
     * Select the index order which is most suitable for scanning the index with bound SPOC values plus sorting support
     * @param theOrders the possible orders
     * @param theSubject the bound or unbound subject
     * @param thePredicate the bound or unbound predicate
     * @param theObject the bound or unbound object
     * @param theContext the bound or unbound context
     * @param theSortType the sort links to satisfy
     * @param theVarInfo the var info
     * @param theSingleContext whether or not a single default graph is set and thus no AM with graphs is needed
     * @return the best index order
     */
    public static IndexOrder selectOrder(final Iterable<IndexOrder> theOrders,
                                         final QueryTerm theSubject,
                                         final QueryTerm thePredicate,
                                         final QueryTerm theObject,
                                         final QueryTerm theContext,
                                         final SortType theSortType,
                                         final PlanVarInfo theVarInfo,
                                         boolean theSingleContext){
         // Uses ID.ALL_GRAPHS as the active graph and returns only the chosen order, dropping the
         // restricted sort type that the full overload computes.
         IndexOrderSelection aResult = selectOrder(theOrders,
                                                   theSubject,
                                                   thePredicate,
                                                   theObject,
                                                   theContext,
                                                   ID.ALL_GRAPHS,
                                                   theSortType,
                                                   theVarInfo,
                                                   theSingleContext);
        return aResult.getIndexOrder();
    }

    /**
     * Select the index order which is most suitable for scanning the index with bound SPOC values plus sorting support
     * @param theOrders the possible orders
     * @param theSubject the bound or unbound subject
     * @param thePredicate the bound or unbound predicate
     * @param theObject the bound or unbound object
     * @param theContext the bound or unbound context
     * @param theActiveGraph the active graphs
     * @param theSortType the sort links to satisfy
     * @param theVarInfo the var info
     * @param theSingleContext whether or not a single default graph is set and thus no AM with graphs is needed
     * @return the best index order
     */
    public static IndexOrderSelection selectOrder(final Iterable<IndexOrder> theOrders,
                                                  final QueryTerm theSubject,
                                                  final QueryTerm thePredicate,
                                                  final QueryTerm theObject,
                                                  final QueryTerm theContext,
                                                  final long[] theActiveGraph,
                                                  final SortType theSortType,
                                                  final PlanVarInfo theVarInfo,
                                                  boolean theSingleContext) {

        // Keeps the orders whose field set covers every used position. The list keeps the caller's
        // order, and that order settles ties, because Ordering.min returns the first of several
        // equal minima.
        final List<IndexOrder> aOrders = getOrdersWhichContainMandatoryFields(theOrders,
                                                                              isUsed(theSubject, theVarInfo),
                                                                              isUsed(thePredicate, theVarInfo),
                                                                              isUsed(theObject, theVarInfo),
                                                                              isUsed(theContext, theVarInfo));
        // Stays null until some order qualifies; still null after both branches means failure
        // below.
        IndexOrder aOrder = null;

        // Context-first orders are preferred only when specific graphs are requested and the scan
        // is not already pinned to a single default context. A null, empty or wildcard graph array
        // falls back to preferring context-last orders.
        boolean aExplicitActiveGraph = theActiveGraph != null
                                       && theActiveGraph.length > 0
                                       && !ID.isWildcard(theActiveGraph)
                                       && !theSingleContext;
        final Comparator<IndexOrder> aDefaultComparator = aExplicitActiveGraph ? preferContextFirst() : preferContextLast();

        // SPO is used as the export order only when all four positions are projected, S, P and O
        // are all variables, and SPO survived the mandatory-field filter.
        boolean aExportOrder = useExportOrder(theSubject, thePredicate, theObject, theContext, theVarInfo)
                               && Iterables.contains(aOrders, IndexOrder.SPO);

        // Starts as the requested sort type and is replaced only when at least one sort key found
        // an order that supports it.
        SortType aRestrictedSortType = theSortType;
        if (!theSortType.isSorted()) {
            // don't need to sort so just find one
            if (aExportOrder) {
                // The export order wins before any ranking is done.
                return IndexOrderSelection.of(IndexOrder.SPO, theSortType);
            }
            // With no sort constraint, the cheapest order that keeps constant positions ahead of
            // unbound S, P and O wins.
            aOrder = getMinSuitableOrder(aDefaultComparator,
                                         aOrders,
                                         theSubject,
                                         thePredicate,
                                         theObject,
                                         theContext,
                                         theSingleContext);
        }
        else {
            // Both comparators are built once, outside the loop, and reused for every sort key.
            final Comparator<IndexOrder> aPreferContextLast = preferContextLast();
            final Comparator<IndexOrder> aPreferContextFirst = preferContextFirst();
            ImmutableSet.Builder<Integer> aAltSortKeys = ImmutableSet.builder();
            // Each key is tried on its own, and the loop keeps the best single order over all
            // keys, not one order that serves every key.
            for (int aSortKey : theSortType.getSortKeys()) {
                // getSortField runs before the variable check and dereferences subject, predicate
                // and object, so those three must be non-null here.
                final IndexOrder.Field aSortField = getSortField(theSubject, thePredicate, theObject, theContext, aSortKey);
                final QueryTerm aSortVar = getVariableBySortKey(aSortKey, theSubject, thePredicate, theObject, theContext);
                // Keys that name no used variable of this pattern (constants, absent terms, or
                // variables excluded by the var info) are skipped and never enter the restricted
                // sort type.
                if (!considerSortingBy(aSortVar, theVarInfo)) {
                    continue;
                }


                // When the export order applies and SPO can deliver this key, SPO is returned at
                // once with the full requested sort type rather than a restricted one.
                if (aExportOrder && supportsSortBy(IndexOrder.SPO,
                                                   aSortField,
                                                   theSubject,
                                                   thePredicate,
                                                   theObject,
                                                   theContext,
                                                   theSingleContext)){
                    return IndexOrderSelection.of(IndexOrder.SPO, theSortType);
                }

                // For a context key, arity ties break toward context-first orders; for any other
                // key they break toward context-last orders.
                final IndexOrder aAltOrder = getMinSuitableOrder(aSortField == IndexOrder.Field.C
                                                                         ? aPreferContextFirst
                                                                         : aPreferContextLast,
                                                                 aSortField,
                                                                 aOrders,
                                                                 theSubject,
                                                                 thePredicate,
                                                                 theObject,
                                                                 theContext,
                                                                 theSingleContext);

                // The key is recorded as natively sortable even if an order found for a different
                // key is the one finally kept.
                if (aAltOrder != null) {
                    aAltSortKeys.add(aSortKey);
                }

                // check current best order vs current alternative
                if (aOrder == null
                    || (aAltOrder == null
                        ? false
                        // use the default comparator as it accounts for how graphs variables take precedence over constants with any order sort
                        // as PSOC will let you sort by C before S
                        : aDefaultComparator.compare(aAltOrder, aOrder) < 0)) {
                    aOrder = aAltOrder;
                }
            }

            // In this fallback the requested sort type is returned unchanged.
            if (aOrder == null) {
                // the requested sort by the sort links isn't natively supported by any of the index orders so we must sort after scanning
                // so perform the min order selection without the sort preference
                aOrder = getMinSuitableOrder(aDefaultComparator,
                                             aOrders,
                                             theSubject,
                                             thePredicate,
                                             theObject,
                                             theContext,
                                             theSingleContext);
            }
            else {
                // Example: requested keys {1, 2} where only key 1 had a supporting order give
                // SortType.by({1}).
                aRestrictedSortType = SortType.by(aAltSortKeys.build());
            }
        }

        // Reached when no candidate keeps every constant ahead of every unbound position, for
        // example when the mandatory-field filter left no orders at all.
        if (aOrder == null) {
            String aErr = String.format("Failed to find a suitable index order for %s",
                                        PlanNodes.scan(theSubject, thePredicate, theObject, theContext));
            throw new IllegalStateException(aErr);
        }

        return IndexOrderSelection.of(aOrder, aRestrictedSortType);
    }

    /**
     * Only variables can be sort candidates; constants and absent terms never are. With null var
     * info every variable qualifies, matching how isUsed treats null.
     */
    public static boolean considerSortingBy(QueryTerm theVar, PlanVarInfo theVarInfo) {
        return theVar != null
               && theVar.isVariable()
               && (theVarInfo == null
                   // if no varinfo then they want no optimization and assume the var is used
                   || isUsed(theVar, theVarInfo));
    }

    /**
     * Returns the first variable among the given terms whose integer name equals the key, skipping
     * nulls and constants. Callers pass S, P, O, C, so when one variable fills several positions,
     * the earliest of these wins.
     */
    static QueryTerm getVariableBySortKey(int theSortKey,
                                          QueryTerm... theVars) {
        for (int i = 0; i < theVars.length; i++) {
            QueryTerm aVar = theVars[i];
            if (aVar != null
                && aVar.isVariable()
                && aVar.getName() == theSortKey) {
                return theVars[i];
            }
        }
        return null;
    }

    /**
     * Guava's filter is lazy, so the check runs as the result is iterated, and later changes to
     * theOrders show through.
     */
    static Iterable<IndexOrder> contextLastOnly(Iterable<IndexOrder> theOrders) {
        return Iterables.filter(theOrders, new Predicate<IndexOrder>() {
            @Override
            public boolean apply(IndexOrder theOrder) {
                return ! theOrder.isContextFirst();
            }
        });
    }

    /**
     * Copies the lazy filter into a LinkedList, so the predicate runs once and callers can iterate
     * the result many times.
     */
    static List<IndexOrder> getOrdersWhichContainMandatoryFields(Iterable<IndexOrder> theOrders,
                                                                 boolean theSubjectUsed,
                                                                 boolean thePredicateUsed,
                                                                 boolean theObjectUsed,
                                                                 boolean theContextUsed) {
        Collection<IndexOrder.Field> aMandatoryFields = getMandatoryFields(theSubjectUsed, thePredicateUsed, theObjectUsed, theContextUsed);
        return Lists.newLinkedList(Iterables.filter(theOrders, containsFields(aMandatoryFields)));
    }

    /**
     * Checks positions in S, O, P, C order, so if one name fills several positions, the first
     * match in that order decides the field. Subject, predicate and object must be non-null; the
     * context may be null. An unmatched name gives null.
     */
    private static IndexOrder.Field getSortField(QueryTerm theSubject,
                                                         QueryTerm thePredicate,
                                                         QueryTerm theObject,
                                                         QueryTerm theContext,
                                                         int theName) {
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
        else {
            return null;
        }
    }

    /**
     * An empty field collection accepts every order, since containsAll of nothing is true.
     */
    static Predicate<IndexOrder> containsFields(final Collection<IndexOrder.Field> theUsedFields) {
        return new Predicate<IndexOrder>() {
            @Override
            public boolean apply(IndexOrder theOrder) {
                return theOrder.getFieldSet().containsAll(theUsedFields);
            }
        };
    }

    /**
     * A position is bound for sorting when it is constant. The context also counts as bound when
     * the scan is pinned to a single context, so sortedByField can step over it as if it were
     * fixed.
     */
    static Predicate<IndexOrder.Field> isFieldBound(final QueryTerm theSubject,
                                                    final QueryTerm thePredicate,
                                                    final QueryTerm theObject,
                                                    final QueryTerm theContext,
                                                    final boolean theSingleContext) {
        return new Predicate<IndexOrder.Field>() {
            @Override
            public boolean apply(IndexOrder.Field theField) {
                switch (theField) {
                    case S: return theSubject.isConstant();
                    case P: return  thePredicate.isConstant();
                    case O: return  theObject.isConstant();
                    case C: return (theContext != null && theContext.isConstant()) || theSingleContext;
                    default: return false;
                }
            }
        };
    }

    /**
     * Marks the unbound S, P or O positions; once one appears in an order, no must-precede field
     * may follow it. Context never triggers this, so a variable context may sit anywhere, and any
     * other field value returns true.
     */
    static Predicate<IndexOrder.Field> mustFollowPredicate(final QueryTerm theSubject,
                                                                   final QueryTerm thePredicate,
                                                                   final QueryTerm theObject,
                                                                   final QueryTerm theContext) {
        return new Predicate<IndexOrder.Field>() {
            @Override
            public boolean apply(IndexOrder.Field theField) {
                switch (theField) {
                    case S: return !theSubject.isConstant();
                    case P: return !thePredicate.isConstant();
                    case O: return !theObject.isConstant();
                    case C: return  false;
                    default: return true;
                }
            }
        };
    }

    /**
     * Marks the positions that must form the order's leading prefix: constant S, P or O, and a
     * constant context unless the scan is single-context, in which case the context is free to sit
     * anywhere.
     */
    static Predicate<IndexOrder.Field> mustPrecedePredicate(final QueryTerm theSubject,
                                                                   final QueryTerm thePredicate,
                                                                   final QueryTerm theObject,
                                                                   final QueryTerm theContext,
                                                                   final boolean theSingleContext) {
        return new Predicate<IndexOrder.Field>() {
            @Override
            public boolean apply(IndexOrder.Field theField) {
                switch (theField) {
                    case S: return theSubject.isConstant();
                    case P: return thePredicate.isConstant();
                    case O: return theObject.isConstant();
                    case C: return (theContext != null && theContext.isConstant()) && !theSingleContext;
                    default: return false;
                }
            }
        };
    }

    /**
     * Walks the order's fields and fails as soon as a must-precede field follows a must-follow
     * field. Example: S constant, P and O variables, context null. An order laid out S, P, O, C
     * passes. One laid out P, O, S, C fails, because P sets the flag before constant S is reached.
     */
    static Predicate<IndexOrder> fieldPrecedencePredicate(final Predicate<IndexOrder.Field> theMustPrecedePredicate,
                                                                  final Predicate<IndexOrder.Field> theMustFollowPredicate) {
        return new Predicate<IndexOrder>() {
            @Override
            public boolean apply(IndexOrder theOrder) {
                // Set by the first unbound S, P or O seen, and never reset for the rest of the
                // walk.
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
            }
        };
    }

    /**
     * Accepts an order when the sort field is reached after bound fields only, since the scan with
     * those fixed yields rows ordered by that field. Example, sorting by S with P constant: P, S,
     * O, C passes, because P is bound and then S matches. O, S, P, C fails when O is a variable.
     * An order never reaching the field returns false.
     */
    static Predicate<IndexOrder> sortedByField(final IndexOrder.Field theSortField,
                                                       final Predicate<IndexOrder.Field> theBound) {
        return new Predicate<IndexOrder>() {
            @Override
            public boolean apply(IndexOrder theOrder) {
                // Binding is computed before the match test, but the sort field itself may be
                // unbound; only fields before it must be bound.
                for (final IndexOrder.Field aField : theOrder.getFields()) {
                    final boolean aBound = theBound.apply(aField);
                    if (theSortField == aField) {
                        return true;
                    }
                    else if (!aBound) {
                        // the field is unbound
                        return false;
                    }
                }
                return false;
            }
        };
    }

    /**
     * C maps to the context, which may be null; enum values other than S, P, O and C fall through
     * to null.
     */
    static Function<IndexOrder.Field, QueryTerm> mapIndexOrderFieldToVariable(final QueryTerm theSubject,
                                                                                      final QueryTerm thePredicate,
                                                                                      final QueryTerm theObject,
                                                                                      final QueryTerm theContext) {
        return new Function<IndexOrder.Field, QueryTerm>() {
            @Override
            public QueryTerm apply(IndexOrder.Field theField) {
                switch (theField) {
                    case S: return theSubject;
                    case P: return thePredicate;
                    case O: return theObject;
                    case C: return theContext;
                }
                return null;
            }
        };
    }

    /**
     * Fields are added in S, P, O, C order. All-false input gives an empty list, which lets every
     * order pass containsFields.
     */
    static Collection<IndexOrder.Field> getMandatoryFields(boolean theSubject,
                                                           boolean thePredicate,
                                                           boolean theObject,
                                                           boolean theContext) {
        List<IndexOrder.Field> aManFields = Lists.newArrayListWithExpectedSize(4);
        if (theSubject) {
            aManFields.add(IndexOrder.Field.S);
        }
        if (thePredicate) {
            aManFields.add(IndexOrder.Field.P);
        }
        if (theObject) {
            aManFields.add(IndexOrder.Field.O);
        }
        if (theContext){
            aManFields.add(IndexOrder.Field.C);
        }
        return aManFields;
    }

    /**
     * <p>
     * In some cases, scrapping a fixed object position of duplicates can significantly
     * improve performance because the optimized plan has many fewer joins in it. A fixed
     * position can be scraped if there is a sort order which ensures that no two triples
     * which are distinct in scrapped columns but not in all position columns will occur
     * adjacent to each other.
     * </p>
     * <p>
     * For such a query, this method will report a sort order which could be used to
     * scrap duplicate triples outside of scanning.
     * </p>
     * <p>
     * A sort type will be returned by this method if it's valid for scrapping to occur. Otherwise
     * an unsorted sort type will be returned.
     * </p>
     *
     * @param theOrder    index order used to scan
     * @param theSubject subject position
     * @param thePredicate predicate position
     * @param theObject object position
     * @param theContext context position
     * @return          sort type to be used for scrapping duplicates
     */
    public static SortType selectFixedSortKey(IndexOrder theOrder,
                                              QueryTerm theSubject,
                                              QueryTerm thePredicate,
                                              QueryTerm theObject,
                                              QueryTerm theContext) {
        // Returns a sort on the first field, in the index order's own sequence, whose term is a
        // variable; every field before it is constant or an absent context. Example: order P, O,
        // S, C with P constant and O a variable sorts by O's name. If every term is constant or
        // absent, the result is UNSORTED.
        Function<IndexOrder.Field, QueryTerm> aFieldToVar = mapIndexOrderFieldToVariable(theSubject, thePredicate, theObject, theContext);
        for (IndexOrder.Field aField : theOrder.getFields()) {
            QueryTerm aVar = aFieldToVar.apply(aField);
            if (aVar != null && aVar.isVariable()) {
                return SortType.by(aVar.getName());
            }
        }
        return SortType.UNSORTED;
    }

    public static boolean useExportOrder(QueryTerm theSubject,
                                  QueryTerm thePredicate,
                                  QueryTerm theObject,
                                  QueryTerm theContext,
                                  PlanVarInfo theVarInfo) {
        // Names are read before the var-info check, so subject, predicate and object must be
        // non-null even when theVarInfo is null; an absent context gets -1 as its name.
        int theSubjName = theSubject.getName();
        int thePredName = thePredicate.getName();
        int theObjName = theObject.getName();
        int theCxtName = theContext == null ? -1 : theContext.getName();

        // With no var info the export order is never used, unlike isUsed, which treats null info
        // as everything used.
        if (theVarInfo == null) {
            return false;
        }

        boolean aSubjInProjection = theVarInfo.isInProjection(theSubjName);
        boolean aPredInProjection = theVarInfo.isInProjection(thePredName);
        boolean aObjInProjection = theVarInfo.isInProjection(theObjName);
        boolean aCxtInProjection = theVarInfo.isInProjection(theCxtName);

        // Only the context's projection is checked; whether it is constant does not matter here.
        return aSubjInProjection
               && aPredInProjection
               && aObjInProjection
               && aCxtInProjection
               && !theSubject.isConstant()
               && !thePredicate.isConstant()
               && !theObject.isConstant();
    }

    /**
     * Analyzes the input pattern to determine which index orders could support a sort ordering on the S, P, O and C values.
     *
     * @param theOrders
     *            the possible index orderings
     * @param theSubject
     *            the s value
     * @param thePredicate
     *            the p value
     * @param theObject
     *            the o value
     * @param theContext
     *            the c value
     * @param theSingleContext
     *            whether the input graph has a single context
     * @return the variables that could be supported by the auto-magic sort order
     */
    public static SortType getPossibleSortType(Iterable<IndexOrder> theOrders,
                                               QueryTerm theSubject,
                                               QueryTerm thePredicate,
                                               QueryTerm theObject,
                                               QueryTerm theContext,
                                               boolean theSingleContext,
                                               PlanVarInfo theVarInfo) {
        // Only constant positions are mandatory here, whereas selectOrder also requires projected
        // or used variables. So this candidate set can be larger than the one selectOrder later
        // ranks.
        final Iterable<IndexOrder> aOrders = getOrdersWhichContainMandatoryFields(theOrders,
                                                                                  theSubject.isConstant(),
                                                                                  thePredicate.isConstant(),
                                                                                  theObject.isConstant(),
                                                                                  theContext != null && theContext.isConstant());

        final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();

        // The plain arity comparator is enough because only the existence of a suitable order
        // matters; the four results below are checked for null and nothing else.
        final Comparator<IndexOrder>  aCmp = IndexOrders.getArityBasedComparator();

        // Each position is tried as the sort field only if considerSortingBy accepts its term;
        // otherwise its slot stays null.
        final IndexOrder aSubjOrder = considerSortingBy(theSubject, theVarInfo)
                                      ? getMinSuitableOrder(aCmp,
                                                            IndexOrder.Field.S,
                                                            aOrders,
                                                            theSubject,
                                                            thePredicate,
                                                            theObject,
                                                            theContext,
                                                            theSingleContext)
                                      : null;
        final IndexOrder aPredicateOrder = considerSortingBy(thePredicate, theVarInfo)
                                           ? getMinSuitableOrder(aCmp,
                                                                 IndexOrder.Field.P,
                                                                 aOrders,
                                                                 theSubject,
                                                                 thePredicate,
                                                                 theObject,
                                                                 theContext,
                                                                 theSingleContext)
                                           : null;

        final IndexOrder aObjOrder = considerSortingBy(theObject, theVarInfo)
                                     ? getMinSuitableOrder(aCmp,
                                                           IndexOrder.Field.O,
                                                           aOrders,
                                                           theSubject,
                                                           thePredicate,
                                                           theObject,
                                                           theContext,
                                                           theSingleContext)
                                     : null;
        final IndexOrder aCxtOrder = considerSortingBy(theContext, theVarInfo)
                                     ? getMinSuitableOrder(aCmp,
                                                           IndexOrder.Field.C,
                                                           aOrders,
                                                           theSubject,
                                                           thePredicate,
                                                           theObject,
                                                           theContext,
                                                           theSingleContext)
                                     : null;

        // Each position that some order can natively sort by adds its variable's name. If one
        // variable fills two positions, the ImmutableSet keeps it once.
        if (aSubjOrder != null) {
            aBuilder.add(theSubject.getName());
        }
        if (aPredicateOrder != null) {
            aBuilder.add(thePredicate.getName());
        }
        if (aObjOrder != null) {
            aBuilder.add(theObject.getName());
        }
        if (aCxtOrder != null) {
            aBuilder.add(theContext.getName());
        }

        // The set may be empty when no position qualifies.
        return SortType.by(aBuilder.build());
    }

    /**
     * Determine which of these index orders has the fewest additional fields after field (field after maybe) which would be considered in
     * the search
     *
     * @param theOrderComparator   abstract ranking cost of the index orders
     * @param theSortField       sort field
     * @param theOrders                index orders under consideration
     * @param theSubject          bound subject
     * @param thePredicate        bound predicate
     * @param theObject           bound object
     * @param theContext          bound context
     * @param theSingleContext whether or not there is a single context
     * @return the minimum index order will null if no suitable orders are found
     */
    static IndexOrder getMinSuitableOrder(final Comparator<IndexOrder> theOrderComparator,
                                          final IndexOrder.Field theSortField,
                                          final Iterable<IndexOrder> theOrders,
                                          final QueryTerm theSubject,
                                          final QueryTerm thePredicate,
                                          final QueryTerm theObject,
                                          final QueryTerm theContext,
                                          final boolean theSingleContext) {

        // Lazy filter: supportsSortBy rebuilds its three predicates for every order it tests.
        Iterable<IndexOrder> aSuitableOrders = Iterables.filter(theOrders,
                                                                new Predicate<IndexOrder>() {
                                                                    @Override
                                                                    public boolean apply(IndexOrder theOrder) {
                                                                        return supportsSortBy(theOrder,
                                                                                              theSortField,
                                                                                              theSubject,
                                                                                              thePredicate,
                                                                                              theObject,
                                                                                              theContext,
                                                                                              theSingleContext);
                                                                    }
                                                                }
        );

        try {
            // Ordering.min returns the first least element on ties and throws
            // NoSuchElementException on an empty iterable; that exception becomes null here.
            return Ordering.from(theOrderComparator).min(aSuitableOrders);

        } catch (NoSuchElementException e) {
            //empty seq
            return null;
        }
    }

    /**
     * Determine which of these index orders has the fewest additional fields after must precede which would be considered in
     * the search
     *
     * @param theComparator   abstract ranking cost of the index orders
     * @param theSubject          bound subject
     * @param thePredicate        bound predicate
     * @param theObject           bound object
     * @param theContext          bound context
     * @param theSingleContext whether or not there is a single context
     * @return the minimum index order will null if no suitable orders are found
     */

    static IndexOrder getMinSuitableOrder(final Comparator<IndexOrder> theComparator,
                                          final Iterable<IndexOrder> theOrders,
                                          final QueryTerm theSubject,
                                          final QueryTerm thePredicate,
                                          final QueryTerm theObject,
                                          final QueryTerm theContext,
                                          final boolean theSingleContext) {

        // Unlike the overload above, no sort field is needed: any order that keeps constants ahead
        // of unbound S, P and O positions qualifies.
        final Predicate<IndexOrder.Field> aMustPrecedePredicate = mustPrecedePredicate(theSubject, thePredicate, theObject, theContext, theSingleContext);
        final Predicate<IndexOrder.Field> aMustFollowPredicate = mustFollowPredicate(theSubject, thePredicate, theObject, theContext);

        Iterable<IndexOrder> aSuitableOrders = Iterables.filter(theOrders,
                                                                fieldPrecedencePredicate(aMustPrecedePredicate,
                                                                                         aMustFollowPredicate));

        try {
            return Ordering.from(theComparator).min(aSuitableOrders);
        } catch (NoSuchElementException e) {
            //empty seq
            return null;
        }
    }

    /**
     * Ranks by the arity comparator first. On a tie, Booleans.compare puts false before true, so
     * orders that are not context-first come out smaller and are picked by min().
     */
    static Comparator<IndexOrder> preferContextLast() {
        final Comparator<IndexOrder> aArityCmp = IndexOrders.getArityBasedComparator();
        return new Comparator<IndexOrder>() {
            @Override
            public int compare(IndexOrder theFirst, IndexOrder theSecond) {
                int aArityResult = aArityCmp.compare(theFirst, theSecond);
                if (aArityResult != 0) {
                    return aArityResult;
                }
                return Booleans.compare(theFirst.isContextFirst(), theSecond.isContextFirst());
            }
        };
    }

    /**
     * Same arity ranking, but the negated flags make context-first orders the smaller ones on a
     * tie.
     */
    static Comparator<IndexOrder> preferContextFirst() {
        final Comparator<IndexOrder> aArityCmp = IndexOrders.getArityBasedComparator();
        return new Comparator<IndexOrder>() {
            @Override
            public int compare(IndexOrder theFirst, IndexOrder theSecond) {
                int aArityResult = aArityCmp.compare(theFirst, theSecond);
                if (aArityResult != 0) {
                    return aArityResult;
                }
                return Booleans.compare(!theFirst.isContextFirst(), !theSecond.isContextFirst());
            }
        };
    }

    /**
     * Returns true if this {@link com.selrobex.drasator.index.IndexOrder} allows for sorting by the given field
     *
     * @param theOrder    index order to consider
     * @param theSortField sort field under consideration
     * @param theSubject  the s value
     * @param thePredicate the p value
     * @param theObject   the o value
     * @param theContext  the c value
     * @param theSingleContext whether or not there is a single context
     * @return true if it can be sorted by the field
     */
    public static boolean supportsSortBy(IndexOrder theOrder,
                                         IndexOrder.Field theSortField,
                                         QueryTerm theSubject,
                                         QueryTerm thePredicate,
                                         QueryTerm theObject,
                                         QueryTerm theContext,
                                         boolean theSingleContext) {

        // An order qualifies only if it keeps constants ahead of unbound positions and also
        // reaches the sort field through bound fields only. A single context relaxes both checks
        // for the context position.
        final Predicate<IndexOrder.Field> aMustPrecedePredicate = mustPrecedePredicate(theSubject, thePredicate, theObject, theContext, theSingleContext);
        final Predicate<IndexOrder.Field> aMustFollowPredicate = mustFollowPredicate(theSubject, thePredicate, theObject, theContext);
        final Predicate<IndexOrder> aFieldPrecedencePredicate = fieldPrecedencePredicate(aMustPrecedePredicate, aMustFollowPredicate);

        final Predicate<IndexOrder> aSortedByPredicate = sortedByField(theSortField,
                                                                       isFieldBound(theSubject, thePredicate, theObject, theContext, theSingleContext));
        return aFieldPrecedencePredicate.apply(theOrder)
               && aSortedByPredicate.apply(theOrder);
    }

    public static boolean isContextConsistentWithNamedGraphs(final QueryTerm theContext,
                                                      long[] theNamedGraphs) {

        // Absent or variable contexts are always consistent, and theNamedGraphs is not read for
        // them. A constant context needs a one-element array that either holds its index or equals
        // ID.ALL_GRAPHS elementwise.
        return theContext == null
               || !theContext.isConstant()
               || (theNamedGraphs.length == 1 && (theNamedGraphs[0] == theContext.getIndex() || Arrays.equals(theNamedGraphs, ID.ALL_GRAPHS)));
    }

    /**
     * Result is between 0 and 3.
     */
    public static int countTrues(boolean theBool1, boolean theBool2, boolean theBool3) {
        int aJoinCount = 0;
        if (theBool1) {
            aJoinCount++;
        }
        if (theBool2) {
            aJoinCount++;
        }
        if (theBool3) {
            aJoinCount++;
        }
        return aJoinCount;
    }

    public static Plan setUniqueSortTypes(Plan thePlan, IndexReader theReader) {
        // The same var info object is passed to the optimizers and reused for the new plan.
        return Plan.create(setUniqueSortTypes(thePlan.getNode(), thePlan.getVarInfo(), theReader), thePlan.getVarInfo());
    }

    public static PlanNode setUniqueSortTypes(PlanNode theNode, PlanVarInfo theVarInfo, IndexReader theReader) {
        // Scan initialisation runs first; the set-operator pass then works on the rewritten tree.
        PlanNode aRoot = new InitScanOptimizer().optimize(theNode, theVarInfo, theReader);

        return new SetOperatorSortType().optimize(aRoot, theVarInfo, theReader);
    }

    public static PlanNode initScanSortTypes(PlanNode theNode, final PlanVarInfo theVarInfo, final IndexReader theReader) {
        // Rewrites each ScanNode with a chosen index order and sort type; other node kinds get
        // TransformingPlanNodeVisitor's own handling.
        return TransformingPlanNodeVisitor.transform(theNode, new TransformingPlanNodeVisitor() {
            protected boolean isOnlyContext(ScanNode theNode) {
                // Only a constant context gives a real index; otherwise -1 is used. The scan
                // counts as single-context when that value is not a wildcard and equals the
                // reader's single context.
                long aContext = theNode.getContext() != null && theNode.getContext().isConstant()
                                ? theNode.getContext().getIndex()
                                : -1L;
                return !ID.isWildcard(aContext) && theReader.getContextIndex().getSingleContext() == aContext;
            }

            @Override
            protected PlanNode transform(ScanNode theNode) {
                final ScanNode.ScanNodeBuilder aBuilder = theNode.toBuilder();

                boolean aSingleContext = isOnlyContext(theNode);
                // Proposes the positions that some order can sort natively; selectOrder needs this
                // as its requested sort type.
                SortType aSortType = getPossibleSortType(theReader.getOrders(),
                                                         theNode.getSubject(),
                                                         theNode.getPredicate(),
                                                         theNode.getObject(),
                                                         theNode.getContext(),
                                                         aSingleContext,
                                                         theVarInfo);
                // The node's named graphs act as the active graph, which decides whether
                // context-first or context-last orders are preferred.
                IndexOrderSelection aOrderSelection = selectOrder(theReader.getOrders(),
                                                                  theNode.getSubject(),
                                                                  theNode.getPredicate(),
                                                                  theNode.getObject(),
                                                                  theNode.getContext(),
                                                                  theNode.getNamedGraphs(),
                                                                  aSortType,
                                                                  theVarInfo,
                                                                  aSingleContext);

                // The node keeps aSortType from getPossibleSortType; only the index order is taken
                // from aOrderSelection.
                return aBuilder.order(aOrderSelection.getIndexOrder())
                               .sortType(aSortType)
                               .build();
            }
        });
    }

    /**
     * Lookups go through theInfo each time apply runs, so the adapter reflects theInfo's state at
     * call time.
     */
    public static Function<String, Integer> nameToIndex(final PlanVarInfo theInfo) {
        return new Function<String, Integer>() {
            @Override
            public Integer apply(String theVar) {
                return theInfo.getVarId(theVar);
            }
        };
    }

    public static Function<Integer, String> indexToName(final PlanVarInfo theInfo) {
        return new Function<Integer, String>() {
            @Override
            public String apply(Integer theVar) {
                return theInfo.getName(theVar);
            }
        };
    }

    public static Function<QueryTerm, Integer> varToIndex() {
        return new Function<QueryTerm, Integer>() {
            @Override
            public Integer apply(QueryTerm theVariable) {
                // Returns the term's integer name whether the term is a variable or a constant.
                return theVariable.getName();
            }
        };
    }

    public static Function<QueryTerm, String> varToName(final PlanVarInfo theInfo) {
        return new Function<QueryTerm, String>() {
            @Override
            public String apply(QueryTerm theVariable) {
                // Constants render as their value's string form; variables look up their name by
                // integer id in theInfo.
                return theVariable.isConstant()
                       ? theVariable.getValue().stringValue()
                       : theInfo.getName(theVariable.getName());
            }
        };
    }

    /**
     * Shared stateless predicate; a term counts as unbound exactly when it is not constant.
     */
    private static final Predicate<QueryTerm> UnboundVariable = new Predicate<QueryTerm>() {
        @Override
        public boolean apply(QueryTerm theVar) {
            return ! theVar.isConstant();
        }
    };

    public static Predicate<QueryTerm> boundVariable() {
        return BoundVariable;
    }

    /**
     * Being declared after boundVariable() is fine: static fields are set during class
     * initialisation, before any outside call can return them.
     */
    private static final Predicate<QueryTerm> BoundVariable = new Predicate<QueryTerm>() {
        @Override
        public boolean apply(QueryTerm theVar) {
            return theVar.isConstant();
        }
    };

    public static Predicate<QueryTerm> unboundVariable() {
        return UnboundVariable;
    }

    /**
     * Delegates to the shared predicate, so a term is bound exactly when it is constant.
     */
    public static boolean isBound(QueryTerm theVar) {
        return boundVariable().apply(theVar);
    }

    /**
     * Reports true if any BindPlanNode reached by the visitor has a zero-argument function in its
     * bindings. MutableBoolean is used because the anonymous visitor cannot assign a local
     * variable.
     */
    public static boolean isZeroArityFunctionInBindNode(PlanNode theNode) {
        final MutableBoolean aResult = new MutableBoolean(false);
        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(final BindPlanNode theBindNode) {
                // super.visit runs first so the base visitor's own handling of the node still
                // happens; after a match, later bind nodes are not re-examined.
                super.visit(theBindNode);

                if (aResult.isFalse()) {
                    aResult.setValue(isZeroArityFunctionPresent(theBindNode));
                }
            }
        });

        return aResult.booleanValue();
    }

    /**
     * Checks every binding expression; the flag is never reset, so a single match makes the whole
     * result true.
     */
    public static boolean isZeroArityFunctionPresent(BindPlanNode theBindNode) {
        MutableBoolean aResult = new MutableBoolean(false);
        for (Map.Entry<Integer, Expression> aExpr : theBindNode.getBindings().entrySet()) {
            aExpr.getValue().accept(new BaseExpressionVisitor() {
                 @Override
                 protected void defaultVisit(Expression theExpr) {
                     if (theExpr.getArgs().isEmpty()) {
                         aResult.setValue(true);
                     }
                 }

                // Variable references are excluded, so they never set the flag even though the
                // default handler would otherwise see them.
                @Override
                public void visit(VariableBinding theProvider) {
                }

                // Constants are excluded in the same way and never set the flag.
                @Override
                public void visit(ConstantExpression theExpr) {
                }
            });
        }
        return aResult.booleanValue();
    }
}
