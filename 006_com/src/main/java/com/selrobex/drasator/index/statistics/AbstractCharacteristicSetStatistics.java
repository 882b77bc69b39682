package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.Iterables2;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.EdgeImpl;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.openrdf.model.vocabulary.RDF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Abstract base class for indexes supporting RDF: SelectivityStatistics which implements
 * selectivity estimation, based on the characteristic sets.
 */
public abstract class AbstractCharacteristicSetStatistics extends AbstractStatistics implements SelectivityStatistics {

    /**
     * Logging support
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractCharacteristicSetStatistics.class);

    /**
     * The characteristic sets for the index
     */
    private AbstractCharacteristicSets mCharacteristicSets;

    /**
     * The object statistics (pair / triple counts)
     */
    private ObjectStatistics mObjStatistics;

    /**
     * The statistics for individual properties
     */
    private PropertyStatistics mPropStatistics;

    /**
     * The ID of the rdf:type property
     */
    private final long mRDFTypeID;


    /**
     * Create a new AbstractCharacteristicSetStatistics
     *
     * @param theIndex the index
     */
    public AbstractCharacteristicSetStatistics(Index theIndex) {
        super(theIndex);

        mPropStatistics = null;
        mObjStatistics = null;

        mCharacteristicSets = null;

        // Without an index or its mappings, a fixed sentinel ID is used, so rdf:type scans are not
        // recognised by ID.
        if (theIndex != null && theIndex.getMappings() != null) {
            mRDFTypeID = theIndex.getMappings().getID(RDF.TYPE);
        }
        else {
            mRDFTypeID = -3;
        }
    }

    public AbstractCharacteristicSets getCharacteristicSets() {
        return mCharacteristicSets;
    }

    protected void setCharacteristicSets(final AbstractCharacteristicSets theSets) {
        mCharacteristicSets = theSets;
    }

    @Override
    public PropertyStatistics getPropertyStatistics() throws IndexException {
        assertNotClosed();
        // Never returns null. Before a rebuild or read, a fresh empty instance is returned each
        // call and not stored.
        return mPropStatistics == null ? new PropertyStatistics() : mPropStatistics;
    }

    protected void setPropertyStatistics(final PropertyStatistics theStats) {
        mPropStatistics = theStats;
    }

    @Override
    public ObjectStatistics getObjectStatistics() throws IndexException {
        assertNotClosed();
        return mObjStatistics == null ? new ObjectStatistics(0, 0) : mObjStatistics;
    }

    protected void setObjectStatistics(final ObjectStatistics theStats) {
        mObjStatistics = theStats;
    }

    /**
     * Returns the estimated cardinality of the join of the given plan nodes
     *
     * @param theOperators the operators to join
     * @param theReader    the index reader
     * @return the estimated join cardinality
     */
    @Override
    public double getCardinality(final Collection<? extends PlanNode> theOperators, IndexReader theReader) throws IndexException {
        assertNotClosed();
        // A single operator needs no join estimate, so its own cardinality is returned without
        // building graphs.
        if (theOperators.size() == 1) {
            return theOperators.iterator().next().getCardinality();
        }

        try {
            SimpleJoinGraph aJoinGraph = new SimpleJoinGraph();
            RDFQueryGraph aRDFGraph = new RDFQueryGraph();

            buildGraphs(theOperators, aJoinGraph, aRDFGraph);

            // TODO FIXME: Check that scan is not only with a predicate bound
            ScanNode aScanWithMostSelectiveConstant = getScanWithMostSelectiveConstant(theOperators, theReader);

            // List of vectors - according to the MDF algorithm, estimated subgraphs are merged into the same vector
            // Initially, we estimate star joins
            List<EstimatedNodes> aEstimatedPart = estimateSubjectStarJoins(theReader, aRDFGraph, aJoinGraph, aScanWithMostSelectiveConstant);

            // TODO: Refactor so that EstimatedNodes know their cardinality or remove the EstimatedNodes class
            // FIXME: Right now, records future cardinality into a surely non-existing value - cardinality is recomputed when merge happens
            EstimatedNodes aEstimatedStarJoins = new EstimatedNodes(aEstimatedPart, -1);

            // Other nodes are initially left outside any part - these are initial parts themselves
            initNotEstimatedNodes(aJoinGraph, aEstimatedStarJoins, aEstimatedPart);

            // Estimate the rest, the remaining after star joins (no more Subject-Subject joins, Subject-Object chains and Object-Object  explicit joins)
            estimateRest(aEstimatedPart, aJoinGraph, aScanWithMostSelectiveConstant, theReader);

            // Finally, return the product of the estimates of all remaining parts
            double aResultingCardinality = 1;
            // Parts left unmerged are disconnected, so their estimates multiply as a cross
            // product. An empty list yields 1.
            for (EstimatedNodes aEst : aEstimatedPart) {
                aResultingCardinality *= aEst.getCardinality();
            }

            return aResultingCardinality;
        }
        catch (Exception e) {
            LOGGER.error("Exception occurred during cardinality estimation", e);
            return 1;
        }
    }

    private void initNotEstimatedNodes(SimpleJoinGraph theJoinGraph, EstimatedNodes theEstimatedStarJoins, Collection<EstimatedNodes> theEstimatedList) {
        // Nodes not covered by any star become their own part, carrying their own cardinality.
        for (PlanNode aNode : Sets.difference(theJoinGraph.getGraph().getVertices(), theEstimatedStarJoins.getNodes())) {
            theEstimatedList.add(new EstimatedNodes(Collections.singletonList(aNode), aNode.getCardinality()));
        }
    }

    /**
     * Repeats until no part can absorb a neighbour. The loop breaks after every merge because the
     * merge removed an element from the list being iterated. Each merge lowers the number of parts
     * by one, so the loop terminates.
     */
    private void estimateRest(List<EstimatedNodes> theEstimatedParts, SimpleJoinGraph theJoinGraph, ScanNode theScanWithTheMostSelectiveConstant, IndexReader theReader) {
        boolean aFixpoint;
        do {
            aFixpoint = true;
            for (EstimatedNodes aEstimatedPart : theEstimatedParts) {
                // Try to expand
                if (expandEstimated(aEstimatedPart, theEstimatedParts, theJoinGraph, theScanWithTheMostSelectiveConstant, theReader)) {
                    aFixpoint = false;
                    break;
                }
            }
        }
        while (!aFixpoint);
    }

    private boolean expandEstimated(final EstimatedNodes thePart, Collection<EstimatedNodes> theEstimatedParts, SimpleJoinGraph theJoinGraph, ScanNode theScanWithTheMostSelectiveConstant, IndexReader theReader) {
        for (PlanNode aEstimatedNode : thePart.getNodes()) {
            for (Edge<PlanNode, Integer> aJoin : theJoinGraph.getGraph().getIncidentEdges(aEstimatedNode)) {
                // Search for other estimated parts - if found on the other end, merge the other estimated part into the  part.. and so on, until the same predicate does not hold anymore
                final PlanNode aJoined = aJoin.getOtherEnd(aEstimatedNode);
                // Every join graph vertex is in some part (stars plus singletons), so failing to
                // find the other end throws. getCardinality then turns the exception into 1.
                if (!thePart.contains(aJoined)) {
                    // The other end is found in another estimated NODE, merge the two together
                    Optional<EstimatedNodes> aAnotherPart = Iterables.tryFind(theEstimatedParts, new Predicate<EstimatedNodes>() {
                        @Override
                        public boolean apply(EstimatedNodes thePart) {
                            return thePart.contains(aJoined);
                        }
                    });
                    if (aAnotherPart.isPresent()) {
                        mergeEstimated(thePart, aAnotherPart.get(), theJoinGraph, theScanWithTheMostSelectiveConstant, theReader);
                        theEstimatedParts.remove(aAnotherPart.get());
                        return true;
                    }
                    else {
                        // TODO FIXME
                        throw new IllegalStateException("Encountered a plan node which is not in any estimated part of the scope");
                    }
                }
            }
        }
        return false;
    }

    private void mergeEstimated(EstimatedNodes thePartOne, EstimatedNodes thePartTwo, SimpleJoinGraph theJoinGraph, ScanNode theScanWithTheMostSelectiveConstant, IndexReader theReader) {
        // Uses the smallest estimate over all edges linking the two parts, with MAX_VALUE as the
        // "no edge seen" marker. If no edge links them, the merge throws.
        double aLowestCardinality = Double.MAX_VALUE;
        for (PlanNode aEstimatedNode : thePartOne.getNodes()) {
            for (Edge<PlanNode, Integer> aJoin : theJoinGraph.getGraph().getIncidentEdges(aEstimatedNode)) {
                // Search for other estimated parts - if found on the other end, merge the other estimated part into the  part.. and so on, until the same predicate does not hold anymore
                final PlanNode aJoined = aJoin.getOtherEnd(aEstimatedNode);
                if (thePartTwo.contains(aJoined)) {
                    aLowestCardinality = Math.min(aLowestCardinality, estimateJoinCardinality(aJoin, thePartOne, thePartTwo, theScanWithTheMostSelectiveConstant, theReader));
                }
            }
        }
        if (aLowestCardinality < Double.MAX_VALUE) {
            thePartOne.addAll(thePartTwo, aLowestCardinality);
        }
        else {
            throw new IllegalArgumentException("The two collections of estimated nodes are disconnected");
        }
    }

    private ScanNode getScanWithMostSelectiveConstant(final Collection<? extends PlanNode> theOperators, IndexReader theReader) throws IndexException {
        ScanNode aResult = null;

        for (PlanNode aOp : theOperators) {
            final ScanNode aScan = PlanNodes.asScan(aOp);
            if (aScan != null && (aScan.getObject().hasValue() || aScan.getSubject().hasValue())) {
                // Keeps the scan with the lowest bound selectivity, and the earlier one on ties.
                // Only scans with a bound subject or object qualify, so the result is null when
                // none do.
                aResult = aResult == null ? aScan : getCardMultPower(aScan) < getCardMultPower(aResult) ? aScan : aResult;
            }
        }

        return aResult;
    }

    /**
     * When both subject and object are bound, the subject selectivity is used.
     */
    private double getCardMultPower(ScanNode theScan) {

        if (theScan.getSubject().hasValue()) {
            return theScan.getBoundSubjectSelectivity();
        }
        else if (theScan.getObject().hasValue()) {
            return theScan.getBoundObjectSelectivity();
        }
        else {
            throw new IllegalArgumentException("The scan has neither subject or object bound, should not be passed into this function");
        }
    }

    /**
     * Estimates a chain join where theLeft's object equals theRight's subject. Each side yields a
     * selectivity and a preference weight; the higher weight wins. On a tie, whichever side has a
     * selectivity wins, and if both do, the smaller one. Returns -1 when neither side applies, and
     * the caller then falls back to index-wide object-subject statistics.
     */
    private double estimateChainCardinality(ScanNode theLeft, ScanNode theRight, double theLeftPartCardinality, double theRightPartCardinality, ScanNode theScanWithMostSelectiveConstant) throws IndexException {

        // Check character of read operations - consider their join (Left.Object = Right.Subject):
        PropertyStatistics aPropertyStats = getPropertyStatistics();

        double aRightBasedSelectivity = -1;
        double aLeftBasedSelectivity = -1;
        int aLeftPreferenceWeight = 0, aRightPreferenceWeight = 0;

        double aCrossCardinality = theLeftPartCardinality * theRightPartCardinality;

        // Compute a selectivity for the Right scan
        if (theRight.getPredicate().hasValue()) {
            if (aPropertyStats.isQuasiFunctional(theRight.getPredicate().getIndex())) {
                // Functional - the join is selective, get selectivity of the bound subject (most precise) or inverted average value of occurrences (if not)
                aRightPreferenceWeight = theRight == theScanWithMostSelectiveConstant ? 3 : 2;
                // Weight 3 for the most selective constant scan, otherwise 2. For example, a right
                // scan of cardinality 100 gives 1/100 = 0.01, and parts of 20 and 50 rows (cross
                // 1000) give 10.
                aRightBasedSelectivity = theRight == theScanWithMostSelectiveConstant ? getCardMultPower(theRight) / theRight.getCardinality() :
                        1.0 / theRight.getCardinality();
            }
            else if (theRight.getObject().hasValue()) {
                // This is a pure "INBOUND" scan, the error should get reduced if more than 1 :(
                aRightPreferenceWeight = theRight == theScanWithMostSelectiveConstant ? 3 : 1;
                aRightBasedSelectivity = theRight == theScanWithMostSelectiveConstant ? getCardMultPower(theRight) / theRight.getCardinality() :
                        1.0 / theRight.getCardinality();
            }
        }
        else if (theRight.getObject().hasValue()) {
            aRightPreferenceWeight = theRight == theScanWithMostSelectiveConstant ? 2 : 1;
            aRightBasedSelectivity = theRight == theScanWithMostSelectiveConstant ? getCardMultPower(theRight) / theRight.getCardinality() :
                    1.0 / theRight.getCardinality();
        }

        // Compute a selectivity for the Left scan
        if (theLeft.getPredicate().hasValue()) {
            if (theLeft.getSubject().hasValue()) {
                aLeftPreferenceWeight = theLeft == theScanWithMostSelectiveConstant ? 2 : 1;
                aLeftBasedSelectivity = theLeft == theScanWithMostSelectiveConstant ? getCardMultPower(theLeft) / theLeft.getCardinality() :
                        1.0 / theLeft.getCardinality();
            }
            else if (theLeft.getPredicate().getIndex() != mRDFTypeID) {
                aLeftPreferenceWeight = 1;
                aLeftBasedSelectivity = 1.0 / theLeft.getCardinality();
            }
        }
        else if (theLeft.getObject().hasValue()) {
            aLeftPreferenceWeight = theLeft == theScanWithMostSelectiveConstant ? 2 : 1;
            aLeftBasedSelectivity = theLeft == theScanWithMostSelectiveConstant ? getCardMultPower(theLeft) / theLeft.getCardinality() :
                    1.0 / theLeft.getCardinality();
        }

        // Negative selectivities mean "no estimate", so after the weights tie, only the side with
        // a non-negative value is used.
        if (aRightPreferenceWeight > aLeftPreferenceWeight) {
            return aRightBasedSelectivity * aCrossCardinality;
        }
        else if (aRightPreferenceWeight < aLeftPreferenceWeight) {
            return aLeftBasedSelectivity * aCrossCardinality;
        }
        else if (aLeftBasedSelectivity >= 0 && aRightBasedSelectivity < 0) {
            return aLeftBasedSelectivity * aCrossCardinality;
        }
        else if (aLeftBasedSelectivity < 0 && aRightBasedSelectivity >= 0) {
            return aRightBasedSelectivity * aCrossCardinality;
        }
        else if (aLeftBasedSelectivity >= 0 && aRightBasedSelectivity >= 0) {
            return Math.min(aLeftBasedSelectivity, aRightBasedSelectivity) * aCrossCardinality;
        }
        else {
            return -1;
        }
    }

    /**
     * Orients the edge so its start lies in part one. The left and right cardinalities passed on
     * then match the scans at each end.
     */
    private double estimateJoinCardinality(final Edge<PlanNode, Integer> theJoin, EstimatedNodes thePartOne, EstimatedNodes thePartTwo, final ScanNode theScanWithMostSelectiveConstant, final IndexReader theReader) {
        if (thePartOne.contains(theJoin.getStart()) && thePartTwo.contains(theJoin.getEnd())) {
            return estimateJoinCardinality(theJoin, thePartOne.getCardinality(), thePartTwo.getCardinality(), theScanWithMostSelectiveConstant, theReader);
        }
        else if (thePartTwo.contains(theJoin.getStart()) && thePartOne.contains(theJoin.getEnd())) {
            final Edge<PlanNode, Integer> aFlipped = new EdgeImpl<PlanNode, Integer>(theJoin.getLabel(), theJoin.getEnd(), theJoin.getStart());
            return estimateJoinCardinality(aFlipped, thePartOne.getCardinality(), thePartTwo.getCardinality(), theScanWithMostSelectiveConstant, theReader);
        }
        else {
            throw new IllegalStateException("Illegal attempt to estimate the join cardinality");
        }
    }

    private double estimateJoinCardinality(final Edge<PlanNode, Integer> theJoin, double theLeftPartCardinality, double theRightPartCardinality, final ScanNode theScanWithMostSelectiveConstant, final IndexReader theReader) {
        try {
            return _estimateJoinCardinality(theJoin, theLeftPartCardinality, theRightPartCardinality, theScanWithMostSelectiveConstant, theReader);
        }
        catch (IndexException e) {
            LOGGER.error("Error during cardinality estimation", e);
            // An index failure in one join estimate returns 0.5 as its cardinality instead of
            // aborting the merge.
            return 0.5;
        }
    }

    // Having joins with both arguments already fixed - estimate the join selectivity
    private double _estimateJoinCardinality(final Edge<PlanNode, Integer> theJoin, double theLeftPartCardinality, double theRightPartCardinality, final ScanNode theScanWithMostSelectiveConstant, final IndexReader theReader) throws IndexException {
        double aSelectivity = 1;

        double aCrossProductCardinality = theLeftPartCardinality * theRightPartCardinality;

        final PlanNode aLeft = theJoin.getStart();
        final PlanNode aRight = theJoin.getEnd();

        // TODO: DDD: Q: Do we want to support non-scan plannodes on joins? probably not yet


        final ScanNode aLeftScan = PlanNodes.asScan(aLeft);
        final ScanNode aRightScan = PlanNodes.asScan(aRight);

        boolean aBothScans = aLeftScan != null && aRightScan != null;

        boolean aSOJoin = false, aOOJoin = false;

        final int aVar = theJoin.getLabel();

        // TODO: Implement better way of handling joins - otherwise, the stats might get confused by scans which themselves do joins

        if (aLeft.getSubjectVars().contains(aVar) && aRight.getObjectVars().contains(aVar)) {
            // Subject-Object Join
            aSOJoin = true;

            if (aBothScans) {
                // Method: Get max distinct values - or .. for functional ones, just count of their cardinalities

                double aChainCardinality = estimateChainCardinality(aRightScan, aLeftScan, theRightPartCardinality, theLeftPartCardinality, theScanWithMostSelectiveConstant);
                if (aChainCardinality >= 0) {
                    return aChainCardinality;
                }
            }
        }
        else if (aLeft.getObjectVars().contains(aVar) && aRight.getSubjectVars().contains(aVar)) {
            // Object-Subject join - reversed
            aSOJoin = true;

            if (aBothScans) {
                // Method: Get max distinct values - or .. for functional ones, just count of their cardinalities
                double aChainCardinality = estimateChainCardinality(aLeftScan, aRightScan, theLeftPartCardinality, theRightPartCardinality, theScanWithMostSelectiveConstant);

                if (aChainCardinality >= 0) {
                    return aChainCardinality;
                }
            }
        }
        else if (aLeft.getObjectVars().contains(aVar) && aRight.getObjectVars().contains(aVar)) {
            // Object-Object join
            aOOJoin = true;

        }
        else {
            // Are not supported here anymore
        }

        if (aOOJoin) {
            // TODO: What if it's not a simple join on rdf:type?
            // DDD: A right approach - consider OO cardinalities instead

            Variable aSharedProp = null;
            if (aBothScans && aLeftScan.getPredicate().hasValue() && aRightScan.getPredicate().hasValue() &&
                   (aLeftScan.getPredicate().getIndex() == aRightScan.getPredicate().getIndex())) {
                // Both have the bound predicate that is same - scale it by the number of all triples having same value
                aSharedProp = aLeftScan.getPredicate();
                double aOOCard = getPropertyStatistics().getObjectObjectCardinality(aSharedProp.getIndex());
                if (aOOCard > 0) {
                    // Get the number of triples
                    long aCount = EstimateCardinality.getCardinality(theReader, new Variable(0), aSharedProp, new Variable(1));

                    // Do some sanity check here - the OOCard should be equal or less to the Prop(Stats)Card
                    aSelectivity = aCount > 0 ? aOOCard / (Math.pow(aCount, 2)) : 0;
                }
            }
            else {
                // OO: Not a rdf:type followed by another rdf:type object object join, consider the overall index OO number of pairs / triples
                aSelectivity *= getObjectStatistics().getObjectObjectCardinality() / Math.pow(theReader.size(), 2);
            }
        }
        else if (aSOJoin) {
            // Subject-Object or Object-Subject join, both are possible to be selective
            aSelectivity *= getObjectStatistics().getObjectSubjectCardinality() / Math.pow(theReader.size(), 2);
        }

        // A join matching none of the shapes keeps selectivity 1 and so yields the full cross
        // product.
        return aSelectivity * aCrossProductCardinality;
    }

    private List<EstimatedNodes> estimateSubjectStarJoins(IndexReader theReader, RDFQueryGraph theRDFGraph, SimpleJoinGraph theJoinGraph, final ScanNode theScanWithMostSelectiveConstant) {
        final List<EstimatedNodes> aEstimatedList = Lists.newArrayListWithExpectedSize(theJoinGraph.getGraph().getVertices().size());

        final AbstractCharacteristicSets aCharSets = getCharacteristicSets();
        for (ScanNode[] aStar : theRDFGraph.getSubjectStarSubgraphs(2)) {
            Iterable<ScanNode> aStarScans = Iterables2.forArray(aStar);

            // TODO: percentage estimate for 1-sized parts?
            double aStarCard = aCharSets != null ?
                    aCharSets.cardinality(theReader, aStarScans, new Predicate<ScanNode>() {
                        @Override
                        public boolean apply(ScanNode theScan) {
                            return theScan == theScanWithMostSelectiveConstant;
                        }
                    }) : defaultStarJoinCardinality(aStarScans);


            // Handle the case if the stats cannot give a number
            if (aStarCard < 0) {
                LOGGER.debug("No statistics available for: " + Arrays.toString(aStar));
                // TODO: Other star join heuristics? Based on which scan
                aStarCard = smallStarJoinCardinality(aStarScans, theReader);
            }


            // TODO: may use ScanNode.getFullCardinality() and create a second Pair.of(s3<VAR>, p3, o? <VAR>) and join them in simple join graph?
            // TODO: this is an optimized version. Create an EstimatedNodes class for each such estimation.
            aEstimatedList.add(new EstimatedNodes(aStarScans, aStarCard));
        }

        return aEstimatedList;
    }

    /**
     * Fallback when no characteristic sets are set: the largest scan cardinality in the star,
     * never below 1.
     */
    private double defaultStarJoinCardinality(Iterable<ScanNode> theStarJoin) {
        double aCard = 1;
        for (ScanNode aScan : theStarJoin) {
            aCard = Math.max(aCard, aScan.getCardinality());
        }
        return aCard;
    }

    private double smallStarJoinCardinality(Iterable<ScanNode> theStarJoin, IndexReader theReader) {
        // An empty star yields Double.MAX_VALUE.
        double aCard = Double.MAX_VALUE;
        for (ScanNode aScan : theStarJoin) {
            aCard = Math.min(aCard, aScan.getCardinality());
        }
        return aCard;
    }

    private void buildGraphs(Collection<? extends PlanNode> theOperators, SimpleJoinGraph theJoinGraph, RDFQueryGraph theRDFGraph) {

        for (PlanNode aOp : theOperators) {
            final ScanNode aScan = PlanNodes.asScan(aOp);
            // Only scans with an unbound subject go into the RDF graph, so stars form over subject
            // variables. Every operator, scans or not, goes into the join graph.
            if (aScan != null && !aScan.getSubject().hasValue()) {
                theRDFGraph.addTriplePattern(aScan);
            }

            theJoinGraph.addPlanNode(aOp);
        }
    }

    /**
     * Rebuild the characteristic sets and the property and object statistics
     */
    public void rebuild(final Optional<PrintStream> theOutput) throws IndexException {

        IndexConnection aConn = getIndex().openConnection();
        final IndexReader aReader = aConn.getReader();

        try {
            // On an empty index nothing is computed, and the three statistics fields keep their
            // previous values.
            if (aReader.size() > 0) {
                // TODO: Put in a comment what each of those does
                long aIndexSize = EstimateCardinality.getCardinality(aReader, IndexOrder.SPO);
                long aCharSetProgress = aIndexSize;
                long aObjCountProgress = 2 * EstimateCardinality.getCardinality(aReader, IndexOrder.S);
                long aPropStatsProgress = 2 * EstimateCardinality.getCardinality(aReader, IndexOrder.P);
                long aObjStatsProgress = EstimateCardinality.getCardinality(aReader, IndexOrder.O);
                // The progress budget is the sum of the per-task estimates, all reported to the
                // shared monitor.
                long aMaxProgress = aCharSetProgress + aObjCountProgress + aPropStatsProgress + aObjStatsProgress;

                LOGGER.debug(String.format("Statistics progress Char Set: %,d Obj count: %,d Prop stats: %,d Obj stats: %,d", aCharSetProgress, aObjCountProgress, aPropStatsProgress, aObjStatsProgress));

                final ProgressMonitor aMonitor = ProgressMonitor
                        .builder("Computing statistics")
                        .maxProgress(aMaxProgress)
                        .output(theOutput.orNull())
                        .messageFormatter(ProgressMonitor.tpsFormatter(aIndexSize))
                        .build();

                // Compute the characteristic sets and the statistics concurrently
                ExecutionGroup
                        .concurrent(DrasatorExecutor.get())
                        .add(new Callable<Void>() {
                            public Void call() {
                                // Unlike the name suggests, not only CharacteristicSets get computed here but a selectivity estimation model is loaded
                                new SubjectCentricCharacteristicSetsComputation().compute(aReader, mCharacteristicSets, aMonitor);
                                return null;
                            }
                        })
                        .add(new Callable<Void>() {
                            public Void call() throws Exception {
                                mPropStatistics = new BasicStatisticsBuilder().computePropertyStatistics(aReader, aMonitor);

                                return null;
                            }
                        })
                        .add(new Callable<Void>() {
                            public Void call() throws Exception {
                                mObjStatistics = new BasicStatisticsBuilder().computeObjectStatistics(aReader, aMonitor);

                                return null;
                            }
                        })
                        .executeAndWait();



                aMonitor.stop();
            }
        }
        catch (Exception e) {
            // Any failure, including one from a concurrent task, surfaces as an IndexException.
            throw new IndexException(e);
        }
        finally {
            // Runs on success and failure alike, closing the reader before its connection.
            IndexUtils.closeQuietly(aReader);
            IndexUtils.closeQuietly(aConn);
        }
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // Each section is a presence byte (1 then payload, 0 when absent), property statistics
        // first and object statistics second. read() depends on this order. The characteristic
        // sets are not written here.
        if (mPropStatistics != null) {
            theWriter.writeByte((byte) 1);
            mPropStatistics.write(theWriter);
        }
        else {
            theWriter.writeByte((byte) 0);
        }

        if (mObjStatistics != null) {
            theWriter.writeByte((byte) 1);
            mObjStatistics.write(theWriter);
        }
        else {
            theWriter.writeByte((byte) 0);
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        // Starts from empty defaults, so an absent section leaves empty statistics rather than
        // null. Any flag byte other than 1 is treated as absent.
        mPropStatistics = new PropertyStatistics();
        mObjStatistics = new ObjectStatistics(0, 0);

        byte aPropStats = theReader.readByte();
        if (aPropStats == 1) {
            mPropStatistics.read(theReader);
        }

        byte aObjStats = theReader.readByte();
        if (aObjStats == 1) {
            mObjStatistics.read(theReader);
        }
    }
}
