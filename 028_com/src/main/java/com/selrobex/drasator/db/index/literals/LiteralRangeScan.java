/*
 * Plans and runs a service query that binds the IDs of indexed literals lying between an optional
 * lower and upper bound. The bounds and the result variable are encoded as a scope of triple
 * patterns on a fresh blank node, and the builder rebuilds an equal node from the same three
 * values. Evaluation needs a connection that exposes a literal index whose state is not DIRTY. It
 * then filters the index's range iterator to drop a bound marked exclusive and binds each
 * remaining literal's ID to the result variable. Cost estimates ask the same index about the same
 * constant bounds.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * A range scan over the {@link LiteralIndex}.
 */
public final class LiteralRangeScan extends PlanNodeBodyServiceQuery {

    public static final String NAME = "LiteralRangeScan";

    public static final IRI LITERAL_RANGE = Values.iri("tag:drasator:index:literals");

    public static final IRI LOWER_BOUND_EXCL = Values.iri("tag:drasator:index:lowerExcl");
    public static final IRI UPPER_BOUND_EXCL = Values.iri("tag:drasator:index:upperExcl");

    public static final IRI LOWER_BOUND_INCL = Values.iri("tag:drasator:index:lowerIncl");
    public static final IRI UPPER_BOUND_INCL = Values.iri("tag:drasator:index:UpperIncl");

    public static final IRI RESULT = Values.iri("tag:drasator:index:result");

    /**
     * A null bound leaves that side of the range open; mResultVar is the variable index that
     * receives each matching literal's ID.
     */
    private final RangeBound mLowerBound;
    private final RangeBound mUpperBound;
    private final int mResultVar;

    private LiteralRangeScan(RangeBound lb, RangeBound ub, int resultVar) {
        super(LITERAL_RANGE, scopeOf(lb, ub, resultVar));
        mLowerBound = lb;
        mUpperBound = ub;
        mResultVar = resultVar;
    }

    /**
     * Each present bound becomes a pattern (blank node, bound predicate, bound term), with the
     * predicate picking inclusive or exclusive, and the result variable becomes (blank node,
     * RESULT, variable). An open bound adds no pattern.
     */
    private static ScopeNode scopeOf(RangeBound lb, RangeBound ub, int resultVar) {
        QueryTerm subject = Expressions.constant(Values.bnode());
        ScopeNode.ScopeNodeBuilder builder = PlanNodes.scope();
        if(lb != null) {
            builder = builder.addScan(PlanNodes.scan(subject, lb.isInclusive() ? Expressions.constant(LOWER_BOUND_INCL) : Expressions.constant(LOWER_BOUND_EXCL), lb.getBound()));
        }
        if(ub != null) {
            builder = builder.addScan(PlanNodes.scan(subject, ub.isInclusive() ? Expressions.constant(UPPER_BOUND_INCL) : Expressions.constant(UPPER_BOUND_EXCL), ub.getBound()));
        }
        return builder.addScan(PlanNodes.scan(subject, Expressions.constant(RESULT), Expressions.variable(resultVar))).build();
    }

    static LiteralRangeScan create(RangeBound lb, RangeBound ub, int resultVar) {
        return new LiteralRangeScan(lb, ub, resultVar);
    }

    @Override
    public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
        // The builder keeps the bounds and result variable with the current body, so build yields
        // a node that scans the same range.
        return new LiteralRangeScanBuilder(mLowerBound, mUpperBound, mResultVar).body(body());
    }

    @Override
    public SolutionIterator<?> evaluate(ExecutionContext theContext,
                                        Operator theArg,
                                        PlanVarInfo theVarInfo)
            throws OperatorException {

        // Fails when the connection cannot be viewed as a literal index connection.
        ConnectableLiteralIndexConnection conn = theContext.getConnection()
                .as(ConnectableLiteralIndexConnection.class)
                .orElseThrow(() -> new OperatorException("Literal index is disabled"));

        LiteralIndex index = conn.getLiteralIndex();

        // A DIRTY index may lag behind the data, so evaluation stops instead of returning possibly
        // wrong results.
        if(index.getState() == LiteralIndexState.DIRTY) {
            throw new OperatorException("The literal index is not up-to-date, results may not be correct");
        }

        SolutionFactory<?> factory = theContext.getSolutionFactory().variables(getAssuredVars());

        // A missing or non-constant bound becomes null, which the index treats as an open side.
        Literal lb = asLiteral(mLowerBound);
        Literal ub = asLiteral(mUpperBound);

        try {
            // The same comparator call orders the sorted-set index's map, so these predicates
            // agree with the order in which the index yields entries.
            final Comparator<Literal> comparator = LiteralComparator.asLiteralComparator(true);
            // The sorted-set index returns both ends included, the upper bound only as the last
            // entry, so exclusivity is enforced by the predicates below.
            final CloseableIterator<LiteralEntry> literals = index.range(lb, ub);
            return new SolutionIterator<Solution>() {

                // One Solution is reused: every call to next returns this same instance,
                // overwritten by the following hasNext.
                private Solution mNext = factory.newSolution();

                // mLast holds back one entry, so the final entry can be checked against the upper
                // predicate before it is emitted; mReady says mNext already holds an unread
                // result.
                private LiteralEntry mLast = null;
                private boolean mReady = false;

                // An exclusive lower bound rejects literals equal to lb (compare not > 0); an
                // inclusive or open bound accepts everything.
                private Predicate<Literal> mLowerPredicate = (lb != null && !mLowerBound.isInclusive()) ? (literal -> comparator.compare(literal, lb) > 0) : l -> true;
                // An exclusive upper bound rejects literals equal to ub; it is only applied to the
                // final entry, the only place the index puts ub.
                private Predicate<Literal> mUpperPredicate = (ub != null && !mUpperBound.isInclusive()) ? (literal -> comparator.compare(literal, ub) < 0) : l -> true;

                @Override
                public SortType getSortType() {
                    return SortType.UNSORTED;
                }

                @Override
                public void close() throws RuntimeException {
                    literals.close();
                }

                @Override
                public boolean hasNext() {
                    if(mReady) {
                        return true;
                    }

                    while(literals.hasNext()) {
                        LiteralEntry entry = literals.next();
                        Literal literal = entry.getLiteral();
                        if(!mLowerPredicate.test(literal)) {
                            continue;
                        }

                        // Entries arrive in ascending order, so after one literal passes the lower
                        // bound all later ones do, and the test is switched off.
                        mLowerPredicate = l -> true;

                        // The previous entry is emitted when a newer one arrives. For entries a,
                        // b, c: a is only held, b emits a, c emits b, and c waits for the flush
                        // below.
                        if(mLast != null) {
                            mNext.set(mResultVar, mLast.getID());
                        }
                        else {
                            mLast = entry;
                            continue;
                        }

                        mLast = entry;
                        mReady = true;
                        return true;
                    }

                    // The source is exhausted, so the held entry is the last one. With an
                    // exclusive ub equal to that literal it is dropped; otherwise its ID is
                    // emitted.
                    boolean ready = false;

                    if(mLast != null && mUpperPredicate.test(mLast.getLiteral())) {
                        mNext.set(mResultVar, mLast.getID());
                        mLast = null;
                        mReady = true;
                        ready = true;
                    }
                    else {
                        // Clearing mLast makes every later call return false.
                        mLast = null;
                    }

                    return ready;
                }

                @Override
                public Solution next() {
                    if(!hasNext()) {
                        throw new NoSuchElementException();
                    }

                    // Resetting mReady makes the next hasNext advance instead of repeating this
                    // result.
                    mReady = false;

                    return mNext;
                }
            };
        } catch (IndexException e) {
            // Index errors while opening the range are rethrown as operator errors.
            throw new OperatorException(e);
        }
    }

    @Override
    public String toString() {
        return String.format("LiteralRangeScan[%s, %s) -> %s", lowerBoundStr(), upperBoundStr(), mResultVar);
    }

    @Override
    public String explain(PlanVarInfo varInfo) {
        return String.format("LiteralRangeScan[%s, %s) -> %s", lowerBoundStr(), upperBoundStr(), varInfo.getName(mResultVar));
    }

    private String lowerBoundStr() {
        // The open sides print as -inf and inf.
        return mLowerBound == null ? "-inf" : mLowerBound.getBound().toString();
    }

    private String upperBoundStr() {
        return mUpperBound == null ? "inf" : mUpperBound.getBound().toString();
    }

    private Literal asLiteral(RangeBound bound) {
        // Only a constant bound has a value to compare; its value is cast to Literal.
        return bound != null && bound.getBound().isConstant() ? (Literal) bound.getBound().getValue().value() : null;
    }

    @Override
    public Cardinality estimateCardinality(Costs.CostingContext costingCxt) {
        ConnectableLiteralIndexConnection conn = costingCxt.getConnection()
                .as(ConnectableLiteralIndexConnection.class)
                .orElseThrow(() -> new OperatorException("Literal index is not enabled"));

        // The estimate uses the same constant bounds that evaluate would scan.
        return conn.getLiteralIndex().estimate(asLiteral(mLowerBound), asLiteral(mUpperBound));
    }

    @Override
    public Cardinality estimateJoinCardinality(Costs.CostingContext costingCxt, PlanNode joined, int joinKey) {
        // When the joined scan's object is the join key, each of its rows meets at most the
        // literals in range, so the range estimate stands for the join.
        if(joined instanceof ScanNode && ((ScanNode) joined).getObject().getName() == joinKey) {
            return estimateCardinality(costingCxt);
        }
        else {
            return super.estimateJoinCardinality(costingCxt, joined, joinKey);
        }
    }

    /**
     * Holds the constructor arguments so toBuilder can recreate the scan.
     */
    private static final class LiteralRangeScanBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
        private final RangeBound mLowerBound;
        private final RangeBound mUpperBound;
        private final int mResultVar;

        LiteralRangeScanBuilder(RangeBound theLowerBound, RangeBound theUpperBound, int theResultVar) {
            mLowerBound = theLowerBound;
            mUpperBound = theUpperBound;
            mResultVar = theResultVar;
        }

        @Override
        public PlanNodeBodyServiceQuery build() {
            return new LiteralRangeScan(mLowerBound, mUpperBound, mResultVar);
        }
    }
}
