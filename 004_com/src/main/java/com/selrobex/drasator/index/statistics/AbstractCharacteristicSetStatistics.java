/*
 * Estimates how many results a group of joined plan operators yields, using characteristic sets,
 * per-property, object, triple-pattern and index-size statistics, and writes or reads those
 * statistics as flagged byte sections. getCardinality runs preprocess for shortcuts, then
 * buildGraphs, estimates subject star joins, wraps every other join-graph node as its own part,
 * and greedily merges parts along join edges before multiplying the part estimates. Statistics
 * fields are shared by all calls and are filled by subclasses through the setters or by read; each
 * call keeps its own EstimationState. Any exception during estimation falls back to the largest
 * operator cardinality with RANDOM accuracy.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.google.common.base.MoreObjects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCharacteristicSetStatistics<CS extends CharacteristicSet, T extends CharacteristicSets<CS>> extends AbstractStatistics
    implements SelectivityStatistics {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractCharacteristicSetStatistics.class);

    /**
     * Upper bound on the estimation cache size, whatever the configured capacity.
     */
    private static final int MAX_CACHE_CAPACITY = 65536;

    /**
     * State with no star property paths, so passing it to the pairwise estimate turns the star
     * path correction into a no-op.
     */
    private static final EstimationState BLANK_STATE = new EstimationState(Collections.emptyList());

    /**
     * Null until a subclass sets it; estimateStarJoin then falls back to the largest node
     * cardinality.
     */
    protected T mCharacteristicSets = null;

    private PropertyStatistics mPropStatistics = PropertyStatistics.empty();

    private ObjectStatistics mObjStatistics = ObjectStatistics.empty();

    private TriplePatternStatistics mTPStatistics = TriplePatternStatistics.empty();

    private IndexSizeStatistics mSizeStatistics = IndexSizeStatistics.empty();

    /**
     * Either a bounded in-memory cache or a dummy, chosen once in the constructor.
     */
    private final UpdateableEstimationCache<EstimationKeys.KeyWithDataset> mEstimationCache;

    /**
     * Ctor
     *
     * @param theOptions
     */
    public AbstractCharacteristicSetStatistics(Metadata theOptions) {
        // A configured capacity of 100000 becomes 65536; zero or a negative value selects the
        // dummy cache instead.
        final int aCacheCapacity = theOptions.get(IndexOptions.CARDINALITY_CACHE_CAPACITY);
        mEstimationCache = aCacheCapacity > 0
                           ? InMemoryEstimationCache.simple(Math.min(MAX_CACHE_CAPACITY, aCacheCapacity))
                           : UpdateableEstimationCache.dummy(); 
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateableEstimationCache<EstimationKeys.KeyWithDataset> getEstimationCache() {
    	return mEstimationCache;
    }
    
    /**
     * @return triple pattern statistics
     */
    @Override
    public TriplePatternStatistics getTriplePatternStatistics() {
        assertNotClosed();
        return mTPStatistics;
    }

    /**
     * Set triple pattern statistics
     *
     * @param theTriplePatternStatistics
     */
    protected void setTriplePatternStatistics(final TriplePatternStatistics theTriplePatternStatistics) {
        assert theTriplePatternStatistics != null;
        mTPStatistics = theTriplePatternStatistics;
    }

    /**
     * @return index size statistics
     */
    @Override
    public IndexSizeStatistics getIndexSizeStatistics() {
        assertNotClosed();
        return mSizeStatistics;
    }

    protected void setIndexSizeStatistics(final IndexSizeStatistics theSizeStatistics) {
        assert theSizeStatistics != null;
        mSizeStatistics = theSizeStatistics;
    }

    /**
     * @return a {@link CharacteristicSet} representing all property index pairs in the database.
     */
    public T getCharacteristicSets() {
        return mCharacteristicSets;
    }

    /**
     * Set characteristic sets
     *
     * @param theSets
     */
    protected void setCharacteristicSets(T theSets) {
        assert theSets != null;
        mCharacteristicSets = theSets;
    }

    /**
     * @return the property statistics
     */
    @Override
    public PropertyStatistics getPropertyStatistics() {
        assertNotClosed();
        // Guards against a null field, which the setter's assert only catches when assertions are
        // enabled.
        return mPropStatistics == null ? PropertyStatistics.empty() : mPropStatistics;
    }

    protected void setPropertyStatistics(final PropertyStatistics theStats) {

        assert theStats != null;
        mPropStatistics = theStats;
    }

    /**
     * @return the object statistics
     */
    @Override
    public ObjectStatistics getObjectStatistics() {
        assertNotClosed();
        return mObjStatistics == null ? ObjectStatistics.empty() : mObjStatistics;
    }

    protected void setObjectStatistics(ObjectStatistics theStats) {
        assert theStats != null;
        mObjStatistics = theStats;
    }

    @Override
    public Cardinality getCardinality(final Iterable<? extends PlanNode> theOperators, final IndexReader theReader) {
        assertNotClosed();
        try {
            Accuracy aAccuracy = Accuracy.ACCURATE;

            // A known estimation here means a shortcut was taken: a zero-cardinality operator,
            // zero or one operator, or a plain pair join.
            final EstimationState aState = preprocess(theOperators, theReader);
            if (aState.mEstimation.isKnown()) {
                return aState.mEstimation;
            }

            buildGraphs(aState);
            final SimpleJoinGraph aJoinGraph = aState.mJoinGraph;
            final RDFQueryGraph aRDFGraph = aState.mQueryGraph;

            // Parts are filled in two steps: star joins first, then one part for each remaining
            // join-graph vertex.
            final List<EstimatedNodes> aEstimatedPart = Lists.newArrayListWithExpectedSize(aJoinGraph.getGraph().getVertices().size());
            estimateSubjectStarJoins(aState, theReader, aRDFGraph, aEstimatedPart);

            // Wrapper over all star parts, used only so initNotEstimatedNodes can skip nodes
            // already covered by a star join.
            final EstimatedNodes aEstimatedStarJoins = new EstimatedNodes(aEstimatedPart, Cardinality.UNKNOWN);
            initNotEstimatedNodes(aJoinGraph, aEstimatedStarJoins, aEstimatedPart);

            // Merges parts in place until no join links them or one part is left; parts that never
            // merge stay separate and are multiplied as a cross product.
            estimateRest(aState, aEstimatedPart, aJoinGraph, theReader);

            double aResultingCardinality = accountForStarPropertyPaths(aState);
            for (EstimatedNodes aEst : aEstimatedPart) {
                final Cardinality aPartCardinality = aEst.getCardinality();
                aResultingCardinality *= aPartCardinality.value();
                aAccuracy = Accuracy.takeLessAccurate(aAccuracy, aPartCardinality.accuracy());
            }

            return Cardinality.of(aResultingCardinality, aAccuracy);
        } catch (Exception e) {
            LOGGER.error("Exception occurred during cardinality estimation", e);
            // fallback in case of any problems
            return Cardinality.of(defaultCardinality(theOperators).value(), Accuracy.RANDOM);
        }
    }

    /**
     * As star properties paths aren't connected to the rest of the query, the result should be multiplied by their cardinality, divided by the path
     * "base" cardinality (this function calculates such corrective multiplier)
     *
     * @param theState
     */
    private double accountForStarPropertyPaths(EstimationState theState) {
        // Without star property paths the multiplier is neutral.
        if (theState.getStarPropertyPaths().isEmpty()) {
            return 1.0;
        }

        double aResult = 1.0;
        for (PropertyPathPlanNode aPP : theState.getStarPropertyPaths()) {
            // A path joined through either endpoint to another node is already counted by the join
            // estimate, so only fully detached paths add a factor.
            if (!propertyPathJoinedOn(aPP, aPP.getPathStart().getName(), theState.mJoinGraph) &&
                !propertyPathJoinedOn(aPP, aPP.getPathEnd().getName(), theState.mJoinGraph)) {
                // For example a path with cardinality 150 over an inner path of 100 multiplies the
                // result by 1.5.
                aResult *= aPP.getCardinality().value() / aPP.getPath().getCardinality().value();
            }
        }
        return aResult;
    }

    private boolean propertyPathJoinedOn(final PropertyPathPlanNode thePP, int theVar, SimpleJoinGraph theJoinGraph) {
        // Nodes that count as joins are those other than the path's own inner node that are not
        // themselves star property paths.
        return Iterables.any(theJoinGraph.getNodesForVariable(theVar), theOp -> theOp != thePP.getPath() && (
                !(theOp instanceof PropertyPathPlanNode) || !isStarPropertyPath((PropertyPathPlanNode) theOp)));
    }

    /**
     * Returns either a finished estimation or the operator list to estimate; star property paths
     * switch off every size shortcut.
     */
    private EstimationState preprocess(Iterable<? extends PlanNode> theOperators, IndexReader theReader) {
        int aSize = 0;
        Map<PlanNode, PropertyPathPlanNode> aPathToStarPPs = null;
        for (PlanNode aOp : theOperators) {
            // One empty operator makes the whole join empty, so estimation stops at zero.
            if (Doubles.compare(aOp.getCardinality().value(), 0) == 0) {
                return new EstimationState(Cardinality.of(0.0));
            }
            ++aSize;
            if (aOp instanceof PropertyPathPlanNode && isStarPropertyPath((PropertyPathPlanNode) aOp)) {
                PropertyPathPlanNode aPP = (PropertyPathPlanNode) aOp;
                // Identity map created lazily, keyed by each star path's inner path node so later
                // checks compare by reference.
                aPathToStarPPs = MoreObjects.firstNonNull(aPathToStarPPs, Maps.<PlanNode, PropertyPathPlanNode>newIdentityHashMap());
                aPathToStarPPs.put(aPP.getPath(), aPP);
            }
        }

        if (aPathToStarPPs == null) {
            //simple case
            switch (aSize) {
                case 0:
                    return new EstimationState(Cardinality.of(0.0));
                case 1:
                    // A single operator keeps its own cardinality and accuracy.
                    return new EstimationState(theOperators.iterator().next().getCardinality());
                case 2:
                    final Iterator<? extends PlanNode> aNodeIterator = theOperators.iterator();
                    final PlanNode aLeft = aNodeIterator.next();
                    final PlanNode aRight = aNodeIterator.next();

                    return estimateJoinCardinality(aLeft, aRight, theReader);
                default:
                    break;
            }
            // Three or more operators go through the full graph-based estimation.
            return new EstimationState(theOperators);
        }
        else {
            // Every property path, star or not, is replaced by its inner path so the graphs are
            // built over the inner nodes.
            List<PlanNode> aOperators = Lists.newArrayListWithExpectedSize(aSize);
            for (PlanNode aOp : theOperators) {
                if (aOp instanceof PropertyPathPlanNode) {
                    aOperators.add(((PropertyPathPlanNode) aOp).getPath());
                }
                else {
                    aOperators.add(aOp);
                }
            }

            EstimationState aState = new EstimationState(aOperators);
            aState.mPathToStarPPs = aPathToStarPPs;
            return aState;
        }
    }

    private EstimationState estimateJoinCardinality(PlanNode theLeft, PlanNode theRight, IndexReader theReader) {
        // Shared variables decide the join; none at all means a plain cross product.
        Set<Integer> aKeys = Sets.intersection(theLeft.getAllVars(), theRight.getAllVars());
        if (aKeys.isEmpty()) {
            // Cross product example: 20 and 30 rows give 600, with the less accurate of the two
            // accuracies.
            return new EstimationState(Cardinality.of(theLeft.getCardinality().value() * theRight.getCardinality().value(),
                                                      Accuracy.takeLessAccurate(theLeft.getCardinality().accuracy(),
                                                                                theRight.getCardinality().accuracy())));
        }
        if (theLeft instanceof ScanNode && theRight instanceof ScanNode) {
            final ScanNode aLeftScan = (ScanNode) theLeft;
            final ScanNode aRightScan = (ScanNode) theRight;
            // Two scans on the same subject variable form a two-scan star, estimated from
            // characteristic sets rather than pairwise statistics.
            if (aLeftScan.getSubject().isVariable() && aLeftScan.getSubject().getName() == aRightScan.getSubject().getName()) {
                return new EstimationState(estimateStarJoin(Arrays.asList(aLeftScan, aRightScan), theReader));
            }
        }

        // Only the first shared variable in the set's iteration order is used as join key; part
        // cardinalities equal node cardinalities, so the coefficient is 1.
        return new EstimationState(estimateJoinCardinality(BLANK_STATE, theLeft, theRight, aKeys.iterator().next(), theLeft.getCardinality().value(),
                                                           theRight.getCardinality().value(), theReader));
    }

    private boolean isStarPropertyPath(final PropertyPathPlanNode theNode) {
        // A star path has minimum length zero and variables at both ends.
        return theNode.getMinLength() == 0 && (theNode.getPathStart().isVariable() && theNode.getPathEnd().isVariable());
    }

    /**
     * True only for exactly one element; false on empty input.
     */
    private boolean singleton(final Iterable<? extends PlanNode> theOperators) {
        Iterator<?> aIter = theOperators.iterator();
        if (!aIter.hasNext()) {
            return false;
        }
        aIter.next();
        return !aIter.hasNext();
    }

    /**
     * Every join-graph vertex not inside a star part becomes a part of its own, carrying its own
     * cardinality.
     */
    private void initNotEstimatedNodes(SimpleJoinGraph theJoinGraph, EstimatedNodes theEstimatedStarJoins, Collection<EstimatedNodes> theEstimatedList) {
        theJoinGraph.getGraph()
                    .getVertices()
                    .stream()
                    .filter(theNode -> !theEstimatedStarJoins.getNodes().contains(theNode))
                    .map(theNode -> new EstimatedNodes(Collections.singletonList(theNode), theNode.getCardinality()))
                    .forEach(theEstimatedList::add);
    }

    private void estimateRest(final EstimationState theState, final List<EstimatedNodes> theEstimatedParts, final SimpleJoinGraph theJoinGraph,
                              final IndexReader theReader) {
        // greedy algorithm which tries from biggest part to create joins with
        theEstimatedParts.sort(Comparator.comparing(EstimatedNodes::size).reversed());
        boolean aFixpoint;
        do {
            aFixpoint = true;
            for (EstimatedNodes aEstimatedPart : theEstimatedParts) {
                // Breaking after a successful merge is needed because expandEstimated removes a
                // part from the list being iterated.
                if (expandEstimated(theState, aEstimatedPart, theEstimatedParts, theJoinGraph, theReader)) {
                    aFixpoint = false;
                    break;
                }
            }
        } while (!aFixpoint && theEstimatedParts.size() > 1);
    }

    /**
     * Find other estimated joins to one part so they can be expanded
     *
     * @param theState
     * @param thePart
     * @param theEstimatedParts different parts of the join graph consisting of estimated nodes
     * @param theJoinGraph
     * @param theReader
     */
    private boolean expandEstimated(final EstimationState theState, final EstimatedNodes thePart, final Collection<EstimatedNodes> theEstimatedParts,
                                    final SimpleJoinGraph theJoinGraph, final IndexReader theReader) {
        // Candidate joins grouped by the part they would join into; only joins of the best
        // accuracy seen so far are kept.
        final Multimap<EstimatedNodes, JoinToEstimate> aBestJoins = HashMultimap.create();
        final MutableObject<Accuracy> aMaxAccuracy = new MutableObject<>(Accuracy.RANDOM);
        for (PlanNode aEstimatedNode : thePart.getNodes()) {
            // selectJoins also sees thePart in the list but skips it, since it only reports edges
            // leaving thePart.
            selectJoins(aEstimatedNode, thePart, theEstimatedParts, theJoinGraph, theJoin -> {
                estimateJoinCardinality(theState, theJoin, theReader);
                // A join whose accuracy compares lower than the current best replaces all
                // candidates; an equal one is added; starting from RANDOM, a join comparing higher
                // than RANDOM is never kept.
                if (aMaxAccuracy.getValue().compareTo(theJoin.mCardinality.accuracy()) > 0) {
                    aBestJoins.clear();
                    aBestJoins.put(theJoin.mRightPart, theJoin);
                    aMaxAccuracy.setValue(theJoin.mCardinality.accuracy());
                }
                else if (aMaxAccuracy.getValue().compareTo(theJoin.mCardinality.accuracy()) == 0) {
                    aBestJoins.put(theJoin.mRightPart, theJoin);
                }
            });
        }

        //heuristic - select the biggest part to join with
        int aSize = 0;
        EstimatedNodes aOtherPart = null;
        // Ties in part size go to whichever comes first in the hash multimap's iteration order.
        for (Map.Entry<EstimatedNodes, JoinToEstimate> aEntry : aBestJoins.entries()) {
            if (aEntry.getKey().size() > aSize) {
                aSize = aEntry.getKey().size();
                aOtherPart = aEntry.getKey();
            }
        }
        if (aOtherPart != null) {
            Collection<JoinToEstimate> aJoins = aBestJoins.get(aOtherPart);
            Accuracy aAccuracy = null;
            double aAvg = 0;
            // Several edges into the same part are averaged, for example estimates 100 and 300
            // give 200; accuracy is taken from the last join iterated.
            for (JoinToEstimate j : aJoins) {
                aAccuracy = j.mCardinality.accuracy();
                aAvg += j.mCardinality.value();
            }

            // The absorbed part leaves the list and its nodes and new cardinality move into
            // thePart, which is why estimateRest must restart its loop.
            theEstimatedParts.remove(aOtherPart);
            thePart.add(aOtherPart, Cardinality.of(aAvg / aJoins.size(), aAccuracy));

            return true;
        }

        return false;
    }

    private void selectJoins(PlanNode theLeftNode, EstimatedNodes theLeftPart, Collection<EstimatedNodes> theOtherParts, SimpleJoinGraph theJoinGraph,
                             Consumer<JoinToEstimate> theConsumer) {
        // Reports one join for each edge from theLeftNode to a node outside its part, once for
        // every other part holding that node.
        for (Edge<PlanNode, Integer> aJoinEdge : theJoinGraph.getGraph().getIncidentEdges(theLeftNode)) {
            final PlanNode aRightNode = aJoinEdge.getOtherEnd(theLeftNode);
            if (!theLeftPart.contains(aRightNode)) {
                for (EstimatedNodes aEstimated : theOtherParts) {
                    if (aEstimated.contains(aRightNode)) {
                        theConsumer.accept(new JoinToEstimate(aJoinEdge, theLeftPart, aEstimated));
                    }
                }
            }
        }
    }

    /**
     * Classifies an edge by where its label variable sits on both ends: object on both, subject on
     * one and object on the other, or anything else.
     */
    private JoinType getJoinType(Edge<PlanNode, Integer> theJoinEdge) {
        final PlanNode aLeft = theJoinEdge.getStart();
        final PlanNode aRight = theJoinEdge.getEnd();
        final Integer aJoinKey = theJoinEdge.getLabel();
        if (aLeft.getObjectVars().contains(aJoinKey) && aRight.getObjectVars().contains(aJoinKey)) {
            return JoinType.ObjectObject;
        }
        if (aLeft.getSubjectVars().contains(aJoinKey) && aRight.getObjectVars().contains(aJoinKey) ||
            aRight.getSubjectVars().contains(aJoinKey) && aLeft.getObjectVars().contains(aJoinKey)) {
            return JoinType.SubjectObject;
        }

        return JoinType.Other;
    }

    private void estimateJoinCardinality(final EstimationState theState, final JoinToEstimate theJoin, final IndexReader theReader) {
        final EstimatedNodes aPartOne = theJoin.mLeftPart;
        final EstimatedNodes aPartTwo = theJoin.mRightPart;
        final Edge<PlanNode, Integer> aJoinEdge = theJoin.mJoinEdge;

        // Orients the edge so the first node passed belongs to the left part; if neither
        // orientation matches, mCardinality stays UNKNOWN.
        if (aPartOne.contains(aJoinEdge.getStart()) && aPartTwo.contains(aJoinEdge.getEnd())) {
            theJoin.mCardinality = estimateJoinCardinality(theState, aJoinEdge.getStart(), aJoinEdge.getEnd(), aJoinEdge.getLabel(),
                                                           aPartOne.getCardinality().value(), aPartTwo.getCardinality().value(), theReader);
        }
        else if (aPartTwo.contains(aJoinEdge.getStart()) && aPartOne.contains(aJoinEdge.getEnd())) {
            theJoin.mCardinality = estimateJoinCardinality(theState, aJoinEdge.getEnd(), aJoinEdge.getStart(), aJoinEdge.getLabel(),
                                                           aPartOne.getCardinality().value(), aPartTwo.getCardinality().value(), theReader);
        }
    }

    private Cardinality estimateJoinCardinality(final EstimationState theState, final PlanNode theLeft, final PlanNode theRight, final int theJoinKey,
                                                final double theLeftPartCardinality, final double theRightPartCardinality, final IndexReader theReader) {
        try {
            // IndexException falls back to the cross product of the part cardinalities, marked
            // RANDOM.
            return _estimateJoinCardinality(theState, theLeft, theRight, theJoinKey, theLeftPartCardinality, theRightPartCardinality, theReader);
        } catch (IndexException e) {
            LOGGER.error("Error during cardinality estimation", e);
            //fallback in any problem
            return Cardinality.of(theLeftPartCardinality * theRightPartCardinality, Accuracy.RANDOM);
        }
    }

    private Cardinality _estimateJoinCardinality(final EstimationState theState, final PlanNode theLeft, final PlanNode theRight, final int theJoinKey,
                                                 final double theLeftPartCardinality, final double theRightPartCardinality, final IndexReader theReader)
        throws IndexException {

        Accuracy aAccuracy = Accuracy.PROBABLY_OFF;
        double aSelectivity = 1;
        double aCrossProductCardinality = theLeftPartCardinality * theRightPartCardinality;
        final ScanNode aLeftScan = PlanNodes.asScan(theLeft);
        final ScanNode aRightScan = PlanNodes.asScan(theRight);
        boolean aBothScans = aLeftScan != null && aRightScan != null;

        boolean aSOJoin = false;
        boolean aOOJoin = false;
        //when joining on variable which isn't bound in either part then we don't know which part of crossproduct is the right one
        double aCoefficient = theLeftPartCardinality * theRightPartCardinality / (theLeft.getCardinality().value() * theRight.getCardinality().value());

        if (theLeft.getSubjectVars().contains(theJoinKey) && theRight.getObjectVars().contains(theJoinKey)) {
            aSOJoin = true;
            if (aBothScans) {
                // estimateChain takes the scan whose object is the join key first, then the scan
                // whose subject is the join key.
                final Cardinality aChainCardinality = CardinalityEstimations.estimateChain(mPropStatistics, mObjStatistics, aRightScan, aLeftScan, theReader.estimatedSize());
                // The chain estimate is corrected for star paths, scaled by the coefficient and
                // floored at 1.
                return of(applyStarPropertyPathCorrection(theState, aChainCardinality.value(), aLeftScan, aRightScan) * aCoefficient,
                          aChainCardinality.accuracy());
            }
        }
        else if (theLeft.getObjectVars().contains(theJoinKey) && theRight.getSubjectVars().contains(theJoinKey)) {
            aSOJoin = true;
            if (aBothScans) {
                final Cardinality aChainCardinality = CardinalityEstimations.estimateChain(mPropStatistics, mObjStatistics, aLeftScan, aRightScan, theReader.estimatedSize());
                return of(applyStarPropertyPathCorrection(theState, aChainCardinality.value(), aLeftScan, aRightScan) * aCoefficient,
                          aChainCardinality.accuracy());
            }
        }
        else if (theLeft.getObjectVars().contains(theJoinKey) && theRight.getObjectVars().contains(theJoinKey)) {
            aOOJoin = true;
        }

        final long aIndexSize = theReader.estimatedSize();
        if (aOOJoin) {
            // Object-object selectivity is only computed for two scans with the same constant
            // predicate.
            if (aBothScans && aLeftScan.getPredicate().isConstant() && aRightScan.getPredicate().isConstant() &&
                aLeftScan.getPredicate().getIndex() == aRightScan.getPredicate().getIndex()) {
                final SinglePropertyStatistics aSharedPropertyStats = getPropertyStatistics().forProperty(aLeftScan.getPredicate().getIndex());
                if (aSharedPropertyStats.getSize() > 0) {
                    // Property-level selectivity: object-object cardinality divided by the square
                    // of range size times average in-degree.
                    aSelectivity = aSharedPropertyStats.getObjectObjectCardinality() /
                                   Math.pow(aSharedPropertyStats.getRangeSize() * aSharedPropertyStats.getAverageInDegree(), 2.0);
                    aAccuracy = Accuracy.POSSIBLY_OFF;
                }
                else {
                    // Without property data, global object-object cardinality over the squared
                    // index size is used; an empty index gives selectivity 0, which of() raises to
                    // 1.
                    aSelectivity *= aIndexSize > 0 ? getObjectStatistics().getObjectObjectCardinality() / Math.pow(aIndexSize, 2.0) : 0;
                }
                return of(aSelectivity * aCrossProductCardinality, aAccuracy);
            }
            // Other object-object joins take the smaller of the cross product and the smaller node
            // cardinality.
            return Cardinality.of(Math.min(aCrossProductCardinality, uninformedJoinEstimation(theLeft, theRight)), Accuracy.PROBABLY_OFF);
        }
        else if (aSOJoin) {
            // Subject-object joins that are not two scans use the global object-subject
            // cardinality over the squared index size.
            aSelectivity *= aIndexSize > 0 ? getObjectStatistics().getObjectSubjectCardinality() / Math.pow(aIndexSize, 2.0) : 0;
            return of(aSelectivity * aCrossProductCardinality, aAccuracy);
        }
        else if (aBothScans) {
            // botching this estimation by assuming there's connection where maybe there is none
            // for example object is bound in one predicate but either unbound or the other predicate has multiple values of objects which are bound
            // or the two ScanNodes aren't connected at all
            return Cardinality.of(Math.min(aCrossProductCardinality, Math.max(theLeft.getCardinality().value(), theRight.getCardinality().value())),
                                  Accuracy.PROBABLY_OFF);
        }
        // Remaining joins get at most the smaller node cardinality, capped by the cross product.
        return Cardinality.of(Math.min(aCrossProductCardinality, uninformedJoinEstimation(theLeft, theRight)), Accuracy.PROBABLY_OFF);
    }

    /**
     * For each joined scan that is a star path's inner node, raises the estimate to at least what
     * the other scans alone would give.
     */
    private double applyStarPropertyPathCorrection(final EstimationState theState, final double theEstimation, final Iterable<ScanNode> theJoinedNodes,
                                                   final ToDoubleFunction<Iterable<ScanNode>> theEstimateFunc) {
        double aResult = theEstimation;
        for (ScanNode aScan : theJoinedNodes) {
            if (theState.isInStarPropertyPath(aScan)) {
                // The filter compares by reference, so only the one scan itself is removed from
                // the rest.
                aResult = Math.max(aResult, theEstimateFunc.applyAsDouble(Iterables.filter(theJoinedNodes, theNode -> theNode != aScan)));
            }
        }
        return aResult;
    }

    private double applyStarPropertyPathCorrection(final EstimationState theState, final double theEstimation, final ScanNode theLeft, final ScanNode theRight) {
        // With two scans the rest is the single other scan, so for example an estimate of 20 with
        // the other scan at 80 becomes 80.
        return applyStarPropertyPathCorrection(theState, theEstimation, Arrays.asList(theLeft, theRight), theNodes -> theNodes.iterator().next().getCardinality().value());
    }

    private Cardinality of(double theEstimation, Accuracy theAccuracy) {
        // Floors every estimate at 1 row.
        return Cardinality.of(Math.max(1, theEstimation), theAccuracy);
    }

    private double uninformedJoinEstimation(final PlanNode theLeft, final PlanNode theRight) {
        return Math.min(theLeft.getCardinality().value(), theRight.getCardinality().value());
    }

    /**
     * Estimates subject star joins
     *
     * @param theState
     * @param theReader
     * @param theRDFGraph
     * @param theEstimatedList
     * @throws IndexException
     */
    private void estimateSubjectStarJoins(final EstimationState theState, final IndexReader theReader, final RDFQueryGraph theRDFGraph,
                                          List<EstimatedNodes> theEstimatedList) throws IndexException {
        // Each subject star subgraph becomes one part; its scans are estimated together from the
        // characteristic set trie.
        for (ScanNode[] aStar : theRDFGraph.getSubjectStarSubgraphs(2)) {
            final Iterable<ScanNode> aStarScans = new ArrayIterable<>(aStar);
            Cardinality aStarCard = estimateStarJoin(aStarScans, theReader);
            if (!aStarCard.isKnown()) {
                LOGGER.debug("No statistics available for: " + Arrays.toString(aStar));
                // Unknown star estimates fall back to the smallest scan cardinality, and no star
                // path correction is applied to that fallback.
                aStarCard = smallStarJoinCardinality(aStarScans);
            }
            else if (!theState.getStarPropertyPaths().isEmpty()) {
                aStarCard = Cardinality.of(
                        applyStarPropertyPathCorrection(theState, aStarCard.value(), aStarScans,
                                                        theRest -> aStar.length == 2 ? theRest.iterator().next().getCardinality().value()
                                                                                     : estimateStarJoin(theRest,
                                                                                                        theReader).value()),
                        aStarCard.accuracy());
            }
            theEstimatedList.add(new EstimatedNodes(aStarScans, aStarCard));
        }
    }

    /**
     * Gets the cardinality for a star join
     *
     * @param theStarScans the star join
     * @return the estimated cardinality
     */
    private Cardinality estimateStarJoin(final Iterable<ScanNode> theStarScans, final IndexReader theReader) {
        final CharacteristicSets<?> aCharacteristicSets = getCharacteristicSets();
        if (aCharacteristicSets != null) {
            // Estimation reads the trie of the characteristic sets together with the property
            // statistics.
            return CardinalityEstimations.cardinality(theReader, aCharacteristicSets.getTrie(), getPropertyStatistics(), theStarScans);
        }

        // fall back to the node cardinalities when we don't have characteristic sets
        return defaultCardinality(theStarScans);
    }

    /**
     * Takes the largest node cardinality, at least 1, marked POSSIBLY_OFF.
     */
    private Cardinality defaultCardinality(final Iterable<? extends PlanNode> theNodes) {
        double aCard = 1;
        for (PlanNode aScan : theNodes) {
            aCard = Math.max(aCard, aScan.getCardinality().value());
        }
        return Cardinality.of(aCard, Accuracy.POSSIBLY_OFF);
    }

    private Cardinality smallStarJoinCardinality(final Iterable<ScanNode> theStarJoin) {
        // Takes the smallest scan cardinality; an empty input leaves Double.MAX_VALUE.
        double aCard = Double.MAX_VALUE;
        for (ScanNode aScan : theStarJoin) {
            aCard = Math.min(aCard, aScan.getCardinality().value());
        }
        return Cardinality.of(aCard, Accuracy.POSSIBLY_OFF);
    }

    /**
     * Initialize join & RDF graphs in estimation state
     *
     * @param theState to which new graphs will be assigned
     */
    private void buildGraphs(final EstimationState theState) {
        // Must run before star join and join estimation, which read both graphs from the state.
        theState.mJoinGraph = new SimpleJoinGraph();
        theState.mQueryGraph = new RDFQueryGraph();

        for (PlanNode aOp : theState.mOperators) {
            // Every operator kind becomes one join-graph node; scans also enter the RDF query
            // graph when their subject is not a constant.
            aOp.accept(new BasePlanNodeVisitor() {
                @Override
                protected void defaultVisit(PlanNode theNode) {
                    theState.mJoinGraph.addPlanNode(theNode);
                }

                @Override
                public void visit(ScanNode theNode) {
                    defaultVisit(theNode);
                    if (!theNode.getSubject().isConstant()) {
                        theState.mQueryGraph.addTriplePattern(theNode);
                    }
                }

                @Override
                protected void binaryVisit(BinaryPlanNode theNode) {
                    defaultVisit(theNode);
                }

                @Override
                protected void unaryVisit(UnaryPlanNode theNode) {
                    defaultVisit(theNode);
                }

                @Override
                protected void naryVisit(NaryPlanNode theNode) {
                    defaultVisit(theNode);
                }
            });
        }
    }

    @Override
    public void write(final ByteWriter theWriter) throws IOException {
        // Each section is a flag byte, 1 followed by the payload or 0 alone, in the order
        // property, object, triple pattern, size; read depends on this order.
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

        if (mTPStatistics != null) {
            theWriter.writeByte((byte) 1);
            mTPStatistics.write(theWriter);
        }
        else {
            theWriter.writeByte((byte) 0);
        }

        if (mSizeStatistics != null) {
            theWriter.writeByte((byte) 1);
            mSizeStatistics.write(theWriter);
        }
        else {
            theWriter.writeByte((byte) 0);
        }
    }

    @Override
    public void read(final ByteReader theReader) throws IOException {
        // All four sections are reset to fresh instances first, so a section flagged 0 leaves
        // empty statistics rather than older values; characteristic sets are not touched here.
        mPropStatistics = new MemPropertyStatistics();
        mObjStatistics = new ObjectStatistics(0, 0);
        mTPStatistics = new PrecomputedTriplePatternStatistics(new PrecomputedContextStatistics());
        mSizeStatistics = new PrecomputedIndexSizeStatistics();

        if (theReader.readByte() == 1) {
            mPropStatistics.read(theReader);
        }

        if (theReader.readByte() == 1) {
            mObjStatistics.read(theReader);
        }

        if (theReader.readByte() == 1) {
            mTPStatistics.read(theReader);
        }

        if (theReader.readByte() == 1) {
            mSizeStatistics.read(theReader);
        }
    }

    PropertyStatistics.Builder createPropertyStatisticsBuilder() {
        return new MemPropertyStatistics.Builder();
    }

    /**
     * Per-call state: either a finished estimation from preprocess or the operators plus the
     * graphs built from them and the star path map.
     */
    private static class EstimationState {
        Cardinality mEstimation = Cardinality.UNKNOWN;
        SimpleJoinGraph mJoinGraph;
        RDFQueryGraph mQueryGraph;
        Iterable<? extends PlanNode> mOperators;
        /**
         * Keyed by inner path node, compared by identity; null when the operators contain no star
         * property path.
         */
        Map<PlanNode, PropertyPathPlanNode> mPathToStarPPs;

        EstimationState(final Cardinality theEstimation) {
            mEstimation = theEstimation;
        }

        EstimationState(final Iterable<? extends PlanNode> theOperators) {
            mOperators = theOperators;
        }

        Collection<PropertyPathPlanNode> getStarPropertyPaths() {
            return mPathToStarPPs == null ? Collections.emptyList() : mPathToStarPPs.values();
        }

        boolean isInStarPropertyPath(final PlanNode theNode) {
            return mPathToStarPPs != null && mPathToStarPPs.containsKey(theNode);
        }
    }

    /**
     * A candidate join of two parts through one edge; mCardinality is filled by
     * estimateJoinCardinality and stays UNKNOWN until then.
     */
    private static final class JoinToEstimate {
        final Edge<PlanNode, Integer> mJoinEdge;
        final EstimatedNodes mLeftPart;
        final EstimatedNodes mRightPart;
        Cardinality mCardinality = Cardinality.UNKNOWN;

        JoinToEstimate(final Edge<PlanNode, Integer> theJoinEdge, final EstimatedNodes theLeftPart, final EstimatedNodes theRightPart) {
            mJoinEdge = theJoinEdge;
            mLeftPart = theLeftPart;
            mRightPart = theRightPart;
        }
    }

    private enum JoinType implements Comparable<JoinType> {
        ObjectObject,
        SubjectObject,
        Other,
    }
}
