/*
 * Computes exact join statistics over a quad index and uses them to estimate the selectivity of
 * joining two triple patterns. Building first merges the S, P and O unary indexes into a count
 * map. For each id, that map packs how often the id occurs in each position, and the same pass
 * sums the pattern-free statistics. Six parallel tasks then scan the ternary and binary indexes
 * and add those counts per (x, y) pair or per x value into the PS, PO, SO, S, P and O maps. At
 * query time the bound positions of the smaller pattern pick one map entry, and its sums cap the
 * product of the two cardinalities for each shared unbound variable. The statistics persist
 * through write and read in one fixed order, and every building step shares the progress monitor
 * created by build.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.LongLongHashMap;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.SizeFunctions;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.common.util.concurrent.ParallelTaskExecutor;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.dht.impl.PagedDiskHashTableBuilder;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract implementation for statistics with definitive answers for certain statistics
 *
 *
 */
public abstract class ExactStatistics extends AbstractStatistics implements SelectivityStatistics {

	/**
	 * Logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(ExactStatistics.class);

	/**
	 * The map from {@code (Predicate, Subject)} to {@link BinaryStats}
	 */
	protected BinaryStatsMap PS;

	/**
	 * The map from {@code (Predicate, Object)} to {@link BinaryStats}
	 */
	protected BinaryStatsMap PO;

	/**
	 * The map from {@code (Subject, Object)} to {@link BinaryStats}
	 */
	protected BinaryStatsMap SO;

	/**
	 * The map from {@code Subject} to {@link UnaryStats}
	 */
	protected UnaryStatsMap S;

	/**
	 * The map from {@code Predicate} to {@link UnaryStats}
	 */
	protected UnaryStatsMap P;

	/**
	 * The map from {@code Object} to {@link UnaryStats}
	 */
	protected UnaryStatsMap O;

	/**
	 * The {@code (?S, ?P, ?O)} stats which give a holistic selectivity average over all possible {@code (?X, ?Y, ?Z)} queries
	 */
	protected Stats unboundedStats;

	/**
	 * The total number of elements in the index
	 */
	protected long totalCardinality;

	/**
	 * Created by build and incremented by CountMapBuilder, getBinaryStats and getUnaryStats, so
	 * those can only run after build has set it; they add one per index entry they read.
	 */
	private ProgressMonitor buildMonitor;

	protected ExactStatistics(Index theIndex) {
		super(theIndex);
	}

	/**
	 * Installs the six maps without building them; read fills whatever maps are installed, so they
	 * must be set before persisted statistics are read.
	 */
	protected void set(BinaryStatsMap thePSMap, BinaryStatsMap thePOMap, BinaryStatsMap theSOMap, UnaryStatsMap theSMap, UnaryStatsMap thePMap, UnaryStatsMap theOMap) {
		PS = thePSMap;
		PO = thePOMap;
		SO = theSOMap;
		S = theSMap;
		P = thePMap;
		O = theOMap;
	}

	/**
	 * Build the statistics for the {@code IndexReader}
	 *
	 * @param theConnection the index to build the statistics over
	 * @param theCountMap   the implementation of the map to use during building the {@code CountMap}
	 * @param thePSMap      the map which holds {@code (Predicate, Subject)} to {@link BinaryStats}
	 * @param thePOMap      the map which holds {@code (Predicate, Object)} to {@link BinaryStats}
	 * @param theSOMap      the map which holds {@code (Subject, Object)} to {@link BinaryStats}
	 * @param theSMap       the map which holds {@code Subject} to {@link UnaryStats}
	 * @param thePMap       the map which holds {@code Predicate} to {@link UnaryStats}
	 * @param theOMap       the map which holds {@code Object} to {@link UnaryStats}
	 * @throws IndexException
	 */
	@SuppressWarnings("unchecked")
	protected void build(final IndexReader theConnection, CountMap theCountMap, BinaryStatsMap thePSMap, BinaryStatsMap thePOMap, BinaryStatsMap theSOMap, UnaryStatsMap theSMap, UnaryStatsMap thePMap, UnaryStatsMap theOMap) throws IndexException {
		// Progress is counted per index entry read: the count map pass reads the three unary
		// indexes, the binary stats pass the three ternary orders and the unary stats pass the six
		// binary orders, so the total is the sum of their sizes.
		long countMapLength = theConnection.getUnaryIndex(IndexOrder.S).size() + theConnection.getUnaryIndex(IndexOrder.P).size() + theConnection.getUnaryIndex(IndexOrder.O).size();
		long binaryStatsLength = theConnection.getTernaryIndex(IndexOrder.SOP).size() + theConnection.getTernaryIndex(IndexOrder.PSO).size() + theConnection.getTernaryIndex(IndexOrder.POS).size();
		long unaryStatsLength = theConnection.getBinaryIndex(IndexOrder.SP).size() + theConnection.getBinaryIndex(IndexOrder.SO).size() + theConnection.getBinaryIndex(IndexOrder.PS).size() + theConnection.getBinaryIndex(IndexOrder.PO).size() + theConnection.getBinaryIndex(IndexOrder.OS).size() + theConnection.getBinaryIndex(IndexOrder.OP).size();

		long taskLength = countMapLength + binaryStatsLength + unaryStatsLength;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Task length: %s (%s %s %s)", Numbers.readable(taskLength), Numbers.readable(countMapLength), Numbers.readable(binaryStatsLength), Numbers.readable(unaryStatsLength)));
		}

		buildMonitor = ProgressMonitor.create("Computing statistics", taskLength, Optional.absent());

		// The count map builder adds its sums into this fresh object, so it must exist before that
		// pass.
		unboundedStats = new Stats();

		// Every stats task looks up ids in the count map, so it is filled completely on this
		// thread before any task is submitted.
		CountMapBuilder builder = new CountMapBuilder(theConnection);
		builder.build(theCountMap, unboundedStats);

		LOGGER.debug("Finished building {}", theCountMap);

		ParallelTaskExecutor aPipeline = new ParallelTaskExecutor();
		try {
			// The maps are independent, so they are filled concurrently; apart from the shared
			// progress monitor, each task reads the count map and index and writes only its own
			// map. SOP, PSO and POS give S-O, P-S and P-O keys with the remaining position as z.
			Future<BinaryStatsMap> aSOFuture = aPipeline.submit(new BuildBinaryStats(theSOMap, theConnection, IndexOrder.SOP, theCountMap));
			Future<BinaryStatsMap> aPSFuture = aPipeline.submit(new BuildBinaryStats(thePSMap, theConnection, IndexOrder.PSO, theCountMap));
			Future<BinaryStatsMap> aPOFuture = aPipeline.submit(new BuildBinaryStats(thePOMap, theConnection, IndexOrder.POS, theCountMap));

			// Each unary map combines two binary orders with the same leading position: the first
			// feeds the y sums and the second the z sums, e.g. S uses SP for predicates and SO for
			// objects.
			Future<UnaryStatsMap> aSFuture = aPipeline.submit(new BuildUnaryStats(theSMap, theConnection, IndexOrder.SP, IndexOrder.SO, theCountMap));
			Future<UnaryStatsMap> aPFuture = aPipeline.submit(new BuildUnaryStats(thePMap, theConnection, IndexOrder.PS, IndexOrder.PO, theCountMap));
			Future<UnaryStatsMap> aOFuture = aPipeline.submit(new BuildUnaryStats(theOMap, theConnection, IndexOrder.OS, IndexOrder.OP, theCountMap));

			// Results are taken only after every task ends; a failure in any task surfaces from
			// get and is rethrown as IndexException, and the executor is shut down either way.
			aPipeline.waitUntilComplete();

			LOGGER.debug("Finished stats {}", theCountMap);

			SO = aSOFuture.get();
			PS = aPSFuture.get();
			PO = aPOFuture.get();
			S = aSFuture.get();
			P = aPFuture.get();
			O = aOFuture.get();
		}
		catch (Exception e) {
			throw new IndexException(e);
		}
		finally {
			aPipeline.shutdown();
		}

		// Set only after the maps are built; getJoinSelectivity treats a value below 1 as an empty
		// index.
		totalCardinality = theConnection.size();

        buildMonitor.stop();
	}

	/**
	 * Adapts getBinaryStats to a Callable for the executor; the map it returns is the one it was
	 * given.
	 */
	private class BuildBinaryStats implements Callable<BinaryStatsMap> {

		private final BinaryStatsMap mMap;

		private final IndexReader mIndex;

		private final IndexOrder mIndexOrder;

		private final CountMap mCountMap;

		private BuildBinaryStats(BinaryStatsMap theMap, IndexReader theIndex, IndexOrder theIndexOrder, CountMap theCountMap) {
			mMap = theMap;
			mIndex = theIndex;
			mIndexOrder = theIndexOrder;
			mCountMap = theCountMap;
		}

		@Override
		public BinaryStatsMap call() throws Exception {
			return getBinaryStats(mMap, mIndex, mIndexOrder, mCountMap);
		}
	}

	/**
	 * Adapts getUnaryStats to a Callable for one leading position, pairing the order whose y
	 * values feed the y sums with the one that feeds the z sums.
	 */
	private class BuildUnaryStats implements Callable<UnaryStatsMap> {

		private final UnaryStatsMap mMap;

		private final IndexReader mIndexReader;

		private final IndexOrder mFirstIndexOrder;

		private final IndexOrder mSecondIndexOrder;

		private final CountMap mCountMap;

		private BuildUnaryStats(UnaryStatsMap theMap, IndexReader theReader, IndexOrder theFirstIndexOrder, IndexOrder theSecondIndexOrder, CountMap theCountMap) {
			mMap = theMap;
			mIndexReader = theReader;
			mFirstIndexOrder = theFirstIndexOrder;
			mSecondIndexOrder = theSecondIndexOrder;
			mCountMap = theCountMap;
		}

		@Override
		public UnaryStatsMap call() throws Exception {
			return getUnaryStats(mMap, mIndexReader, mFirstIndexOrder, mSecondIndexOrder, mCountMap);
		}
	}

	public void rebuild() throws IndexException {
		// no op
	}

	@Override
	public PropertyStatistics getPropertyStatistics() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ObjectStatistics getObjectStatistics() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Any operator collection yields 0 here after the warning is logged.
	 */
	@Override
	public double getCardinality(Collection<PlanNode> theOperators, IndexReader theReader) throws IndexException {
		LOGGER.warn("Exact statistics isn't supposed to be used any more");
		return 0;
	}

	/**
	 * Returns the estimated fraction of the two patterns' cross product that survives the join. An
	 * empty index gives 1 and a pattern with no matches gives 0; otherwise the pattern with the
	 * smaller estimated cardinality goes first, because only the first pattern's bound positions
	 * choose the statistics.
	 */
	public double getJoinSelectivity(IndexReader theReader, final Variable theSubj1, final Variable thePred1, final Variable theObj1, long[] theNamedGraphs1,
	                                 final Variable theSubj2, final Variable thePred2, final Variable theObj2, long[] theNamedGraphs2) throws IndexException {
		if (totalCardinality < 1) {
			// if the index is empty then we know there is no selectivity
			return 1;
		}

		double firstCardinality = EstimateCardinality.getCardinality(theReader, theSubj1, thePred1, theObj1, theNamedGraphs1);
		double secondCardinality = EstimateCardinality.getCardinality(theReader, theSubj2, thePred2, theObj2, theNamedGraphs2);

		if (firstCardinality == 0 || secondCardinality == 0) {
			return 0;
		}

		if (firstCardinality <= secondCardinality) {
			return getSelectivity(firstCardinality, theSubj1, thePred1, theObj1, secondCardinality, theSubj2, thePred2, theObj2);
		}
		else {
			return getSelectivity(secondCardinality, theSubj2, thePred2, theObj2, firstCardinality, theSubj1, thePred1, theObj1);
		}
	}

	private double getSelectivity(double theFirstCardinality, final Variable theFirstSubject, final Variable theFirstPredicate, final Variable theFirstObject,
	                              double theSecondCardinality, final Variable theSecondSubject, final Variable theSecondPredicate, final Variable theSecondObject) {

		// Starts from the cross product and only ever lowers it, so the result is at most 1.
		// Example: cardinalities 10 and 50 give 500; a shared subject variable with joinInfo.SS
		// 120 lowers it to 120, and if the first pattern's P and O are bound it drops to 50, a
		// selectivity of 0.1.
		double aResultSize = theFirstCardinality * theSecondCardinality;
		Stats joinInfo = getJoinInfo(theFirstSubject, theFirstPredicate, theFirstObject);

		// A null join info means the first pattern's bound key was not in its map, so the cross
		// product is kept and the selectivity is 1.
		if (joinInfo != null) {
			// Each call handles one pairing of a first-pattern position with a second-pattern
			// position, named by the Stats field (SP is first subject with second predicate); the
			// last four variables are the remaining positions of each pattern.
			aResultSize = size(aResultSize, joinInfo.SS, theFirstCardinality, theSecondCardinality, theFirstSubject, theSecondSubject, theFirstPredicate, theFirstObject, theSecondPredicate, theSecondObject);
			aResultSize = size(aResultSize, joinInfo.SP, theFirstCardinality, theSecondCardinality, theFirstSubject, theSecondPredicate, theFirstPredicate, theFirstObject, theSecondSubject, theSecondObject);
			aResultSize = size(aResultSize, joinInfo.SO, theFirstCardinality, theSecondCardinality, theFirstSubject, theSecondObject, theFirstPredicate, theFirstObject, theSecondSubject, theSecondPredicate);

			aResultSize = size(aResultSize, joinInfo.PS, theFirstCardinality, theSecondCardinality, theFirstPredicate, theSecondSubject, theFirstSubject, theFirstObject, theSecondPredicate, theSecondObject);
			aResultSize = size(aResultSize, joinInfo.PP, theFirstCardinality, theSecondCardinality, theFirstPredicate, theSecondPredicate, theFirstSubject, theFirstObject, theSecondSubject, theSecondObject);
			aResultSize = size(aResultSize, joinInfo.PO, theFirstCardinality, theSecondCardinality, theFirstPredicate, theSecondObject, theFirstSubject, theFirstObject, theSecondSubject, theSecondPredicate);

			aResultSize = size(aResultSize, joinInfo.OS, theFirstCardinality, theSecondCardinality, theFirstObject, theSecondSubject, theFirstSubject, theFirstPredicate, theSecondPredicate, theSecondObject);
			aResultSize = size(aResultSize, joinInfo.OP, theFirstCardinality, theSecondCardinality, theFirstObject, theSecondPredicate, theFirstSubject, theFirstPredicate, theSecondSubject, theSecondObject);
			aResultSize = size(aResultSize, joinInfo.OO, theFirstCardinality, theSecondCardinality, theFirstObject, theSecondObject, theFirstSubject, theFirstPredicate, theSecondSubject, theSecondPredicate);
		}

		return aResultSize / (theFirstCardinality * theSecondCardinality);
	}

	/**
	 * Applies one pairing only when both variables are unbound and their names compare equal with
	 * ==. The size is capped by the statistic; when the first pattern's other two positions are
	 * bound it is also capped by the second cardinality, and likewise by the first cardinality
	 * when the second pattern's other two are bound.
	 */
	private double size(double resultSize, double joinInfo, double oneCard, double twoCard, Variable one, Variable two, Variable oneFirst, Variable oneSecond, Variable twoFirst, Variable twoSecond) {
		if (!one.hasValue() && !two.hasValue() && one.getName() == two.getName()) {
			resultSize = Math.min(resultSize, joinInfo);
			if (oneFirst.hasValue() && oneSecond.hasValue()) {
				resultSize = Math.min(resultSize, twoCard);
			}
			if (twoFirst.hasValue() && twoSecond.hasValue()) {
				resultSize = Math.min(resultSize, oneCard);
			}
		}

		return resultSize;
	}

	/**
	 * Chooses statistics by which positions are bound: two bound positions key a binary map, one a
	 * unary map, none the unbounded stats, and three an all-zero Stats that size never reads
	 * because no first-pattern variable is then unbound. Only pairings of unbound positions are
	 * filled, and a lookup miss returns null.
	 */
	private Stats getJoinInfo(Variable theSubject, Variable thePredicate, Variable theObject) {
		Stats result = new Stats();

		if (theSubject.hasValue()) {
			if (thePredicate.hasValue()) {
				if (theObject.hasValue()) {
					//subj_id, pred_id, obj_id -> all stats zero
					return result;
				}
				else {
					//subj_id, pred_id, var()
					BinaryStats stats = PS.get(thePredicate.getIndex(), theSubject.getIndex());
					if (stats == null) {
						return null;
					}

					// PS is built from PSO, so its z sums are over the objects of matching quads
					// and fill the first object's pairings.
					result.OS = stats.zSubj;
					result.OP = stats.zPred;
					result.OO = stats.zObj;
				}
			}
			else {
				if (theObject.hasValue()) {
					BinaryStats stats = SO.get(theSubject.getIndex(), theObject.getIndex());
					//subj_id, var(), obj_id
					if (stats == null) {
						return null;
					}
					// SO is built from SOP, so its z sums are over predicates and fill the first
					// predicate's pairings.
					result.PS = stats.zSubj;
					result.PP = stats.zPred;
					result.PO = stats.zObj;
				}
				else {
					//subj_id, var(), var()
					UnaryStats stats = S.get(theSubject.getIndex());
					if (stats == null) {
						return null;
					}
					// The S map's y sums come from SP (predicates) and its z sums from SO
					// (objects).
					result.PS = stats.ySubj;
					result.PP = stats.yPred;
					result.PO = stats.yObj;

					result.OS = stats.zSubj;
					result.OP = stats.zPred;
					result.OO = stats.zObj;
				}
			}
		}
		else {
			if (thePredicate.hasValue()) {
				if (theObject.hasValue()) {
					//var(),pred_id,obj_id
					BinaryStats stats = PO.get(thePredicate.getIndex(), theObject.getIndex());
					if (stats == null) {
						return null;
					}
					// PO is built from POS, so its z sums are over subjects and fill the first
					// subject's pairings.
					result.SS = stats.zSubj;
					result.SP = stats.zPred;
					result.SO = stats.zObj;
				}
				else {
					//var(),pred_id,var()
					UnaryStats stats = P.get(thePredicate.getIndex());
					if (stats == null) {
						return null;
					}
					// The P map's y sums come from PS (subjects) and its z sums from PO (objects).
					result.SS = stats.ySubj;
					result.SP = stats.yPred;
					result.SO = stats.yObj;

					result.OS = stats.zSubj;
					result.OP = stats.zPred;
					result.OO = stats.zObj;
				}
			}
			else {
				if (theObject.hasValue()) {
					//var(),var(),obj_id
					UnaryStats stats = O.get(theObject.getIndex());
					if (stats == null) {
						return null;
					}

					// The O map's y sums come from OS (subjects) and its z sums from OP
					// (predicates).
					result.SS = stats.ySubj;
					result.SP = stats.yPred;
					result.SO = stats.yObj;

					result.PS = stats.zSubj;
					result.PP = stats.zPred;
					result.PO = stats.zObj;
				}
				else {
					//var(),var(),var() -> use the unbounded stats
					return unboundedStats;
				}
			}
		}

		return result;
	}

	/**
	 * Get the {@link BinaryStats} values for the {@code IndexOrder}
	 *
	 * @param theMap      the map to used
	 * @param theIndex    the index to process
	 * @param theOrder    the {@code IndexOrder} used to retrieve elements from the index
	 * @param theCounts   the count map that holds the value counts
	 * @return the mutated "the map" instance for chaining
	 */
	protected BinaryStatsMap getBinaryStats(BinaryStatsMap theMap, IndexReader theIndex, IndexOrder theOrder, CountMap theCounts) {
		// get the pair transformer for this order
		QuadTransformer transformer = QuadTransformers.getTransformer(theOrder);

		// The placeholder with x 0 only opens the first group and is never added, since groups are
		// added only when stats.x is non-zero. Quads are grouped by runs of equal (x, y), so the
		// order's iteration must keep each pair contiguous.
		BinaryStats stats = new BinaryStats(0, 0);

		long progress = 0;

		// go through each element in the index
		for (Quad triple : theIndex.getTernaryIndex(theOrder)) {
			long x = transformer.getX(triple);
			long y = transformer.getY(triple);

			if ((x != stats.x) || (y != stats.y)) {
				if (stats.x != 0) {
					buildMonitor.increment(progress);
					progress = 0;

					theMap.add(stats);
				}

				stats = new BinaryStats(x, y);
			}

			progress++;

			// For the quad's z id this adds how many quads have that id as subject, predicate and
			// object, so each z sum totals the rows produced when the (x, y) pattern is joined on
			// its z variable.
			increase(stats, theCounts, transformer.getZ(triple));
		}

		// Flushes the final group, for which the loop never meets a following pair.
		if (stats.x != 0) {
			buildMonitor.increment(progress);

			theMap.add(stats);
		}

		// Ends the add phase so the map enters lookup mode before get is used.
		theMap.finish();

		return theMap;
	}

	/**
	 * Get the {@link UnaryStats} values for two IndexOrder values
	 *
	 * @param theMap          the map to use
	 * @param theReader       the IndexReader to use
	 * @param theFirstOrder   the first IndexOrder
	 * @param theSecondOrder  the second IndexOrder
	 * @param theCounts       the count map to use to calculate the counts
	 * @return the mutated "the map" instance for chaining
	 */
	protected UnaryStatsMap getUnaryStats(UnaryStatsMap theMap, IndexReader theReader, IndexOrder theFirstOrder, IndexOrder theSecondOrder, CountMap theCounts) {
		// get the two different iterators and transformers
		PeekingIterator<BinaryCount> firstIter = Iterators.peekingIterator(theReader.getBinaryIndex(theFirstOrder).iterator());
		PeekingIterator<BinaryCount> secondIter = Iterators.peekingIterator(theReader.getBinaryIndex(theSecondOrder).iterator());

		BinaryTransformer firstTransformer = BinaryTransformers.getTransformer(theFirstOrder),
			secondTransformer = BinaryTransformers.getTransformer(theSecondOrder);

		// loop through both iterators
		while (firstIter.hasNext() && secondIter.hasNext()) {
			// we need to create a new unary statistic
			long progress = 0;

			// Each group takes its X from the first iterator's head; all first-order entries with
			// that X feed the y sums, then second-order entries are consumed only while their X
			// matches. Both orders must therefore list X values in the same sequence, and the loop
			// stops when either runs out.
			UnaryStats stats = new UnaryStats(firstTransformer.getX(firstIter.peek()));

			// for each of the elements with the same X from the first iterator
			while (firstIter.hasNext() && (stats.x == firstTransformer.getX(firstIter.peek()))) {
				progress++;

				BinaryCount first = firstIter.next();

				// increase the y counts for it
				increaseY(stats, theCounts, firstTransformer.getY(first), first.getCount());
			}

			// for each of the elements with the same X from the second iterator
			while (secondIter.hasNext() && (stats.x == secondTransformer.getX(secondIter.peek()))) {
				progress++;

				BinaryCount second = secondIter.next();

				// increase the z counts for it
				increaseZ(stats, theCounts, secondTransformer.getY(second), second.getCount());
			}

			buildMonitor.increment(progress);

			theMap.add(stats);
		}

		theMap.finish();

		return theMap;
	}

	/**
	 * Weights the y id's position counts by the binary entry's count. Example: count 3 with a y id
	 * that is a subject 4 times adds 12 to ySubj.
	 */
	private void increaseY(UnaryStats theStats, CountMap theCounts, long theID, long theMultiplicity) {
		long counts = theCounts.get(theID);
		Count count = Count.decode(counts);

		theStats.ySubj += theMultiplicity * count.getS(counts);
		theStats.yPred += theMultiplicity * count.getP(counts);
		theStats.yObj += theMultiplicity * count.getO(counts);
	}

	/**
	 * Same as increaseY, but fills the z sums from the second binary order.
	 */
	private void increaseZ(UnaryStats theStats, CountMap theCounts, long theID, long theMultiplicity) {
		long counts = theCounts.get(theID);
		Count count = Count.decode(counts);

		theStats.zSubj += theMultiplicity * count.getS(counts);
		theStats.zPred += theMultiplicity * count.getP(counts);
		theStats.zObj += theMultiplicity * count.getO(counts);
	}

	/**
	 * Adds the counts unweighted, because the ternary scan visits each quad individually.
	 */
	private void increase(BinaryStats theStats, CountMap theCounts, long theID) {
		long counts = theCounts.get(theID);
		Count count = Count.decode(counts);

		theStats.zSubj += count.getS(counts);
		theStats.zPred += count.getP(counts);
		theStats.zObj += count.getO(counts);
	}

	/**
	 * Does a three-way merge of the S, P and O unary indexes by id. It writes one encoded Count
	 * per distinct id and adds that id's count products into the unbounded stats. mID is the
	 * current id and Long.MAX_VALUE marks the end, so the indexes must yield ids in ascending
	 * order for the minimum to advance.
	 */
	protected class CountMapBuilder {

		private CountMap mCountMap;

		private final Iterator<UnaryCount> s,p,o;

		/**
		 * Head of each iterator; null means that index is exhausted.
		 */
		private UnaryCount nextS, nextP, nextO;

		public long mID;
		public long mNextID;

		/**
		 * Counts for the current id in S, P, O order; each updateCount call resets its slot.
		 */
		private final long[] mCounts = new long[3];

		private Stats mStats;

		public CountMapBuilder(IndexReader theReader) {
			s = theReader.getUnaryIndex(IndexOrder.S).iterator();
			p = theReader.getUnaryIndex(IndexOrder.P).iterator();
			o = theReader.getUnaryIndex(IndexOrder.O).iterator();


			// Reads one head from each index whenever the subject index is non-empty; otherwise
			// mID starts at the end marker and build writes nothing.
			if (s.hasNext()) {
				nextS = s.next();
				nextP = p.next();
				nextO = o.next();

				buildMonitor.increment(3);

				mID = Math.min(nextS.getX(), Math.min(nextP.getX(), nextO.getX()));

			}
			else {
				mID = Long.MAX_VALUE;
			}
		}

		/**
		 * Stores the current id's count at pos (0 when this index lacks it), advances past it and
		 * lowers mNextID to the new head, so after all three calls mNextID is the smallest
		 * remaining id. Example: heads S 4, P 2, O 4 with mID 2 record 0, c, 0; P advances to 7
		 * and mNextID becomes 4.
		 */
		private UnaryCount updateCount(int pos, UnaryCount nextTriple, Iterator<UnaryCount> i) {
			mCounts[pos] = 0;
			if (nextTriple != null) {
				long nextID = nextTriple.getX();

				if (nextID == mID) {
					mCounts[pos] = nextTriple.getCount();

					if (i.hasNext()) {
						nextTriple = i.next();
						nextID = nextTriple.getX();

						buildMonitor.increment(1);
					}
					else {
						nextTriple = null;
						nextID = Long.MAX_VALUE;
					}
				}

				if (nextID < mNextID) {
					mNextID = nextID;
				}
			}

			return nextTriple;
		}

		private void build(CountMap theCountMap, Stats theStats) {
			mCountMap = theCountMap;
			mStats = theStats;

			while (mID != Long.MAX_VALUE) {
				// Reset before the three updateCount calls so only the heads left after this id
				// decide the next one.
				mNextID = Long.MAX_VALUE;

				nextS = updateCount(0, nextS, s);
				nextP = updateCount(1, nextP, p);
				nextO = updateCount(2, nextO, o);

				updateUnboundedStats();

				mCountMap.put(mID, Count.encode(mCounts[0], mCounts[1], mCounts[2]));

				mID = mNextID;
			}

			finishUnboundedStats();
		}

		/**
		 * Adds the product of the id's counts for every position pair, computed in double so large
		 * counts cannot overflow long. Summed over ids, SS is the number of quad pairs sharing a
		 * subject value, the join size when all other positions are unbound.
		 */
		private void updateUnboundedStats() {
			mStats.SS += (double) mCounts[0] * mCounts[0];
			mStats.SP += (double) mCounts[0] * mCounts[1];
			mStats.SO += (double) mCounts[0] * mCounts[2];
			mStats.PP += (double) mCounts[1] * mCounts[1];
			mStats.PO += (double) mCounts[1] * mCounts[2];
			mStats.OO += (double) mCounts[2] * mCounts[2];
		}

		/**
		 * The sums are symmetric, so the mirrored pairings are copied once the merge has ended.
		 */
		private void finishUnboundedStats() {
			mStats.PS = mStats.SP;
			mStats.OS = mStats.SO;
			mStats.OP = mStats.PO;
		}
	}

	/**
	 * Sums for one (x, y) key. Equality, hashing and ordering use only x and y, ordering by x then
	 * y, so the z sums never affect placement in a map.
	 */
	protected static class BinaryStats implements Comparable<BinaryStats> {
		public final long x, y;

		public long zSubj = 0;
		public long zPred = 0;
		public long zObj = 0;

		public BinaryStats(long theX, long theY) {
			x = theX;
			y = theY;
		}

		public BinaryStats(long x, long y, long zSubj, long zPred, long zObj) {
			this.x = x;
			this.y = y;
			this.zSubj = zSubj;
			this.zPred = zPred;
			this.zObj = zObj;
		}

		@Override
		public String toString() {
			return "[" + x + " " + y + "] " + Arrays.asList(zSubj, zPred, zObj);
		}

		@Override
		public int compareTo(BinaryStats o) {
			int comp = Longs.compare(x, o.x);

			if (comp == 0) {
				comp = Longs.compare(y, o.y);
			}

			return comp;
		}

		public boolean equals(Object obj) {
			if(obj instanceof BinaryStats) {
				BinaryStats other = (BinaryStats) obj;

				return other.x == x && other.y == y;
			}

			return false;
		}

		public int hashCode() {
			return Longs.hashCode(x) ^ Longs.hashCode(y);
		}
	}

	/**
	 * Sums for one x key: y fields from the first binary order of its map, z fields from the
	 * second; identity and order use x alone.
	 */
	protected static class UnaryStats implements Comparable<UnaryStats> {
		public final long x;

		public long ySubj, yPred, yObj;

		public long zSubj, zPred, zObj;

		public UnaryStats(long theX) {
			x = theX;
		}

		public UnaryStats(long x, long ySubj, long yPred, long yObj, long zSubj, long zPred, long zObj) {
			this.x = x;
			this.ySubj = ySubj;
			this.yPred = yPred;
			this.yObj = yObj;
			this.zSubj = zSubj;
			this.zPred = zPred;
			this.zObj = zObj;
		}

		@Override
		public int compareTo(UnaryStats o) {
			return Longs.compare(x, o.x);
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof UnaryStats) {
				return ((UnaryStats)obj).x == x;
			}

			return false;
		}

		@Override
		public int hashCode() {
			return Longs.hashCode(x);
		}

		@Override
		public String toString() {
			return "[" + x + "] " + Arrays.asList(ySubj, yPred, yObj, zSubj, zPred, zObj);
		}
	}

	/**
	 * One sum per position pairing, named first-pattern position then second; read and write use
	 * the same fixed order from SS to OO and must stay in step.
	 */
	protected static class Stats implements Persistable {
		public Stats() {

		}

		public double SS = 0, SP = 0, SO = 0,
			PS = 0, PP = 0, PO = 0,
			OS = 0, OP = 0, OO = 0;

		@Override
		public String toString() {
			return Doubles.join(" ", SS, SP, SO, PS, PP, PO, OS, OP, OO);
		}

		@Override
		public void read(final ByteReader theReader) throws IOException {
			SS = theReader.readDouble();
			SP = theReader.readDouble();
			SO = theReader.readDouble();
			PS = theReader.readDouble();
			PP = theReader.readDouble();
			PO = theReader.readDouble();
			OS = theReader.readDouble();
			OP = theReader.readDouble();
			OO = theReader.readDouble();
		}

		@Override
		public void write(final ByteWriter theWriter) throws IOException {
			theWriter.writeDouble(SS);
			theWriter.writeDouble(SP);
			theWriter.writeDouble(SO);
			theWriter.writeDouble(PS);
			theWriter.writeDouble(PP);
			theWriter.writeDouble(PO);
			theWriter.writeDouble(OS);
			theWriter.writeDouble(OP);
			theWriter.writeDouble(OO);
		}
	}

	/**
	 * Packs three counts into one long: the top two bits hold the layout ordinal, and the other 62
	 * bits are split into subject, predicate and object fields of the given widths. The layouts
	 * shift width between positions, so one large count can sit beside small ones.
	 */
	protected enum Count {
		SUBJ_OBJ(30, 2, 30),
		PRED(11, 40, 11),
		OBJ(11, 11, 40),
		SUBJ_PRED_OBJ(21, 20, 21);

		private static Count[] COUNTS = values();

		private final int sOffset, pOffset;
		private final long sMask, pMask, oMask;
		private final long sMax, pMax, oMax;

		/**
		 * Object bits sit lowest, then predicate, then subject just below the layout bits; each
		 * max is the largest value its width holds, e.g. 2047 for 11 bits.
		 */
		Count(int sBits, int pBits, int oBits) {
			assert Long.SIZE == 2 + sBits + pBits + oBits;

			pOffset = oBits;
			sOffset = pOffset + pBits;

			oMax = (1L << oBits) - 1;
			pMax = (1L << pBits) - 1;
			sMax = (1L << sBits) - 1;

			oMask = oMax;
			pMask = (pMax << pOffset);
			sMask = (sMax << sOffset);
		}

		/**
		 * Reads the layout from the top two bits with an unsigned shift; that constant's getters
		 * then extract the fields.
		 */
		public static Count decode(long encodedCount) {
			return COUNTS[(int) (encodedCount >>> Long.SIZE-2)];
		}

		/**
		 * Picks a layout by testing widths in a fixed order. Example: (5, 1, 100) fits OBJ, giving
		 * 2 in the top bits, 5 at bit 51, 1 at bit 40 and 100 in the low 40 bits; (5000, 1, 100)
		 * exceeds OBJ's subject width, but the predicate fits 2 bits, so SUBJ_OBJ is used.
		 */
		public static long encode(long sCount, long pCount, long oCount) {
			Count count = null;

			if (pCount <= OBJ.pMax) {
				if (sCount <= OBJ.sMax) {
					count = OBJ;
				}
				else if (pCount <= SUBJ_OBJ.pMax) {
					count = SUBJ_OBJ;
				}
				else {
					count = SUBJ_PRED_OBJ;
				}
			}
			else {
				if (sCount <= PRED.sMax && oCount <= PRED.oMax) {
					count = PRED;
				}
				else {
					count = SUBJ_PRED_OBJ;
				}
			}

			return count._encode(sCount, pCount, oCount);
		}

		/**
		 * A count wider than its field is clamped to the field's max instead of spilling into the
		 * neighbouring field, so a decoded count can be lower than the true one.
		 */
		private long _encode(long sCount, long pCount, long oCount) {
			long result;

			result = ((long) ordinal()) << Long.SIZE-2 |
			          Math.min(sCount, sMax) << sOffset |
			          Math.min(pCount, pMax) << pOffset |
			          Math.min(oCount, oMax);

			return result;
		}

		/**
		 * The masks exclude the layout bits, so the signed shift still yields a non-negative
		 * value.
		 */
		public long getS(long encodedCount) {
			return (encodedCount & sMask) >> sOffset;
		}

		public long getP(long encodedCount) {
			return (encodedCount & pMask) >> pOffset;
		}

		public long getO(long encodedCount) {
			return encodedCount & oMask;
		}
	}

	/**
	 * Keeps every id's encoded counts in an in-memory hash map.
	 */
	protected static class MemCountMap implements CountMap {
		private LongLongMap map = new LongLongHashMap();

		public MemCountMap() {

		}

		@Override
		public long get(long theID) {
			return map.get(theID);
		}

		@Override
		public void put(long theID, long theValue) {
			map.put(theID, theValue);
		}

		@Override
		public String toString() {
			return String.format("MemCountMap Mem: %s Size: %s", Memory.readable(Memory.used()), Numbers.readable(map.size()));
		}
	}

	/**
	 * Stores encoded counts in a memory-mapped disk hash table in a temporary file, with a bounded
	 * in-memory cache in front.
	 */
	protected static class DiskHashCountMap implements CountMap {
		private final DiskHashTable map;

		private final Cache<Number, Long> cache;

		private final int maxCacheSize;

		public DiskHashCountMap() {
			try {
				Memory.gc();

				long memoryMax = Memory.max();
				// Budgets 70% of the heap left free after a GC and splits it evenly between the
				// entry cache and the table's page cache. Example: a 1000 MB max with 200 MB used
				// gives 560 MB, 280 MB each.
				long memoryAvailable = ((memoryMax - Memory.used()) * 7) / 10;
				long memoryCache = memoryAvailable / 2;
				long memoryMap = memoryAvailable / 2;
				// Estimated bytes per cache entry, which turns the cache budget into an entry
				// count.
				int memoryCacheEntry = 2 * SizeFunctions.LONG.sizeOf(1L) + 72; //TODO: magic constant

				maxCacheSize = Math.min((int) (memoryCache / memoryCacheEntry), Integer.MAX_VALUE);

				cache = CacheBuilder
						     .newBuilder()
						     .maximumSize(maxCacheSize)
						     .recordStats()
							 .concurrencyLevel(6)
						     .build();

				// Ids are stored VAR_LONG-serialized and hashed with the identity function.
				map = new PagedDiskHashTableBuilder(File.createTempFile("drasator_dcmp", ".tmp"))
						      .maxCacheSizeInBytes(memoryMap)
							  .pageType(PagedDiskHashTableBuilder.PageType.MMAP)
							  .hashFunction(HashFunctions.IDENTITY)
						      .build();

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("MAX_MEMORY {} USED {}", Memory.readable(Memory.max()), Memory.readable(Memory.used()));
					LOGGER.debug("MAX_AVAIL_MEM {}", Memory.readable(memoryAvailable));
					LOGGER.debug("MAX_CACHE_MEM {} {}", Memory.readable(memoryCache), Numbers.readable(maxCacheSize));
					LOGGER.debug("MAX_MAP_MEM {}", Memory.readable(memoryMap));

					LOGGER.debug("MAP_SIZE {}", map.size());
				}
			}
			catch (IOException e) {
				throw new RuntimeException();
			}
		}

		@Override
		public long get(long theID) {
			try {
				// A cache hit skips the disk table; values read from disk are not put back into
				// the cache.
				Long count = cache.getIfPresent(Numbers.valueOf(theID));

				if (count != null) {
					return count;
				}

				byte[] value = map.get(Serializers.VAR_LONG.serialize(theID));

				return Serializers.VAR_LONG.deserialize(value);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void put(long theID, long theValue) {
			try {
				// The size is read before the put, so progress is logged when the cache held a
				// multiple of 500000 entries, including at the first put.
				long size = cache.size();

				cache.put(Numbers.valueOf(theID), theValue);

				// Every value also goes to the disk table, so cache evictions lose nothing; a
				// previous value means the id was put twice and is logged as a warning.
				byte[] prev = map.put(Serializers.VAR_LONG.serialize(theID), Serializers.VAR_LONG.serialize(theValue));

				if (prev != null) {
					LOGGER.warn("Duplicate stats for " + theID + "Current: " + theValue + " Prev: " + Serializers.VAR_LONG.deserialize(prev));
				}

				if (size % 500000 == 0) {
					LOGGER.debug("Progress {}", this);
				}
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String toString() {
			return String.format("DiskCountMap Mem: %s Size: %s Cache Size: %s Hits: %s Misses: %s Success: %1.2f", Memory.readable(Memory.used()), Numbers.readable(map.size()), Numbers.readable(cache.size()), Numbers.readable(cache.stats().hitCount()), Numbers.readable(cache.stats().missCount()), cache.stats().hitRate());
		}
	}

	/**
	 * Writes the unbounded stats, the total cardinality, then PS, PO, SO, S, P and O, each as its
	 * size followed by every entry's fields as variable-length longs; read consumes the same
	 * order.
	 */
	public void write(ByteWriter theWriter) throws IOException {
		unboundedStats.write(theWriter);
		theWriter.writeVLong(totalCardinality);
		write(theWriter, PS);
		write(theWriter, PO);
		write(theWriter, SO);
		write(theWriter, S);
		write(theWriter, P);
		write(theWriter, O);
	}

	private void write(ByteWriter theWriter, BinaryStatsMap theMap) throws IOException {
		theWriter.writeVLong(theMap.size());

		for (BinaryStats stats : theMap) {
			write(theWriter, stats.x, stats.y, stats.zSubj, stats.zPred, stats.zObj);
		}
	}

	private void write(ByteWriter theWriter, UnaryStatsMap theMap) throws IOException {
		theWriter.writeVLong(theMap.size());

		for (UnaryStats stats : theMap) {
			write(theWriter, stats.x, stats.ySubj, stats.yPred, stats.yObj, stats.zSubj, stats.zPred, stats.zObj);
		}
	}

	private void write(ByteWriter theWriter, long... theValues) throws IOException {
		for (long val : theValues) {
			theWriter.writeVLong(val);
		}
	}

	/**
	 * Mirrors write field for field; each map is cleared, refilled and finished, so the maps
	 * installed by set or build must be present.
	 */
	public void read(ByteReader theReader) throws IOException {
		unboundedStats = new Stats();

		unboundedStats.read(theReader);

		totalCardinality = theReader.readVLong();

		read(theReader, PS);
		read(theReader, PO);
		read(theReader, SO);
		read(theReader, S);
		read(theReader, P);
		read(theReader, O);
	}

	private void read(ByteReader theReader, BinaryStatsMap theMap) throws IOException {
		long size = theReader.readVLong();
		theMap.clear();
		for (int i = 0; i < size; i++) {
			theMap.add(readBinaryStats(theReader));
		}

		theMap.finish();
	}

	/**
	 * Java evaluates arguments left to right, so the reads follow the write order x, y, zSubj,
	 * zPred, zObj.
	 */
	private BinaryStats readBinaryStats(ByteReader theReader) throws IOException {
		return new BinaryStats(theReader.readVLong(), theReader.readVLong(), theReader.readVLong(), theReader.readVLong(), theReader.readVLong());
	}

	private void read(ByteReader theReader, UnaryStatsMap theMap) throws IOException {
		long size = theReader.readVLong();
		theMap.clear();
		for (int i = 0; i < size; i++) {
			theMap.add(readUnaryStats(theReader));
		}

		theMap.finish();
	}

	/**
	 * Reads in the write order x, then the three y sums, then the three z sums.
	 */
	private UnaryStats readUnaryStats(ByteReader theReader) throws IOException {
		return new UnaryStats(theReader.readVLong(), theReader.readVLong(), theReader.readVLong(), theReader.readVLong(), theReader.readVLong(), theReader.readVLong(), theReader.readVLong());
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();

		toString(PS, "PS", builder);
		toString(PO, "PO", builder);
		toString(SO, "SO", builder);
		toString(S, "S", builder);
		toString(P, "P", builder);
		toString(O, "O", builder);
		toString(Arrays.asList(unboundedStats), "Unbounded", builder);
		toString(Arrays.asList(totalCardinality), "Total Cardinality", builder);

		return builder.toString();
	}

	private <T> void toString(Iterable<T> theElements, String theName, StringBuilder theBuilder) {
	}

	/**
	 * Maps an id to its counts as packed by Count.encode.
	 */
	protected static interface CountMap {
		long get(long theID);

		void put(long theID, long theValue);
	}

	/**
	 * Filled by add, switched to lookup by finish and queried by (x, y); getJoinInfo treats a null
	 * from get as a missing key.
	 */
	protected static interface BinaryStatsMap extends Iterable<BinaryStats> {
		void add(BinaryStats theStats);

		/**
		 * Inform the implementation that we are done adding elements and we go into lookup mode
		 */
		void finish();

		BinaryStats get(long theX, long theY);

		void clear();

		long size();
	}

	protected static interface UnaryStatsMap extends Iterable<UnaryStats> {
		void add(UnaryStats theStats);

		/**
		 * Inform the implementation that we are done adding elements and we go into lookup mode
		 */
		void finish();

		UnaryStats get(long theID);

		void clear();

		long size();
	}
}
