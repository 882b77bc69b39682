/*
 * Evaluates a list-membership service over RDF lists stored as chains of rdf:first / rdf:rest
 * nodes, where nodes and values are handled as long dictionary ids. The query reads its list,
 * member and optional index terms from the single parameter set in the plan body. createIterator
 * then picks one of four iterators, depending on whether the member and index are variables or
 * constants. Every iterator extends BaseMemberIterator, which walks from the current head node,
 * checks each node's shape and records visited nodes to catch cycles, until the head reaches nil.
 * Solutions bind the member and, where asked, a zero-based position literal.
 */
package com.selrobex.drasator.plan.eval.service.list;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public class RdfListMemberServiceQuery extends RdfListServiceQuery {
    public static final String MEMBER_IRI = "tag:drasator:api:list:member";

    /**
     * Predicate IRIs that the constructor looks up in the body's parameter set to find the list,
     * member and index terms.
     */
    public static final IRI LIST_PARAM = Values.iri("tag:drasator:api:list:", "list");
    public static final IRI MEMBER_PARAM = Values.iri("tag:drasator:api:list:", "member");
    public static final IRI INDEX_PARAM = Values.iri("tag:drasator:api:list:", "index");

    /**
     * Only mIndex is optional; the constructor's Optional.get calls fail if the body lacks a list
     * or member parameter.
     */
    final QueryTerm mList;
    final QueryTerm mMember;
    final Optional<QueryTerm> mIndex;

    public RdfListMemberServiceQuery(PlanNode theBody) {
        super(ListFunctionVocabulary.LIST_MEMBER, theBody);

        Map<QueryTerm, ServiceParameters> parsedParams = ServiceParameterUtils.build(theBody);
        // Zero or several parameter sets are rejected, so the values iterator below always has
        // exactly one entry to take.
        Preconditions.checkArgument(parsedParams.size() == 1,
                "List member service requires a single parameter set");

        ServiceParameters params = parsedParams.values().iterator().next();
        mList = params.first(LIST_PARAM).get();
        mMember = params.first(MEMBER_PARAM).get();
        mIndex = params.first(INDEX_PARAM);
    }

    @Override
    public String explain(PlanVarInfo theVarInfo) {
        QueryTermRenderer aRenderer = new QueryTermRenderer(theVarInfo);

        return String.format("ListMember(%s, %s%s)",
                             aRenderer.render(mList),
                             aRenderer.render(mMember),
                             mIndex.map(theTerm -> ", " + aRenderer.render(theTerm)).orElse(""));
    }

    @Override
    public Cardinality estimateCardinality(Costs.CostingContext theCostingContext) {
        // A constant member or a constant index is expected to match at most one row; otherwise
        // three rows is a fixed guess for an unknown list length.
        return Cardinality.of(
                Expressions.isConstant(mMember) || Expressions.isConstant(mIndex.orElse(null))
                        ? 1 : 3,
                Accuracy.PROBABLY_ACCURATE);
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        // build re-runs the constructor on the builder's body, so the terms are parsed again from
        // whatever body was set last.
        return new PlanNodeBodyServiceQueryBuilder() {
            @Override
            public PlanNodeBodyServiceQuery build() {
                return new RdfListMemberServiceQuery(mBody);
            }

            @Override
            public PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
                return super.body(body);
            }

            @Override
            public ServiceQuery.ServiceQueryBuilder replaceConstants(MappingDictionary dictionary,
                                                                     UnaryOperator<Constant> mapping,
                                                                     boolean performValidation) {
                // Only the non-validating path is supported; the replaced body is wrapped in a
                // canonicalized builder rather than rebuilt here.
                Preconditions.checkArgument(!performValidation);
                return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(dictionary, mapping, false));
            }
        }.body(body());
    }

    @Override
    public QueryTerm listTerm() {
        return mList;
    }

    @Override
    public List<QueryTerm> params() {
        // Order matters: every iterator reads element 0 as the member and element 1 as the index.
        return mIndex.isPresent() ? Arrays.asList(mMember, mIndex.get())
                : Collections.singletonList(mMember);
    }

    @Override
    public SolutionIterator<Solution> createIterator(ExecutionContext theContext,
                                                     SortType theSortType,
                                                     QueryTerm theList,
                                                     List<QueryTerm> theParams,
                                                     Supplier<Solution> theSolutionInitializer) {
        // Four cases: variable member with constant index gives ElementAtIterator; variable member
        // otherwise gives MembersIndicesIterator; constant member with variable index gives
        // IndicesIterator; constant member otherwise gives ContainsIterator.
        if (theParams.get(0).isVariable()) {
            // In this case we either ask list:member(list, X, pos) or list:member(list, X).
            // For the first we require a ElementAtIterator. The latter is implemented using a
            // MembersIndicesIterator.
            if (theParams.size() > 1 && theParams.get(1).isConstant()) {
                return new ElementAtIterator(theContext, theSortType, theList, theParams,
                                             theSolutionInitializer);
            } else {
                return ListFunctionIterator.squeeze(new MembersIndicesIterator(theContext, theSortType,
                                                                               theList, theParams,
                                                                               theSolutionInitializer));
            }
        } else {
            // A member that is not a variable is taken to be a Constant; the cast fails for any
            // other kind of term.
            Constant member = (Constant) theParams.get(0);

            if (theParams.size() > 1 && theParams.get(1).isVariable()) {
                // In this case we either ask the position of a member (a single list element value)
                Variable index = (Variable) theParams.get(1);
                return ListFunctionIterator.squeeze(new IndicesIterator(theContext, theSortType, theList,
                                                                        member, index,
                                                                        theSolutionInitializer));
            } else {
                // otherwise we only ask whether a given member exists (optionally at a given index)
                return new ContainsIterator(theContext, theSortType, theList, theParams,
                                            theSolutionInitializer);
            }
        }
    }

    /**
     * Base member service iterator class.
     */
    abstract static class BaseMemberIterator extends ListFunctionIterator {
        /**
         * Ids of list nodes already reached from the head; element() adds each rest node and
         * treats a repeat as a cycle.
         */
        protected final LongSet mSeen = new LongHashSet();

        public BaseMemberIterator(ExecutionContext theContext, SortType theSortType,
                                  QueryTerm theList, List<QueryTerm> theParams,
                                  Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);

            // The starting head is seeded first, so a rest that points back to the first node is
            // also caught as a cycle.
            mSeen.add(mCurrHead);
        }

        protected QueryTerm member() {
            return mParams.get(0);
        }

        protected Optional<QueryTerm> index() {
            return mParams.size() > 1 ? Optional.of(mParams.get(1))
                                      : Optional.empty();
        }

        /**
         * Returns the long value of a constant index literal, or -1 when the index is absent or a
         * variable. For example, a constant index of 2 gives 2. A constant that is not a Literal
         * fails the cast.
         */
        protected long getListIndex() {
            return index()
                    .filter(QueryTerm::isConstant)
                    .map(QueryTerm::getValue)
                    .map(ValueOrError::value)
                    .map(Literal.class::cast)
                    .map(Literal::longValue)
                    .orElse(-1L);
        }

        /**
         * Reads a node's rdf:first and rdf:rest objects and returns them as {first, rest}. A node
         * must have exactly one of each, and its rest must not be a literal. Because the rest id
         * is added to mSeen, a rest that was already visited raises a cycle error. Both iterators
         * are closed on every path by try-with-resources.
         */
        protected long[] element(long theElem) {
            try (CloseableLongIterator aFirstStream = objectsOf(theElem, mFirst);
                 CloseableLongIterator aRestStream = objectsOf(theElem, mRest)) {
                if (!aFirstStream.hasNext()) {
                    throw new OperatorException("Malformed list element, missing rdf:first");
                }

                long aFirst = aFirstStream.next();

                if (aFirstStream.hasNext()) {
                    throw new OperatorException("Malformed list element, multiple rdf:first");
                }

                if (!aRestStream.hasNext()) {
                    throw new OperatorException("Malformed list element, missing rdf:rest");
                }

                long aRest = aRestStream.next();

                if (aRestStream.hasNext()) {
                    throw new OperatorException("Malformed list element, multiple rdf:rest");
                }

                Value aRestValue = mContext.getMappings().getValue(aRest);
                if (aRestValue instanceof Literal) {
                    throw new OperatorException("Malformed list element, missing rdf:rest");
                }

                if (!mSeen.add(aRest)) {
                    throw new OperatorException("Malformed list, cycle found");
                }

                return new long[]{aFirst, aRest};
            }
        }

        /**
         * Moves the head on to the rest node and returns the node's first value, so each call
         * consumes one list element.
         */
        protected long advance(long[] theElement) {
            // advance to next element in list
            mCurrHead = theElement[1];

            return theElement[0];
        }
    }

    /**
     * List member element iterator, i.e. list:member(list, member, pos).
     *
     * This iterator produces a solution with the member at the given position of the list
     * specified.
     */
    static class ElementAtIterator extends BaseMemberIterator {
        /**
         * Zero-based target position from getListIndex; at -1 no element ever matches and the list
         * is walked to its end.
         */
        private final long mPosition;

        public ElementAtIterator(ExecutionContext theContext,
                                 SortType theSortType,
                                 QueryTerm theList,
                                 List<QueryTerm> theParams,
                                 Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);
            mPosition = getListIndex();
        }

        @Override
        protected Solution computeNext() {
            // The local counter restarts on each call. This is fine only because a match sets the
            // head to nil, so no second call ever walks further.
            long i = 0;
            while (mCurrHead != mNil) {
                long[] next = null;
                try {
                    next = element(mCurrHead);
                } catch (Exception e) {
                    return endOfData();
                }

                long element = advance(next);

                // Example: for the list (a b c) and position 1, the loop consumes a at i=0 and
                // then b at i=1, binding the member variable to b.
                if (mPosition == i) {
                    mSolution.set(member().getName(), element);

                    // fast-end
                    mCurrHead = mNil;

                    return mSolution;
                }

                i++;
            }

            return endOfData();
        }
    }

    /**
     * List member iterator, i.e. list:member(list, member).
     *
     * The iterator generates new solutions for the member variable by walking the inputs to a
     * list, following the rdf:first / rdf:rest until the end of the list is reached.
     */
    static class MembersIndicesIterator extends BaseMemberIterator {
        /**
         * Zero-based position of the element about to be returned; it is incremented only after
         * the solution is filled.
         */
        private long mCurrIndex = 0;

        public MembersIndicesIterator(ExecutionContext theContext,
                                      SortType theSortType,
                                      QueryTerm theList,
                                      List<QueryTerm> theParams,
                                      Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);
        }

        @Override
        protected Solution computeNext() {
            if (mCurrHead == mNil) {
                return endOfData();
            }

            // Unlike ElementAtIterator and ContainsIterator, errors from element() propagate to
            // the caller here.
            long[] next = element(mCurrHead);
            long element = advance(next);

            mSolution.set(mParams.get(0).getName(), element);

            // In this branch an index, if present, is not a constant, so it receives the position.
            // Example: the list (a b) yields (a, 0) and then (b, 1).
            index().ifPresent(theTerm -> mSolution.setValue(theTerm.getName(),
                                                            Values.literal(mCurrIndex),
                                                            mContext.getMappings()));

            mCurrIndex++;
            return mSolution;
        }
    }

    /**
     * List member position iterator, i.e. list:member(list, member, index).
     *
     * The iterator generates solutions for the index variable by iterating over the elements in
     * the list from head to rest until it finds an instance of member. The iterator then produces a
     * solution with the current iteration position and suspends evaluation until the next call to
     * computeNext(). That results in the iteration continuing onto the next element, which allows the
     * possibility of further solutions indicating other positions as necessary.
     */
    static class IndicesIterator extends BaseMemberIterator {
        private final Constant mMemberConst;
        private final Variable mIndexVar;
        /**
         * Counts the elements consumed so far, so the position of the current element is
         * mCurrIndex - 1.
         */
        private long mCurrIndex = 0;

        public IndicesIterator(ExecutionContext theContext,
                               SortType theSortType,
                               QueryTerm theList,
                               Constant theMember,
                               Variable theIndex,
                               Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, Arrays.asList(theMember, theIndex),
                  theSolutionInitializer);
            mMemberConst = theMember;
            mIndexVar = theIndex;
        }

        @Override
        protected Solution computeNext() {
            while (mCurrHead != mNil) {
                // The counter is incremented before the element is read, which is why the bound
                // position subtracts one.
                mCurrIndex++;
                long[] next = element(mCurrHead);
                long element = advance(next);

                // The match compares dictionary ids, not values. Example: for the list (a b a) and
                // member a, the first call yields 0; the next call resumes at b and yields 2.
                if (element == mMemberConst.getIndex()) {
                    mSolution.setValue(mIndexVar.getName(), Values.literal(mCurrIndex - 1),
                                       mContext.getMappings());
                    return mSolution;
                }
            }

            return endOfData();
        }
    }

    /**
     * List member contains iterator, i.e. list:member(list, memberC, indexC).
     *
     * The iterator iterates until it finds an instances of memberC which is accepted (at the
     * optionally specified indexC, if any). At this point it stops iterating and produces a single
     * solution signaling the found member.
     */
    static class ContainsIterator extends BaseMemberIterator {
        /**
         * Counts consumed elements, as in IndicesIterator, so the current element's position is
         * mCurrIndex - 1.
         */
        private long mCurrIndex = 0;
        /**
         * The constant index position from getListIndex, or -1 when no index was given.
         */
        private final long mPosition;

        public ContainsIterator(ExecutionContext theContext,
                                SortType theSortType,
                                QueryTerm theList,
                                List<QueryTerm> theParams,
                                Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);
            mPosition = getListIndex();
        }

        @Override
        protected Solution computeNext() {
            // With a position given, the walk stops once the element at that position has been
            // checked. Example: for the list (a b c) with member b and index 0, a is checked at
            // position 0; then mCurrIndex is 1 and 1 <= 0 fails, so the iterator ends.
            while (mCurrHead != mNil && (mPosition == -1 || mCurrIndex <= mPosition)) {
                mCurrIndex++;
                long[] next = null;
                try {
                    next = element(mCurrHead);
                } catch (Exception e) {
                    return endOfData();
                }

                long element = advance(next);

                // Rather than generating solutions for every slot in the list and leaving it to
                // the operator to filter out those without member <X>, the given parameters are
                // treated as a positive test and a single solution is returned once the list has
                // member <X> (at the given index, if any).
                if (element == member().getIndex() && (!index()
                                                                .isPresent() || mCurrIndex - 1 == mPosition)) {
                    index().ifPresent(theTerm -> mSolution.setValue(theTerm.getName(),
                                                                    Values.literal(mCurrIndex - 1),
                                                                    mContext.getMappings()));

                    // fast-end
                    mCurrHead = mNil;

                    return mSolution;
                }
            }

            return endOfData();
        }
    }
}
