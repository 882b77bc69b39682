/*
 * Estimates how many rows a join of several plan nodes yields. getCardinality first lets
 * preprocess answer directly for zero, one or two operators. For more operators it builds a join
 * graph and an RDF query graph, turns each subject star into one estimated part, and makes every
 * other graph vertex its own part. It then merges connected parts in estimateRest and multiplies
 * the remaining parts' cardinalities, keeping the least accurate accuracy. Subclasses supply the
 * statistics through the protected setters before estimating. Any exception yields the largest
 * operator cardinality marked RANDOM.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.graph.Edge;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.index.statistics.Accuracy.ACCURATE;
import static com.selrobex.drasator.index.statistics.Accuracy.POSSIBLY_OFF;
import static com.selrobex.drasator.index.statistics.Accuracy.PROBABLY_OFF;
import static com.selrobex.drasator.index.statistics.Accuracy.RANDOM;
import static com.selrobex.drasator.index.statistics.Accuracy.takeLessAccurate;
import static com.selrobex.drasator.index.statistics.Cardinality.UNKNOWN;
import static com.selrobex.drasator.index.statistics.CardinalityEstimations.cardinality;
import static com.selrobex.drasator.index.statistics.CardinalityEstimations.estimateChain;
import static com.selrobex.drasator.plan.PlanNodes.asScan;
import static com.google.common.collect.Iterators.getNext;
import static com.google.common.collect.Lists.newArrayListWithExpectedSize;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Comparator.comparing;

/**
 * The implementation of the statistics, which uses {@link CharacteristicSets}
 * to generate cardinality estimations.
 */
public abstract class AbstractCharacteristicSetStatistics<CS extends CharacteristicSet, T extends CharacteristicSets<CS>>
		extends AbstractStatistics implements SelectivityStatistics {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractCharacteristicSetStatistics.class);

	/**
	 * Upper bound on the configured cache capacity, so an option of 100000 still builds a cache of
	 * 65536 entries.
	 */
	private static final int MAX_CACHE_CAPACITY = 65536;
	/**
	 * Shared state without operators or graphs, passed to the node-level join estimate on the
	 * two-operator path where no graphs are built.
	 */
	private static final EstimationState BLANK_STATE = new EstimationState(Collections.emptyList());

	/**
	 * The characteristic sets. Should not be mutated after setting to the store.
	 */
	protected T mCharacteristicSets = null;

	/**
	 * The statistics fields start as empty instances rather than null, so getters called before
	 * the setters still return usable objects.
	 */
	private PropertyStatistics mPropStatistics = PropertyStatistics.empty();
	private ObjectStatistics mObjStatistics = ObjectStatistics.empty();
	private TriplePatternStatistics mTPStatistics = TriplePatternStatistics.empty();
	private IndexSizeStatistics mSizeStatistics = IndexSizeStatistics.empty();
	private final UpdateableEstimationCache<EstimationKeys.KeyWithDataset> mEstimationCache;

	/**
	 * Creates a new {@link AbstractCharacteristicSetStatistics}
	 */
	public AbstractCharacteristicSetStatistics(Metadata theOptions) {
		int aCacheCapacity = theOptions.get(IndexOptions.CARDINALITY_CACHE_CAPACITY);
		// A capacity of zero or less disables caching through the dummy cache; a positive value is
		// clamped to MAX_CACHE_CAPACITY.
		mEstimationCache = aCacheCapacity > 0 ?
		                   InMemoryEstimationCache.simple(Math.min(MAX_CACHE_CAPACITY, aCacheCapacity))
		                                      : UpdateableEstimationCache.dummy();
	}

	/**
	 * Gets the cache for the statistics. If the cache is {@link UpdateableEstimationCache#dummy()}, then
	 * this indicates that caching is disabled.
	 */
	@Override
	public UpdateableEstimationCache<EstimationKeys.KeyWithDataset> getEstimationCache() {
		return mEstimationCache;
	}

	@Override
	public TriplePatternStatistics getTriplePatternStatistics() {
		// assertNotClosed throws IllegalStateException once close has run, so every statistics
		// getter fails after closing.
		assertNotClosed();
		return mTPStatistics;
	}

	protected void setTriplePatternStatistics(TriplePatternStatistics theTriplePatternStatistics) {
		assert theTriplePatternStatistics != null;
		mTPStatistics = theTriplePatternStatistics;
	}

	@Override
	public IndexSizeStatistics getIndexSizeStatistics() {
		assertNotClosed();
		return mSizeStatistics;
	}

	protected void setIndexSizeStatistics(IndexSizeStatistics theSizeStatistics) {
		assert theSizeStatistics != null;
		mSizeStatistics = theSizeStatistics;
	}

	/**
	 * Returns the characteristic sets for this statistics.
	 *
	 * @return the characteristic sets, or <code>null</code> if none have been set
	 */
	public T getCharacteristicSets() {
		return mCharacteristicSets;
	}

	protected void setCharacteristicSets(T theSets) {
		assert theSets != null;
		mCharacteristicSets = theSets;
	}

	@Override
	public PropertyStatistics getPropertyStatistics() {
		assertNotClosed();
		// Falls back to empty statistics even though the setter asserts non-null, because
		// assertions may be disabled.
		return mPropStatistics == null ? PropertyStatistics.empty() : mPropStatistics;
	}

	protected void setPropertyStatistics(PropertyStatistics theStats) {
		assert theStats != null;
		mPropStatistics = theStats;
	}

	@Override
	public ObjectStatistics getObjectStatistics() {
		assertNotClosed();
		return mObjStatistics == null ? ObjectStatistics.empty() : mObjStatistics;
	}

	protected void setObjectStatistics(ObjectStatistics theStats) {
		assert theStats != null;
		mObjStatistics = theStats;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param theOperators - the plan nodes to be joined
	 */
	@Override
	public Cardinality getCardinality(Iterable<? extends PlanNode> theOperators, IndexReader theReader) {
		assertNotClosed();
		try {
			Accuracy aAccuracy = ACCURATE;
			// For three or more operators preprocess returns a state whose estimation is UNKNOWN,
			// so only that path goes on to the graph-based estimate.
			EstimationState aState = preprocess(theOperators, theReader);

			if (aState.mEstimation.isKnown()) { // see if we can short-circuit the estimation
				return aState.mEstimation;
			}

			buildGraphs(aState);
			SimpleJoinGraph aJoinGraph = aState.mJoinGraph;
			RDFQueryGraph aRDFGraph = aState.mQueryGraph;

			// Sized by the join graph vertex count because at most one part per vertex is created.
			List<EstimatedNodes> aEstimatedPart = newArrayListWithExpectedSize(aJoinGraph.getGraph().getVertices().size());
			estimateSubjectStarJoins(aState, theReader, aRDFGraph, aEstimatedPart);
			// Groups every star part so that initNotEstimatedNodes can skip vertices already
			// covered by a star.
			EstimatedNodes aEstimatedStarJoins = new EstimatedNodes(aEstimatedPart, UNKNOWN);
			initNotEstimatedNodes(aJoinGraph, aEstimatedStarJoins, aEstimatedPart);

			// Merging must come after all parts exist, because a part can only absorb parts that
			// are already in the list.
			estimateRest(aState, aEstimatedPart, aJoinGraph, theReader);

			// Parts left unmerged are treated as independent, so their cardinalities multiply:
			// parts of 10 (ACCURATE) and 5 (POSSIBLY_OFF) give 50 with POSSIBLY_OFF.
			double aResultingCardinality = 1.0;
			for (EstimatedNodes aEst : aEstimatedPart) {
				Cardinality aPartCardinality = aEst.getCardinality();
				aResultingCardinality *= aPartCardinality.value();
				aAccuracy = takeLessAccurate(aAccuracy, aPartCardinality.accuracy());
			}
			return Cardinality.of(aResultingCardinality, aAccuracy);
		}
		catch (Exception e) {
			LOGGER.error("Exception occurred during cardinality estimation", e);
			// On failure the estimate is the largest operator cardinality, at least 1, marked
			// RANDOM.
			return Cardinality.of(defaultCardinality(theOperators).value(), RANDOM);
		}
	}

	private EstimationState preprocess(Iterable<? extends PlanNode> theOperators, IndexReader theReader) {
		// Reads at most three elements, which is enough to tell the zero, one, two and
		// many-operator cases apart without walking the whole iterable.
		Iterator<? extends PlanNode> aNodeIterator = theOperators.iterator();
		PlanNode aFirst = getNext(aNodeIterator, null),
		         aSecond = getNext(aNodeIterator, null);
		if (aFirst == null) {
			return new EstimationState(Cardinality.of(0.0)); // no operators at all
		}
		else if (aSecond == null) {
			return new EstimationState(aFirst.getCardinality()); // if there is only one operator, use its cardinality
		}
		else if (!aNodeIterator.hasNext()) {
			return estimateJoinCardinality(aFirst, aSecond, theReader);
		}
		else {
			return new EstimationState(theOperators);
		}
	}

	private EstimationState estimateJoinCardinality(PlanNode theLeft, PlanNode theRight, IndexReader theReader) {
		// The shared variable ids are the possible join keys; an empty intersection means a cross
		// product.
		Set<Integer> aKeys = Sets.intersection(theLeft.getAllVars(), theRight.getAllVars());
		if (aKeys.isEmpty()) {
			// Cross product with the weaker accuracy: 100 and 20 rows give 2000.
			return new EstimationState(Cardinality.of(theLeft.getCardinality().value() * theRight.getCardinality().value(),
			                              takeLessAccurate(theLeft.getCardinality().accuracy(),
			                                               theRight.getCardinality().accuracy())));
		}
		else if (theLeft instanceof ScanNode &&
		         theRight instanceof ScanNode) {
			ScanNode aLeftScan = (ScanNode) theLeft,
					 aRightScan = (ScanNode) theRight;
			// Two scans that share a variable subject form a two-pattern star, which
			// characteristic sets can estimate directly.
			if (aLeftScan.getSubject().isVariable() &&
					aLeftScan.getSubject().getName() == aRightScan.getSubject().getName()) {
				Cardinality aStarCard = estimateStarJoin(asList(aLeftScan, aRightScan), theReader);
				// Without a known star estimate the smaller scan cardinality is used.
				return new EstimationState(aStarCard.isKnown() ? aStarCard
				                                               : smallStarJoinCardinality(asList(aLeftScan, aRightScan)));
			}

		}
		// Only the first shared key is used; passing the node cardinalities as part cardinalities
		// makes the scaling coefficient 1.
		return new EstimationState(estimateJoinCardinality(BLANK_STATE,
		                                                   theLeft,
		                                                   theRight,
		                                                   aKeys.iterator().next(),
		                                                   theLeft.getCardinality().value(),
		                                                   theRight.getCardinality().value(),
		                                                   theReader));
	}

	private boolean isStarPropertyPath(PropertyPathPlanNode theNode) {
		// True when the path may have zero length and both its ends are variables.
		return theNode.getMinLength() == 0L &&
		       theNode.getPathStart().isVariable() &&
		       theNode.getPathEnd().isVariable();
	}

	private boolean singleton(Iterable<? extends PlanNode> theOperators) {
		// True only for exactly one element; an empty iterable gives false.
		Iterator<?> aIter = theOperators.iterator();
		if (!aIter.hasNext()) {
			return false;
		}
		aIter.next();
		return !aIter.hasNext();
	}

    private void initNotEstimatedNodes(SimpleJoinGraph theJoinGraph,
                                       EstimatedNodes theEstimatedStarJoins,
                                       Collection<EstimatedNodes> theEstimatedList) {
        // Each vertex not covered by a star becomes its own part whose cardinality is that node's
        // own cardinality.
        theJoinGraph.getGraph().getVertices().stream()
                .filter(theNode -> !theEstimatedStarJoins.getNodes().contains(theNode))
                .map(theNode -> new EstimatedNodes(singletonList(theNode), theNode.getCardinality()))
                .forEach(theEstimatedList::add);
    }

    private void estimateRest(EstimationState theState,
                              List<EstimatedNodes> theEstimatedParts,
                              SimpleJoinGraph theJoinGraph,
                              IndexReader theReader) {
		// Larger parts are tried first so they get the first chance to absorb neighbours.
		theEstimatedParts.sort(comparing(EstimatedNodes::size).reversed());

		boolean aFixpoint;
		// After one successful merge the scan restarts, because expandEstimated removed an element
		// from the list being iterated. The loop ends when no part can absorb another, leaving
		// disconnected parts, or when a single part remains.
		do {
			aFixpoint = true;
			for (EstimatedNodes aEstimatedPart : theEstimatedParts) {
				if(expandEstimated(theState, aEstimatedPart, theEstimatedParts, theJoinGraph, theReader)) {
					aFixpoint = false;
					break;
				}
			}
		}
		while (!aFixpoint && theEstimatedParts.size() > 1);
	}

	private enum JoinType implements Comparable<JoinType> {
		ObjectObject,
		SubjectObject,
		Other
	}

	/**
	 * One candidate join between two parts along a single join edge; mCardinality stays UNKNOWN
	 * until estimateJoinCardinality fills it.
	 */
	private static final class JoinToEstimate {
		final Edge<PlanNode, Integer> mJoinEdge;
		final EstimatedNodes mLeftPart;
		final EstimatedNodes mRightPart;
		Cardinality mCardinality = UNKNOWN;

		JoinToEstimate(Edge<PlanNode, Integer> theJoinEdge, EstimatedNodes theLeftPart, EstimatedNodes theRightPart) {
			mJoinEdge = theJoinEdge;
			mLeftPart = theLeftPart;
			mRightPart = theRightPart;
		}
	}

	/**
	 * Returns true after absorbing one neighbouring part into thePart, false if no edge leads out
	 * of it.
	 */
	private boolean expandEstimated(EstimationState theState, EstimatedNodes thePart,
	                                Collection<EstimatedNodes> theEstimatedParts,
	                                SimpleJoinGraph theJoinGraph,
	                                IndexReader theReader) {
		Multimap<EstimatedNodes, JoinToEstimate> aJoins = HashMultimap.create();
		// A mutable holder because the lambda below cannot assign a local variable; starting at
		// RANDOM only admits candidates whose accuracy does not compare above RANDOM.
		MutableObject<Accuracy> aMaxAccuracy = new MutableObject<>(RANDOM);
		for (PlanNode aEstimatedNode : thePart.getNodes()) {
			selectJoins(aEstimatedNode, thePart, theEstimatedParts, theJoinGraph, theJoin -> {
				estimateJoinCardinality(theState, theJoin, theReader);
				// A candidate whose accuracy compares lower than the best so far replaces all
				// earlier candidates; an equal one is added beside them.
				if (aMaxAccuracy.getValue().compareTo(theJoin.mCardinality.accuracy()) > 0) {
					aJoins.clear();
					aJoins.put(theJoin.mRightPart, theJoin);
					aMaxAccuracy.setValue(theJoin.mCardinality.accuracy());
				}
				else if (aMaxAccuracy.getValue().compareTo(theJoin.mCardinality.accuracy()) == 0) {
					aJoins.put(theJoin.mRightPart, theJoin);
				}
			});
		}
		int aSize = 0;
		EstimatedNodes aOtherPart = null;
		// Of the kept candidates, the neighbouring part with the most nodes is chosen; on a size
		// tie the first in the multimap's iteration order wins.
		for (Map.Entry<EstimatedNodes, JoinToEstimate> aEntry : aJoins.entries()) {
			if (aEntry.getKey().size() > aSize) {
				aSize = aEntry.getKey().size();
				aOtherPart = aEntry.getKey();
			}
		}
		if (aOtherPart != null) {
			Collection<JoinToEstimate> aJoinToEstimates = aJoins.get(aOtherPart);
			Accuracy aAccuracy = null;
			double aAvg = 0;

			// All kept candidates into the chosen part share the same accuracy, so keeping the
			// last one is enough; their values are averaged, e.g. edges estimated at 100 and 300
			// give 200.
			for (JoinToEstimate j : aJoinToEstimates) {
				aAccuracy = j.mCardinality.accuracy();
				aAvg += j.mCardinality.value();
			}

			// The absorbed part leaves the list so it is neither multiplied in again nor merged
			// twice.
			theEstimatedParts.remove(aOtherPart);
			thePart.add(aOtherPart, Cardinality.of(aAvg/aJoinToEstimates.size(), aAccuracy));
			return true;
		}
		return false;
	}

    private void selectJoins(PlanNode theLeftNode,
                             EstimatedNodes theLeftPart,
                             Collection<EstimatedNodes> theOtherParts,
                             SimpleJoinGraph theJoinGraph,
                             Consumer<JoinToEstimate> theConsumer) {
        // Edges whose other end already lies in the left part are internal and skipped; each other
        // part containing the far end gets one candidate.
        for (Edge<PlanNode, Integer> aJoinEdge : theJoinGraph.getGraph().getIncidentEdges(theLeftNode)) {
            PlanNode aRightNode = aJoinEdge.getOtherEnd(theLeftNode);
            if (!theLeftPart.contains(aRightNode)) {
                for (EstimatedNodes aEstimated : theOtherParts) {
                    if (aEstimated.contains(aRightNode)) {
                        theConsumer.accept(new JoinToEstimate(aJoinEdge, theLeftPart, aEstimated));
                    }
                }
            }
        }
    }

	private JoinType getJoinType(Edge<PlanNode, Integer> theJoinEdge) {
		PlanNode aLeft = theJoinEdge.getStart(),
				 aRight = theJoinEdge.getEnd();
		int aJoinKey = theJoinEdge.getLabel();

		if (aLeft.getObjectVars().contains(aJoinKey) && aRight.getObjectVars().contains(aJoinKey)) {
			return JoinType.ObjectObject;
		}
		else if ((aLeft.getSubjectVars().contains(aJoinKey) && aRight.getObjectVars().contains(aJoinKey)) ||
		         (aRight.getSubjectVars().contains(aJoinKey) && aLeft.getObjectVars().contains(aJoinKey))) {
			return JoinType.SubjectObject;
		}
		return JoinType.Other;
	}

	private void estimateJoinCardinality(EstimationState theState, JoinToEstimate theJoin, IndexReader theReader) {
		EstimatedNodes aPartOne = theJoin.mLeftPart,
		               aPartTwo = theJoin.mRightPart;
		Edge<PlanNode, Integer> aJoinEdge = theJoin.mJoinEdge;
		// Orients the edge so the node in the left part is passed first together with the left
		// part's cardinality; if neither orientation fits, mCardinality stays UNKNOWN.
		if (aPartOne.contains(aJoinEdge.getStart()) && aPartTwo.contains(aJoinEdge.getEnd())) {
			theJoin.mCardinality = estimateJoinCardinality(theState,
			                                               aJoinEdge.getStart(),
			                                               aJoinEdge.getEnd(),
			                                               aJoinEdge.getLabel(),
			                                               aPartOne.getCardinality().value(),
			                                               aPartTwo.getCardinality().value(),
			                                               theReader);
		}
		else if (aPartTwo.contains(aJoinEdge.getStart()) && aPartOne.contains(aJoinEdge.getEnd())) {
			theJoin.mCardinality = estimateJoinCardinality(theState, aJoinEdge.getEnd(), aJoinEdge.getStart(),
			                                               aJoinEdge.getLabel(),
			                                               aPartOne.getCardinality().value(), aPartTwo.getCardinality().value(), theReader);
		}
	}

	private Cardinality estimateJoinCardinality(EstimationState theState,
	                                            PlanNode theLeft, PlanNode theRight,
	                                            int theJoinKey,
	                                            double theLeftPartCardinality,
	                                            double theRightPartCardinality,
	                                            IndexReader theReader) {
		try {
			// An IndexException downgrades the estimate to the parts' cross product marked RANDOM.
			return _estimateJoinCardinality(theState, theLeft, theRight, theJoinKey, theLeftPartCardinality, theRightPartCardinality, theReader);
		}
		catch (IndexException e) {
			LOGGER.error("Error during cardinality estimation", e);
			return Cardinality.of(theLeftPartCardinality * theRightPartCardinality, RANDOM);
		}

	}

	private Cardinality _estimateJoinCardinality(EstimationState theState,
	                                             PlanNode theLeft, PlanNode theRight,
	                                             int theJoinKey,
	                                             double theLeftPartCardinality,
	                                             double theRightPartCardinality,
	                                             IndexReader theReader) throws IndexException {
		// TODO: join selectivity estimations can be better
		Accuracy aAccuracy = PROBABLY_OFF;
		double aSelectivity = 1.0;
		// The part cross product is the upper bound that the selectivities below scale down.
		double aCrossProductCardinality = theLeftPartCardinality * theRightPartCardinality;

		ScanNode aLeftScan = asScan(theLeft);
		ScanNode aRightScan = asScan(theRight);
		boolean aBothScans = aLeftScan != null && aRightScan != null;
		boolean aSOJoin = false, aOOJoin = false;

		double aNodeCrossProduct = theLeft.getCardinality().value() * theRight.getCardinality().value();
		// Scales a node-level estimate up to the parts: parts of 1000 and 50 over nodes of 100 and
		// 50 give a coefficient of 10; it is 0 when the node product is 0.
		double aCoefficient = aNodeCrossProduct > 0 ?
				theLeftPartCardinality * theRightPartCardinality / aNodeCrossProduct : 0;

		// The left subject meets the right object, so for two scans the right scan is passed first
		// to the chain estimate.
		if (theLeft.getSubjectVars().contains(theJoinKey) && theRight.getObjectVars().contains(theJoinKey)) {
			aSOJoin = true;
			if (aBothScans) {
				Cardinality aChainCardinality = estimateChain(mPropStatistics, mObjStatistics, aRightScan, aLeftScan, theReader.estimatedSize());
				return of(aChainCardinality.value() * aCoefficient, aChainCardinality.accuracy());
			}
		}
		else if (theLeft.getObjectVars().contains(theJoinKey) && theRight.getSubjectVars().contains(theJoinKey)) {
			aSOJoin = true;
			if (aBothScans) {
				Cardinality aChainCardinality = estimateChain(mPropStatistics, mObjStatistics, aLeftScan, aRightScan,
				                                              theReader.estimatedSize());
				return of(aChainCardinality.value() * aCoefficient, aChainCardinality.accuracy());
			}
		}
		else if (theLeft.getObjectVars().contains(theJoinKey) && theRight.getObjectVars().contains(theJoinKey)) {
			aOOJoin = true;
		}

		long aIndexSize = theReader.estimatedSize();

		if (aOOJoin) {
			if (aBothScans) {
				// Both scans use the same constant predicate, so that property's own object-object
				// statistics apply, giving the better accuracy POSSIBLY_OFF.
				if (aLeftScan.getPredicate().isConstant() && aRightScan.getPredicate().isConstant() &&
				    aLeftScan.getPredicate().getIndex() == aRightScan.getPredicate().getIndex()) {
					SinglePropertyStatistics aSharedPropertyStats = getPropertyStatistics().forProperty(aLeftScan.getPredicate().getIndex());
					// Selectivity is the object-object count divided by the square of range size
					// times average in-degree; a property with size 0 gives selectivity 0, and the
					// final clamp turns it into 1.
					aSelectivity = aSharedPropertyStats.getSize() > 0 ? aSharedPropertyStats.getObjectObjectCardinality() /
					                                                    Math.pow(aSharedPropertyStats.getRangeSize() * aSharedPropertyStats.getAverageInDegree(), 2)
					                                                  : 0;
					aAccuracy = POSSIBLY_OFF;
				}
				else {
					// Otherwise the index-wide object-object count over the squared index size is
					// used, e.g. 5000 over 1000² gives 0.005.
					aSelectivity *= aIndexSize > 0 ? getObjectStatistics().getObjectObjectCardinality() / Math.pow(aIndexSize, 2) : 0;
					aAccuracy = PROBABLY_OFF;
				}
				return of(aSelectivity * aCrossProductCardinality, aAccuracy);
			}
			// Object-object joins involving non-scans take the smaller node cardinality, capped by
			// the part cross product.
			return Cardinality.of(min(aCrossProductCardinality, uninformedJoinEstimation(theLeft, theRight)), PROBABLY_OFF);
		}

		if (aSOJoin) {
			// Subject-object joins that are not both scans use the index-wide object-subject
			// count: with 5000 over 1000² and parts of 200 and 100 the estimate is 0.005 × 20000 =
			// 100.
			aSelectivity *= aIndexSize > 0 ? getObjectStatistics().getObjectSubjectCardinality() / Math.pow(aIndexSize, 2) : 0;
			return of(aSelectivity * aCrossProductCardinality, aAccuracy);
		}

		if (aBothScans) {
			// Other joins between two scans, such as subject-subject, take the larger scan
			// cardinality, capped by the part cross product.
			return Cardinality.of(min(aCrossProductCardinality,
			              max(theLeft.getCardinality().value(),
			                  theRight.getCardinality().value())), PROBABLY_OFF);
		}

		return Cardinality.of(min(aCrossProductCardinality, uninformedJoinEstimation(theLeft, theRight)), PROBABLY_OFF);
	}

    /**
     * Clamps estimates to at least 1 row; only the selectivity and chain paths use this, so other
     * paths can still return values below 1.
     */
    private Cardinality of(double theEstimation, Accuracy theAccuracy) {
        return Cardinality.of(max(1.0, theEstimation), theAccuracy);
    }

    private double uninformedJoinEstimation(PlanNode theLeft, PlanNode theRight) {
		// Without statistics a join is assumed to return no more rows than its smaller input.
		return min(theLeft.getCardinality().value(), theRight.getCardinality().value());
	}

	private void estimateSubjectStarJoins(EstimationState theState, IndexReader theReader, RDFQueryGraph theRDFGraph,
	                                      List<EstimatedNodes> theEstimatedList) throws IndexException {
		// Each subject star from the query graph becomes one part; characteristic sets are tried
		// first, then the smallest scan cardinality.
		for (ScanNode[] aStar : theRDFGraph.getSubjectStarSubgraphs(2)) {
			Iterable<ScanNode> aStarScans = new ArrayIterable<>(aStar);
			Cardinality aStarCard = estimateStarJoin(aStarScans, theReader);
			if (!aStarCard.isKnown()) {
				LOGGER.debug("No statistics available for: " + Arrays.toString(aStar));
				aStarCard = smallStarJoinCardinality(aStarScans);
			}
			theEstimatedList.add(new EstimatedNodes(aStarScans, aStarCard));
		}
	}

	private Cardinality estimateStarJoin(Iterable<ScanNode> theStarScans, IndexReader theReader) {
		// Characteristic sets are optional; without them the largest scan cardinality stands in.
		CharacteristicSets<?> aCharacteristicSets = getCharacteristicSets();
		if (aCharacteristicSets != null) {
			return cardinality(theReader, aCharacteristicSets.getTrie(), getPropertyStatistics(), theStarScans);
		}
		return defaultCardinality(theStarScans);
	}

	private Cardinality defaultCardinality(Iterable<? extends PlanNode> theNodes) {
		// Starting at 1 makes the result at least 1, also for an empty input.
		double aCard = 1;
		for (PlanNode aScan : theNodes) {
			aCard = max(aCard, aScan.getCardinality().value());
		}
		return Cardinality.of(aCard, POSSIBLY_OFF);
	}

	private Cardinality smallStarJoinCardinality(Iterable<ScanNode> theStarJoin) {
		// Starting at Double.MAX_VALUE means an empty input returns that value.
		double aCard = Double.MAX_VALUE;
		for (ScanNode aScan : theStarJoin) {
			aCard = min(aCard, aScan.getCardinality().value());
		}
		return Cardinality.of(aCard, POSSIBLY_OFF);
	}

	private void buildGraphs(EstimationState theState) {
		theState.mJoinGraph = new SimpleJoinGraph();
		theState.mQueryGraph = new RDFQueryGraph();

		// Every operator becomes a join graph vertex; only scans whose subject is not constant
		// enter the query graph, so only they can form subject stars.
		for (PlanNode aOp : theState.mOperators) {
			aOp.accept(new BasePlanNodeVisitor() {
				@Override
				protected void defaultVisit(PlanNode theNode) {
					theState.mJoinGraph.addPlanNode(theNode);
				}

				@Override
				public void visit(ScanNode theNode) {
					defaultVisit(theNode);
					if (!theNode.getSubject().isConstant()) theState.mQueryGraph.addTriplePattern(theNode);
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

	/**
	 * Holds either a finished estimation from preprocess, or the operators whose graphs
	 * buildGraphs creates later.
	 */
	private static class EstimationState {
		Cardinality mEstimation = UNKNOWN;
		SimpleJoinGraph mJoinGraph;
		RDFQueryGraph mQueryGraph;
		Iterable<? extends PlanNode> mOperators = Collections.emptyList();

		EstimationState(Cardinality theEstimation) {
			mEstimation = theEstimation;
		}

		EstimationState(Iterable<? extends PlanNode> theOperators) {
			mOperators = theOperators;
		}
	}
}
