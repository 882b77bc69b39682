package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.RDFQueryGraph;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A join optimizer that uses statistics to decompose queries into constant-subject star-joins each of which are
 * sort-based merge joined. The resulting operators are then assembled in an optimal fashion to produce
 * globally good join plans.
 * <p/>
 * <p> The basic, uniform-distribution-based selectivity statistics are used so this works only if the
 * database has generated basic statistics on itself. If not, everything works, but this optimizer
 * resorts to {@link SizeBasedJoinOrderOptimizer} using the
 * {@link com.selrobex.drasator.plan.optimizer.BranchAndBoundOptimizer }.
 * </p>
 *
 */
final class StarJoinDecompositionBasedOptimizer implements JoinOrderOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(StarJoinDecompositionBasedOptimizer.class);

    /**
     * This is constant true, so stars of three or more scans always become n-ary joins. Only
     * two-scan stars take the binary-tree path.
     */
    private static final boolean USE_NARY_JOINS = true;

    private final JoinOrderOptimizer mBaseOptimizer = new SizeBasedJoinOrderOptimizer(new BranchAndBoundOptimizer());

    /**
     * Create star joins on the given nodes. Estimate and drop too large ones.
     *
     * @param theStars                        Decomposition
     * @param theReader                       Reader
     * @param theMaxPermittedStarJoinCardinality The maximum estimated cardinality (total number of
     *                                        query results) for a star join to stay assembled.
     * @return the built star joins
     * @throws com.selrobex.drasator.index.IndexException If reading statistics does not work
     */
    private List<PlanNode> createStarJoins(final List<ScanNode[]> theStars, final IndexReader theReader,
                                           final double theMaxPermittedStarJoinCardinality) throws IndexException {

        List<PlanNode> aJoins = Lists.newArrayListWithExpectedSize(theStars.size());

        for (ScanNode[] aStar : theStars) {
            // A single-scan star is passed through unchanged and never triggers a statistics
            // lookup.
            if (aStar.length == 1) {
                aJoins.add(aStar[0]);
                continue;
            }

            final List<ScanNode> aStarJoin = Arrays.asList(aStar);
            final double aStarCardinality = theReader.getStatistics().getCardinality(aStarJoin, theReader);

            // Whooaa! This will be a huge join: do not collapse to a star join
            if (aStarCardinality > theMaxPermittedStarJoinCardinality) {
                // The scans are added individually so the base optimizer can still order them
                // freely among the other operators.
                aJoins.addAll(aStarJoin);
            }
            else {
                final PlanNode aOptimized = optimizeStarJoin(aStarJoin, theReader);
                aJoins.add(aOptimized);
            }
        }
        return aJoins;
    }

    /**
     * Helper method to separate scans from other operators.
     *
     * @param theOperators  Operators to separate
     * @return  Two lists of operators, <p>a) the ScanNode objects and b) the rest</p>
     */
    private Pair<List<ScanNode>, List<PlanNode>> separateOutScans(final Collection<PlanNode> theOperators) {
        //lists with estimated initial sizes
        List<ScanNode> aScans = Lists.newArrayListWithExpectedSize(theOperators.size());
        List<PlanNode> aOthers = Lists.newArrayListWithExpectedSize(2);

        for (PlanNode aNode : theOperators) {
            if (aNode.getType().equals(PlanNodeType.Scan)) {
                aScans.add((ScanNode) aNode);
            }
            else {
                aOthers.add(aNode);
            }
        }
        return Pair.create(aScans, aOthers);
    }

    @Override
    public PlanNode optimize(final List<PlanNode> theOperators, final IndexReader theReader) {
        // With two or fewer operators there is nothing to decompose.
        if (theOperators.size() <= 2) {
            return mBaseOptimizer.optimize(theOperators, theReader);
        }

        final Pair<List<ScanNode>, List<PlanNode>> aPartition = separateOutScans(theOperators);
        // Only scans take part in star decomposition. The other operators bypass it and rejoin the
        // list at the final base optimization.
        final RDFQueryGraph aQueryGraph = new RDFQueryGraph(aPartition.first);
        final List<ScanNode[]> aStars = aQueryGraph.getSubjectStarSubgraphs();

        // The star cap is min(1.5 × whole-query estimate, 1e6). For example, an estimate of 4000
        // gives 6000, and an estimate of 2e6 gives 1e6.
        try {
            /*
             * estimate maximum cardinality for permissible star joins by the total 
             * estimated query result size (with a tick or two). 
             * Basically we fire down any star joins which seem too big compared to the
             * general erratic behavior of the statistics... that's to stay on the safe side
             */
            double aMaxPermittedStarJoinCardinality =
                    Math.min(1.5 * theReader.getStatistics().getCardinality(theOperators, theReader), 1e6);

            // make and optimize the star joins
            final List<PlanNode> aStarJoins = createStarJoins(aStars, theReader, aMaxPermittedStarJoinCardinality);

            // This is the fresh list built by separateOutScans, so appending to it leaves
            // theOperators untouched. Star joins are placed after the non-scan operators.
            List<PlanNode> aJoined = aPartition.second;
            aJoined.addAll(aStarJoins);
            // optimize once more with the base optimizer to produce an optimal join arrangement
            return mBaseOptimizer.optimize(aJoined, theReader);
        }
        catch (IndexException e) {
            LOGGER.error("Something wrong with selectivity statistics, resorting to the base optimization", e);
            // Any partially built star joins are discarded, and the original operators are
            // optimized as given.
            return mBaseOptimizer.optimize(theOperators, theReader);
        }
    }

    /**
     * Builds a join over the scans of a single star.
     *
     * @param theOperators the scans of the star
     * @param theReader the index reader
     * @return A Join node, or repackaged scan node (a NaryJoinPlanNode)
     * @throws IndexException  if reading statistics fails
     */

    private PlanNode optimizeStarJoin(final List<ScanNode> theOperators, final IndexReader theReader)
            throws IndexException {
        // get(0) requires a non-empty list. This method is only reached with stars of at least two
        // scans.
        final int aJoinKey = getMergeJoinKey(theOperators);

        final Costs aCoster = Costs.newBuilder(theReader, null).build(); //null means there is no var info
        // Stars whose scans do not all share the subject key fall back to plain join ordering, and
        // the coster is not applied to them.
        if (aJoinKey == -1) { // no common join key, so just run the basic optimizer
            return mBaseOptimizer.optimize(Lists.newArrayList(theOperators), theReader);
        }

        PlanNode aResultingJoin = null;
        // Two-scan stars become a binary join even when n-ary joins are enabled.
        if (USE_NARY_JOINS && theOperators.size() > 2) {
            aResultingJoin = createNaryJoin(theOperators, aJoinKey);
        }
        else {
            aResultingJoin = createBinaryJoinTree(theOperators, theReader);
        }

        return aCoster.costOf(aResultingJoin);
    }

    private PlanNode createNaryJoin(List<ScanNode> theOperators, int aJoinKey) {
        return PlanNodes.naryJoin(theOperators.toArray(new PlanNode[theOperators.size()]),
                                  aJoinKey);
    }

    /**
     * Try to make good use of the propertystatistics by joining quasi functional properties with the
     * other properties in the star join.
     *
     * @param theOperators the scans of the star
     * @param theReader the index reader
     * @return A binary join tree as a root node
     * @throws IndexException in index errors
     */
    private PlanNode createBinaryJoinTree(final List<ScanNode> theOperators, final IndexReader theReader)
            throws IndexException {
        final PropertyStatistics aPropStats = theReader.getStatistics().getPropertyStatistics();
        PlanNode aRoot = null;

        // separate the function-ish properties and the properties which we have no information about
        List<ScanNode> aFuncScans = Lists.newArrayListWithExpectedSize(theOperators.size());
        List<ScanNode> aNonFuncScans = Lists.newArrayListWithExpectedSize(theOperators.size());

        for (final PlanNode aOp : theOperators) {
            final ScanNode aScan = (ScanNode) aOp;
            Variable aProp = aScan.getPredicate();
            // A scan counts as functional only if its predicate is constant and the predicate is
            // either quasi-functional or the object is constant. An unbound predicate always goes
            // to the non-functional side.
            if (aProp.hasValue()
                    && (aPropStats.isQuasiFunctional(aProp.getIndex()) || aScan.getObject().hasValue())) {
                aFuncScans.add(aScan);
            }
            else {
                aNonFuncScans.add(aScan);
            }
        }

        // Interleaving needs about one functional scan per non-functional scan. For example, 4
        // non-functional and 2 functional (4 > 3) fall back, while 3 and 2 are interleaved.
        if (aNonFuncScans.size() > aFuncScans.size() + 1) {
            //not much separation of the operators, going to use the base optimizer
            //... the clauses might just be independent of each other
            return mBaseOptimizer.optimize(Lists.newArrayList(theOperators), theReader);
        }

        //simply rely on the number of constants and the IS_Index's values to calculate base costs upfront
        // needed for ordering non functional scans
        for (PlanNode aOp : theOperators) {
            // Costs must be assigned before sorting because CostComparator compares them.
            Costs.assignCost(theReader, aOp);
        }
        Collections.sort(aNonFuncScans, new CostComparator());
        Collections.sort(aFuncScans, new CostComparator());

        // interleave the functional scans with the non-functional ones
        final Iterator<ScanNode> aFuncScanIter = aFuncScans.iterator();

        // This builds a left-deep tree alternating the two groups in cost order, e.g. N1, F1, N2,
        // F2. Leftover functional scans go on top.
        for (ScanNode aNonFuncScan : aNonFuncScans) {
            if (aRoot == null) {
                aRoot = aNonFuncScan;
            }
            else {
                aRoot = OptimizerUtil.createJoin(theReader.getOrders(), aNonFuncScan, aRoot);
            }

            if (aFuncScanIter.hasNext()) {
                final ScanNode aFuncScan = aFuncScanIter.next();
                aRoot = OptimizerUtil.createJoin(theReader.getOrders(), aFuncScan, aRoot);
                Costs.assignCost(theReader, aRoot);
            }
        }
        while (aFuncScanIter.hasNext()) {
            final ScanNode aFuncScan = aFuncScanIter.next();
            // aRoot is still null here only when there were no non-functional scans.
            if (aRoot == null) {
                aRoot = aFuncScan;
            }
            else {
                aRoot = OptimizerUtil.createJoin(theReader.getOrders(), aFuncScan, aRoot);
            }
            Costs.assignCost(theReader, aRoot);

        }
        // This is never null for a non-empty input, because every scan lands in one of the two
        // lists.
        return aRoot;
    }

    /**
     * Tests if the scans share a join key at the subject node.
     *
     * @param theScans the scans to test
     * @return -1 if not a Merge join
     */
    private int getMergeJoinKey(List<ScanNode> theScans) {
        // The candidate key is the first scan's subject variable name. Every pair of scans must be
        // merge-joinable on it, which is quadratic in the star size.
        int aJoinVar = theScans.get(0).getSubject().getName();

        for (int i = 0; i < theScans.size() - 1; i++) {
            for (int j = i + 1; j < theScans.size(); j++) {
                final ScanNode aLeft = theScans.get(i);
                final ScanNode aRight = theScans.get(j);
                if (!OptimizerUtil.canMergeJoin(aJoinVar, aLeft, aRight)) {
                    // A single incompatible pair rejects merge joining for the whole star.
                    return -1;
                }
            }
        }
        return aJoinVar;
    }
}
