package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.Edge;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.RDFQueryGraph;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Branch and bound algorithm for plan optimization. Key features of this
 * algorithm:
 * <ul>
 * <li>Timeout</li>
 * <li>Search of bushy plan space</li>
 * <li>Bound using lower bound estimation of cost</li>
 * <li>Branch based on heuristics (good join, cost)</li>
 * </ul>
 */
final class BranchAndBoundOptimizer implements JoinOrderOptimizer {

    protected static final Logger LOGGER = LoggerFactory.getLogger(BranchAndBoundOptimizer.class);

    /**
     * Max amount of time allotted to join optimization (in milliseconds).
     * Currently 1 second.
     */
    private static final long TIMEOUT = 1000L;

    /**
     * Maximum size of search space when searching (number of nodes to expand).
     */
    private static final int MAX_SEARCH_SPACE_SIZE = 1000;

    /**
     * When given a plan, how much the plan must be improved in order to force a
     * search to continue (as a fraction of the current best cost).
     */
    private static final double IMPROVEMENT_THRESHOLD = 0.01;

    /**
     * Whether functional chains are extracted before the search and joined
     * back afterwards.
     */
    private static final boolean ELIMINATE_FUNCTIONAL_LINKS = true;

    /**
     * Indicates the state of the optimization algorithm. Search will continue
     * until the state indicates STOP or no more children are avaliable to be
     * expanded.
     */
    enum SEARCH_STATE {
        BRANCH, STOP
    }

    /**
     * Answers the cost of a given plan.
     */
    private Costs mCoster;

    /**
     * The best-cost plan found so far in expanding the search space.
     */
    private SearchNode mCurrBest = null;

    /**
     * Indicates current search state.
     */
    private SEARCH_STATE mSearchState = SEARCH_STATE.BRANCH;

    /**
     * The nodes expanded in the current search.
     */
    private Set<SearchNode> mExploredSearchNodes = null;

    /**
     * The max number of search nodes to expand before halting the search.
     */
    private int mMaxSearchSpace = 0;

    /**
     * The reader to interact with the database
     */
    private IndexReader mReader;

    /**
     * If true, nodes with more non-merge joins than the current best plan are
     * not expanded. Turned on when the number of operators is large, to
     * reduce the plan search space.
     */
    private boolean mMergeJoinNumberHeuristics;

    @Override
    public PlanNode optimize(final List<PlanNode> theOperators, final IndexReader theReader) {

        // This must run before chain extraction. The extraction removes operators from
        // theOperators, which would change the size and empty checks.
        PlanNode aRoot = preOptimizationChecks(theOperators);
        if (aRoot != null)
            return aRoot;

        /*
         * Extract long functional chains from the plan and remove them so that
         * they are not evaluated during optimization since queries usually have
         * relatively few of them and they can be easily appended to the
         * optimized plan at the end.
         */
        List<List<ScanNode>> aFunctionalChains = Collections.emptyList();
        if (ELIMINATE_FUNCTIONAL_LINKS) {
            // This removes the chained patterns from theOperators, so the list passed in must be
            // mutable.
            aFunctionalChains = precomputeFunctionalChains(theOperators, theReader);
        }

        // When every operator was absorbed into a chain, no search runs. aRoot stays null and the
        // first chain seeds the tree.
        if (!theOperators.isEmpty()) {

            init(theOperators, theReader);
            PlanNode[] aResult = search(new SearchNode(theOperators), System.currentTimeMillis()).getOperators();
            // A finished plan has exactly one operator left, the fully joined tree.
            aRoot = aResult.length == 0 ? PlanNodes.empty() : aResult[0];
        }

        /*
         * The extracted long chains are put back joined to the tail of the
         * operator of the current tree.
         */
        if (ELIMINATE_FUNCTIONAL_LINKS) {
            aRoot = joinFunctionalChains(aRoot, theReader, aFunctionalChains);
        }

        return aRoot;
    }

    /**
     * Simple checks to make before starting search: contains EmptyNodes, or
     * only 1 operator. Must be performed before length of chains are
     * precomputed in {@code optimize}
     * 
     * @param theOperators
     *            operators to check
     * @return precomputed plan when possible, {@code null} otherwise
     */
    private PlanNode preOptimizationChecks(final List<PlanNode> theOperators) {
        // A single operator is returned unchanged, even if it is an EmptyNode.
        if (theOperators.size() == 1) {// Only one sub-plan, no
            // optimization to do...
            return theOperators.get(0);
        }
        // find returns the null default when there is no EmptyNode, which means the search is
        // needed.
        if (!theOperators.isEmpty() && Iterables.find(theOperators, Predicates.instanceOf(EmptyNode.class), null) == null) {
            return null;
        }

        // No operators, or one of the operators is an EmptyNode: collapse the
        // whole join branch into an empty plan.
        return PlanNodes.empty();
    }

    /**
     * Sets up shared state for all searches.
     */
    private void init(final List<PlanNode> theOperators, final IndexReader theReader) {

        // With more than 15 operators, nodes with more non-merge joins than the best plan are
        // pruned.
        mMergeJoinNumberHeuristics = theOperators.size() > 15;
        mReader = theReader;
        mSearchState = SEARCH_STATE.BRANCH;
        // The node budget is max(1000, n squared). For 20 operators that is 1000; for 40 it is
        // 1600.
        mMaxSearchSpace = (int) Math.max(1000, Math.pow(theOperators.size(), 2));
        mExploredSearchNodes = Sets.newHashSetWithExpectedSize(mMaxSearchSpace);
        mCurrBest = null;
        // A fresh coster is built for each optimize call, so cached join cardinalities do not
        // outlive one search.
        mCoster = Costs.newBuilder(theReader, null).cacheRecentJoinCardinalities().build();
    }

    /**
     * Depth-first tree search. Important step in search: to determine
     * if children of a node will be expanded, the lower-bound cost of the node
     * is compared with the current best cost of a node found so far. Since this
     * comparison is done at every step, nodes added later to the search space
     * are less likely to be expanded.
     */
    private SearchNode search(final SearchNode theNode, final long theStartTime) {

        // add runs first, so even a node that triggers STOP counts toward the budget. A node equal
        // to one already explored (same operator hash) is skipped.
        if (!mExploredSearchNodes.add(theNode) || stop(theNode, theStartTime))
            return mCurrBest;

        if (expand(theNode)) {

            /* A leaf was found. Compare this plan's cost with the best so far. */
            if (theNode.getOperators().length == 1) {
                // The first leaf has infinite improvement and always becomes the best. Improvement
                // is relative: with a best of 200, a leaf costing 199 gives 0.005, below 0.01.
                double aImprov = mCurrBest == null ? Double.POSITIVE_INFINITY
                        : (mCurrBest.getCost() - theNode.getCost()) / mCurrBest.getCost();
                // Even a leaf that ends the search is recorded as the best. expand only admits
                // leaves cheaper than the current best.
                if (aImprov < IMPROVEMENT_THRESHOLD) {
                    /*
                     * The new search returned a next-to-nothing better plan.
                     * Conclude search.
                     */
                    mSearchState = SEARCH_STATE.STOP;
                }
                // The new plan is cheaper: set this as the best.
                return mCurrBest = new SearchNode(theNode);
            }

            /*
             * This is not a leaf, continue search down the branch of the child
             * tree.
             */
            for (final SearchNode aChild : branchAll(theNode)) {
                // The return value is unused; results flow through mCurrBest. Children arrive
                // cheapest-first, so the bound tightens early.
                search(aChild, theStartTime);
            }
        }
        return mCurrBest;
    }

    /**
     * Should search continue down this branch? Compares the cost of current
     * best solution with the lower-bound cost estimate of the given node. Also
     * determines if the number of non-merge join in the current node is lower
     * that the number of non-merge join in the current best plan.
     */
    private boolean expand(final SearchNode theNode) {

        // With no plan yet every node expands, so the first descent always reaches a leaf.
        if (mCurrBest == null)
            return true;
        // The lower bound is the node's summed operator cost, so a node already as costly as the
        // best plan is pruned.
        return mCurrBest.getCost() > theNode.getCostLowerBound()
                && (!mMergeJoinNumberHeuristics || mCurrBest.mNonMergeJoinNumber >= theNode.mNonMergeJoinNumber);

    }

    /**
     * Has search finished exploring possible operations? Currently two factors
     * determine when to terminate search: (1) the number of search nodes
     * expanded exceeds a fixed constant (2) the time allotted to searching for
     * an optimial join order has expired. Either condition can trigger a
     * transition in the state machine to STOP.
     */
    private boolean stop(final SearchNode theNode, final long theStartTime) {

        // STOP is sticky: once set, every pending recursive call returns at once.
        if (mSearchState == SEARCH_STATE.STOP)
            return true;
        // Keep searching until a first plan has been found
        if (mCurrBest == null) {
            // Budget and timeout are ignored until a first plan exists, so a plan is produced even
            // past the timeout.
            return false;
        }
        if (mExploredSearchNodes.size() >= mMaxSearchSpace || System.currentTimeMillis() - theStartTime > TIMEOUT) {
            mSearchState = SEARCH_STATE.STOP;
            return true;
        }
        return false;
    }

    /**
     * Create all possible subnodes of the given node. First, create all joins.
     * Then select heuristics-favored ones and discard the bad ones.
     */
    private List<SearchNode> branchAll(final SearchNode theNode) {

        final PlanNode[] aOperators = theNode.getOperators();
        // All pairs i<j are tried: n operators give n(n-1)/2 children, e.g. 10 for 5.
        List<SearchNode> aGoodJoins = Lists.newArrayListWithExpectedSize(aOperators.length * aOperators.length);
        List<SearchNode> aLoopJoins = Lists.newArrayListWithExpectedSize(1);
        for (int i = 0; i < aOperators.length - 1; i++) {
            for (int j = i + 1; j < aOperators.length; j++) {
                SearchNode aChild;
                aChild = new SearchNode(theNode, i, j);
                // This is only the estimate made from assured variables. The real join type is set
                // when the child's operators are computed.
                if (aChild.getJoinType() == JoinType.Loop) {
                    aLoopJoins.add(aChild);
                }
                else
                    aGoodJoins.add(aChild);
            }
        }
        // If no good join was found, use the loopjoins to continue
        if (aGoodJoins.isEmpty()) {
            // Loop joins are kept only when no pair shares an assured variable; otherwise they are
            // dropped.
            aGoodJoins = aLoopJoins;
        }

        // Favor cheaper plans first
        Collections.sort(aGoodJoins, SEARCH_NODE_COMPARATOR);
        // Sorting calls getCostLowerBound on each child, which builds and costs every child's join
        // here.
        return aGoodJoins;
    }

    private static final Comparator<SearchNode> SEARCH_NODE_COMPARATOR = new Comparator<SearchNode>() {
        @Override
        public int compare(final SearchNode theNode1, final SearchNode theNode2) {
            // do we have a chance to find a cheaper leaf in the search space
            // defined by each node?
            return Doubles.compare(theNode1.getCostLowerBound(), theNode2.getCostLowerBound());
        }
    };

    /**
     * Preprocesses the given operators. Extract long chains of quasi-functional
     * edges in the triple pattern graph and remove them from the operators.
     * 
     * For example given the pattern :a sp1 :b . :b sp2 :c . ?c sp3 ?d . ?c sp4
     * ?e .
     * 
     * The chain (sp1 sp2 sp3) will be created and joined later to the rest of
     * the query.
     * 
     * @param theOperators
     *            No requirement on order
     * @param theReader
     *            the reader used to access the property statistics
     * @return a new list containing all extract chains.
     */
    static List<List<ScanNode>> precomputeFunctionalChains(final List<PlanNode> theOperators,
            final IndexReader theReader) {

        PropertyStatistics aPropStats = null;
        try {
            // Without statistics no chains are extracted and all operators go to the search.
            aPropStats = theReader.getStatistics().getPropertyStatistics();
        }
        catch (IndexException e) {
            LOGGER.error("Error accessing the property statistics ", e);
            return Collections.emptyList();
        }

        // Variables of non-scan operators end a chain, since the search needs them to connect
        // those operators.
        Set<Integer> aVarsBoundByNonScans = Sets.newHashSet();
        final RDFQueryGraph aRdfQueryGraph = new RDFQueryGraph();
        for (final PlanNode aOp : theOperators) {
            // Only scans become edges of the query graph.
            ScanNode aScan = PlanNodes.asScan(aOp);
            if (aScan != null) {
                aRdfQueryGraph.addTriplePattern(aScan);
            }
            else {
                aVarsBoundByNonScans.addAll(aOp.getAllVars());
            }
        }

        DirectedGraph<Variable, ScanNode> aQueryGraph = aRdfQueryGraph.getGraph();

        Set<Variable> aVertices = aQueryGraph.getVertices();

        List<List<ScanNode>> aFunctionalChains = Lists.newArrayListWithExpectedSize(aVertices.size());
        for (final Variable aVar : aVertices) {
            // A chain may start only at a variable without a value, with no outgoing patterns, and
            // not used by non-scan operators.
            if (aVar.hasValue() || !aRdfQueryGraph.getGraph().getOutgoingEdges(aVar).isEmpty() || aVarsBoundByNonScans.contains(aVar.getName()))
                continue;
            List<ScanNode> aChain = getLongestChain(aVar, aQueryGraph, aVarsBoundByNonScans, aPropStats);
            // Single-pattern chains stay in the search; only chains of two or more are removed.
            if (aChain != null && aChain.size() > 1) {
                theOperators.removeAll(aChain);
                aFunctionalChains.add(aChain);
            }
        }
        return aFunctionalChains;
    }

    /**
     * Add the extracted functional chains to the current best search tree.
     * 
     * @param theFunctionalChains
     *            the chains to join
     */
    static PlanNode joinFunctionalChains(PlanNode theRoot, final IndexReader theReader,
            final List<List<ScanNode>> theFunctionalChains) {

        // Join chains in order of increasing cardinality of the last pattern
        Collections.sort(theFunctionalChains, new Comparator<List<ScanNode>>() {

            @Override
            public int compare(final List<ScanNode> theChain1, final List<ScanNode> theChain2) {
                // The last element is the pattern reached last while walking back from the start
                // variable. Chains here always hold at least two patterns.
                return Doubles.compare(theChain1.get(theChain1.size() - 1).getCardinality(), theChain2.get(theChain2.size() - 1).getCardinality());
            }
        });

        for (List<ScanNode> aChain : theFunctionalChains) {
            theRoot = joinChain(theRoot, aChain, theReader);
        }
        return theRoot;
    }

    static PlanNode joinChain(PlanNode theRoot, final List<ScanNode> theChain, final IndexReader theReader) {

        // Joins run from the last pattern back to the first. For chain [c0,c1,c2] and root R the
        // result is join(join(join(R,c2),c1),c0).
        int i = theChain.size() - 1;
        // The root is null only when every operator was chained. The last pattern then seeds the
        // tree.
        if (theRoot == null) {
            theRoot = theChain.get(i);
            i--;
        }
        for (; i >= 0; i--) {
            theRoot = OptimizerUtil.createJoin(theReader.getOrders(), theRoot, theChain.get(i));
        }
        return theRoot;
    }

    /**
     * Follow the incoming edges of a variable. The chain ends with the first
     * edge encountered which does not have a quasi-functional predicate.
     * 
     * @param theStart
     *            the variable to start from
     * @param theQueryGraph
     *            the triple pattern graph
     * @param theBoundVariables
     *            variables bound by operators other than scans
     * @param thePropertyStats
     *            the property statistics
     * @return the edges of the chain
     */
    static List<ScanNode> getLongestChain(final Variable theStart, final DirectedGraph<Variable, ScanNode> theQueryGraph,
            final Set<Integer> theBoundVariables, final PropertyStatistics thePropertyStats) {

        List<ScanNode> aChain = Lists.newArrayList();

        Variable aObj = theStart;
        while (true) {
            final Collection<Edge<Variable, ScanNode>> aIncomingEdges = theQueryGraph.getIncomingEdges(aObj);
            // The walk stops at a constant or at a variable with no incoming pattern or several.
            if (aObj.hasValue() || theBoundVariables.contains(aObj.getName()) || aIncomingEdges == null || aIncomingEdges.size() != 1)
                break;

            Edge<Variable, ScanNode> aEdge = aIncomingEdges.iterator().next();
            Variable aSubj = aEdge.getStart();

            // Stop when reaching a non functional property
            if (!thePropertyStats.isQuasiFunctional(aEdge.getLabel().getPredicate().getIndex())) {
                // A non-functional pattern is still included as the chain's final link.
                aChain.add(aEdge.getLabel());
                return aChain;
            }

            aChain.add(aEdge.getLabel());
            // The walk continues only while the subject has this single outgoing pattern. The edge
            // into a branching subject is still kept.
            if (theQueryGraph.getOutgoingEdges(aSubj).size() != 1) {
                break;
            }
            aObj = aSubj;
        }
        return aChain;
    }

    /**
     * A search space node. Should this node be expanded? What are the candidate k-1 children?
     * What join type is used to join this node's "children"?
     */
    class SearchNode {

        /**
         * One step higher in the tree. Is {@code null} for the root node. If
         * it's not null, {@link #mLeftIndex } and {@link #mRightIndex} should be valid for this node.
         */
        private final SearchNode mParent;

        /**
         * These are positions in the parent's operators, with left < right, or -1 for the root.
         */
        private final int mLeftIndex;
        private final int mRightIndex;

        /**
         * The operators for all the children of this node. Computed lazily if {@link #mParent} is set.
         */
        private PlanNode[] mOperators;

        /**
         * The join type used to join this node's "children".
         */
        private JoinType mJoinType;

        private double mCost = 0.0;
        private int mHash = 17;

        /**
         * Number of non merge joins in the path for this node. Used by
         * heuristics to know if to terminate search early or not.
         */
        private int mNonMergeJoinNumber = 0;

        /**
         * Create the initial node given all the operators returned by a pattern
         * matcher.
         */
        SearchNode(List<PlanNode> theOperators) {
            this.mParent = null;
            this.mLeftIndex = -1;
            this.mRightIndex = -1;
            this.mOperators = new PlanNode[theOperators.size()];
            mJoinType = null;

            double aCost = 0.0;
            int aHash = 0;
            for (int i = 0; i < theOperators.size(); i++) {
                PlanNode aNode = theOperators.get(i);
                mOperators[i] = aNode;
                aCost += aNode.getCost();
                // Summing identity hashes makes the hash independent of operator order; int
                // overflow just wraps.
                aHash += System.identityHashCode(aNode);
            }
            this.mCost = aCost;
            this.mHash = aHash;
        }

        /**
         * Create a {@link SearchNode} that joins two of the parent's operators and computes its "children" lazily.
         */
        SearchNode(final SearchNode theParent, final int theLeftOp, final int theRightOp) {
            this.mParent = theParent;
            this.mLeftIndex = theLeftOp;
            this.mRightIndex = theRightOp;
            // This reads the parent's operators directly, so the parent must already have computed
            // them. branchAll ensures this by calling getOperators first.
            this.mJoinType = estimateJoinType();
            // Inherited from the parent; incremented in computeOperators once the real join type
            // is known.
            this.mNonMergeJoinNumber = theParent.mNonMergeJoinNumber;
        }

        /**
         * Copy constructor
         */
        SearchNode(final SearchNode theNode) {
            this.mParent = theNode.mParent;
            this.mLeftIndex = theNode.mLeftIndex;
            this.mRightIndex = theNode.mRightIndex;
            // The best plan gets its own array, not the explored node's.
            this.mOperators = new PlanNode[theNode.getOperators().length];
            System.arraycopy(theNode.getOperators(), 0, this.mOperators, 0, this.mOperators.length);
            this.mCost = theNode.getCost();
            this.mHash = theNode.mHash;
            this.mJoinType = theNode.mJoinType;
            this.mNonMergeJoinNumber = theNode.mNonMergeJoinNumber;
        }

        /** Estimates join type for the two operators at the given indices. */
        private JoinType estimateJoinType() {
            PlanNode aLeft = mParent.mOperators[this.mLeftIndex];
            PlanNode aRight = mParent.mOperators[this.mRightIndex];

            JoinType aJoinType = JoinType.Hash;
            // No shared assured variable gives a Loop estimate; otherwise the estimate is Hash.
            if (Sets.intersection(aLeft.getAssuredVars(), aRight.getAssuredVars()).isEmpty()) {
                aJoinType = JoinType.Loop;
            }
            return aJoinType;
        }

        /** Return the operators of this node, computing them if needed. */
        protected PlanNode[] getOperators() {
            computeOperators();
            return mOperators;
        }

        /**
         * Get the join type. Known after the operators have been computed
         * (an estimate when returning a new node).
         */
        protected JoinType getJoinType() {
            return mJoinType;
        }

        /**
         * Return a lower-bound estimate of this node's cost. Triggers operator
         * computation when ancestor operators are needed to compute the bound.
         */
        protected double getCostLowerBound() {
            return getCost();
        }

        /** Return the cost of all sub-operators. */
        protected double getCost() {
            computeOperators();
            return mCost;
        }

        /**
         * Create and cost this node's "children".
         */
        private void computeOperators() {

            // Computed only once; this fixes the operators, cost, hash and join type.
            if (mOperators == null) {
                // get the children from the parent node and join the current
                // children
                mOperators = new PlanNode[mParent.mOperators.length - 1];
                // Unchanged operators contribute identity hashes, while the join contributes its
                // hashCode. Equal joins built along different paths therefore hash alike.
                this.mHash = 0;
                this.mCost = 0;
                // Add the N-1 unchanged children
                int aIndex = 0;
                // Untouched operators keep the parent's order and the join goes last. For parent
                // [A,B,C,D] joining 1 and 3, this gives [A,C,B⋈D].
                for (int i = 0; i < mParent.mOperators.length; i++) {
                    if (i != mLeftIndex && i != mRightIndex) {
                        PlanNode aOp = mParent.mOperators[i];
                        mOperators[aIndex++] = aOp;
                        this.mHash += System.identityHashCode(aOp);
                        this.mCost += aOp.getCost();
                    }
                }

                PlanNode aLeft = mParent.mOperators[this.mLeftIndex];
                PlanNode aRight = mParent.mOperators[this.mRightIndex];

                // Add the joined operator
                JoinPlanNode aJoinNode = OptimizerUtil.createJoin(mReader.getOrders(), aLeft, aRight);
                // The costed join's cost and join type replace the earlier estimate.
                aJoinNode = mCoster.costOf(aJoinNode);
                mOperators[aIndex] = aJoinNode;
                this.mHash += aJoinNode.hashCode();
                this.mCost += aJoinNode.getCost();
                this.mJoinType = aJoinNode.getJoinType();

                // Only a join whose real type is not Merge adds to the count.
                if (mJoinType != JoinType.Merge) {
                    mNonMergeJoinNumber = mParent.mNonMergeJoinNumber + 1;
                }
            }
        }

        @Override
        public boolean equals(final Object obj) {

            if (obj == null)
                return false;
            if (obj == this)
                return true;
            if (obj instanceof SearchNode) {
                SearchNode node = (SearchNode) obj;
                if (mOperators == null) {
                    computeOperators();
                }
                // Nodes count as equal whenever their operator hashes match. This lets the
                // explored set treat one operator set reached by different join orders as one.
                return this.mHash == node.hashCode();
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (mOperators != null)
                return this.mHash;
            else {
                // Before its operators are computed a node uses the identity hash. The hash
                // changes after computation, so nodes must be computed before going into a hash
                // set, as search does.
                return super.hashCode();
            }
        }

        @Override
        public String toString() {
            // Printing triggers operator computation.
            StringBuffer aBuf = new StringBuffer();
            aBuf.append("Operators:\n");
            for (final PlanNode aOp : getOperators()) {
                aBuf.append(aOp).append("\n");
            }
            aBuf.append("Hash: ").append(mHash).append('\n');
            aBuf.append("Cost: ").append(mCost);
            return aBuf.toString();
        }

    }
}
