/*
 * Abstract builder that fills a statistics object T by running several computations concurrently
 * with one shared progress monitor. These are characteristic sets, property statistics, object
 * statistics, per-order index sizes and, when the reader lacks a C order, context statistics.
 * Subclasses supply the characteristic-set computation and decide how its results are stored.
 * Results are read and combined only after executeAndWait returns. The per-order sizes are
 * collected into a PrecomputedIndexSizeStatistics. Triple pattern statistics come from the indexes
 * when counting indexes exist, and otherwise from the computed sizes and context statistics. Every
 * failure surfaces as an IndexException.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.IndexStatisticsComputations.IndexSize;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the statistics builder intended to be used for the standard Drasator databases.
 * It computes all the required statistics concurrently
 *
 * @param <CS>  characteristic set type
 * @param <T>   statistics implementation type
 */
public abstract class ConcurrentCharacteristicSetStatisticsBuilder<CS extends CharacteristicSet, T extends AbstractCharacteristicSetStatistics> implements SelectivityStatistics.Builder {
    protected static final Logger LOGGER = LoggerFactory.getLogger(ConcurrentCharacteristicSetStatisticsBuilder.class);

    /**
     * Creates a property statistics builder from the statistics object, fills it through
     * ComputePropertyStatistics and stores the built result. It returns Void so it can run as a
     * task.
     */
    private Void computePropertyStatistics(final T theStatistics, final IndexReader theReader, final BooleanSupplier theCancel, final ProgressMonitor theMonitor) throws IndexException {
        PropertyStatistics.Builder aBuilder = theStatistics.createPropertyStatisticsBuilder();
        ComputePropertyStatistics.compute(aBuilder, theReader, theCancel, theMonitor);
        theStatistics.setPropertyStatistics(aBuilder.build());
        return null;
    }

    private Void computeObjectStatistics(final T theStatistics, final IndexReader aReader, final BooleanSupplier theCancel, final ProgressMonitor theMonitor) throws IndexException {
        theStatistics.setObjectStatistics(ComputeObjectStatistics.compute(aReader, theCancel, theMonitor));
        return null;
    }

    /**
     * The limit comes from the STATISTICS_CHARACTERISTIC_SETS_LIMIT metadata option in build.
     */
    protected abstract CharacteristicSetsBuilder<CS> getCharacteristicSetsComputation(int theLimit);

    protected abstract void setCharacteristicSetsResults(T TStatistics, Collection<CS> theStatisticsResult) throws IOException;

    protected void build(IndexReader theReader, final Metadata theMetadata, final T theStatistics, final BooleanSupplier theCancel) throws IndexException {
        // Without a C order, context statistics are computed as a separate task, and C is left out
        // of the index size computations.
        boolean aContextIndex = theReader.getOrders().contains(IndexOrder.C);
        // all counting indexes
        boolean aCountingIndexes = theReader.getOrders().stream().anyMatch(theOrder -> !theOrder.isTernary() && !theOrder.isContext());

        try {
            // with counting indexes, triple pattern and index size statistics are taken from the indexes
            if (aCountingIndexes) {
                // Set before the emptiness check, so these defaults are also present for an empty
                // reader.
                theStatistics.setTriplePatternStatistics(new IndexBasedTriplePatternStatistics());
                theStatistics.setIndexSizeStatistics(IndexSizeStatistics.empty());
            }

            // An empty reader skips all computations, and only the cancel check below still runs.
            if (!theReader.isEmpty()) {

                // estimated data size to be read
                long aDataSize = theReader.estimatedSize();

                // characteristic sets
                final CharacteristicSetsBuilder<CS> aCharacteristicSetsBuilder = getCharacteristicSetsComputation(theMetadata.get(IndexOptions.STATISTICS_CHARACTERISTIC_SETS_LIMIT));

                // context statistics (edge case)
                StatisticsComputation<ContextStatistics> aContextIndexComputation = IndexStatisticsComputations.forContextIndex();

                // index sizes
                final List<IndexSize> aIndexSizeComputations = getIndexSizeComputations(theReader);

                // maximum progress the monitor should report
                final long aMaxProgress = aCharacteristicSetsBuilder.getMaxProgress(theReader, aDataSize) +
                    ComputePropertyStatistics.getMaxProgress(theReader) +
                    ComputeObjectStatistics.getMaxProgress(theReader) +
                    (aContextIndex ? 0L : aContextIndexComputation.getMaxProgress(theReader, aDataSize)) +
                    aIndexSizeComputations.stream().mapToLong(c -> c.getMaxProgress(theReader, aDataSize)).sum();


                // The maximum is the sum of every task's estimate, so the monitor's total matches
                // the work submitted below.
                ProgressMonitor aMonitor = ProgressMonitor.builder("Computing statistics")
                                                          .maxProgress(aMaxProgress)
                                                          .output(IndexOptions.progressOutput(theMetadata).orElse(null))
                                                          .messageFormatter(ProgressMonitor.tpsFormatter(aDataSize))
                                                          .build();

                // add all the computations to execution group and execute them in parallel
                ExecutionGroup aExecution = ExecutionGroup.concurrent(DrasatorExecutor.get())
                    .add(() -> aCharacteristicSetsBuilder.compute(theReader, theCancel, aMonitor))
                    .add(() -> computePropertyStatistics(theStatistics, theReader, theCancel, aMonitor))
                    .add(() -> computeObjectStatistics(theStatistics, theReader, theCancel, aMonitor));


                // Each index size computation runs as its own task.
                aIndexSizeComputations.forEach(c -> aExecution.add(() -> c.compute(theReader, theCancel, aMonitor)));

                if (!aContextIndex) {
                    aExecution.add(() -> aContextIndexComputation.compute(theReader, theCancel, aMonitor));
                }
                // Blocks until every task ends. All the result reads below depend on this.
                aExecution.executeAndWait();
                aMonitor.stop();

                setCharacteristicSetsResults(theStatistics, aCharacteristicSetsBuilder.getResult());

                // collect the computed index sizes, for both context variants of each order
                PrecomputedIndexSizeStatistics aSizeStats = new PrecomputedIndexSizeStatistics(aCharacteristicSetsBuilder.getProcessedQuads());
                // Each size is recorded under its order and under that order's flipContext
                // variant, so lookups by either context form find it.
                aIndexSizeComputations.forEach(c -> {
                    aSizeStats.addIndexSize(c.getOrder(), c.getResult());
                    aSizeStats.addIndexSize(c.getOrder().flipContext(), c.getResult());
                });
                // Relies on computePropertyStatistics having stored the property statistics. Their
                // size is used as the P_NOC index size.
                aSizeStats.addIndexSize(IndexOrder.P_NOC, theStatistics.getPropertyStatistics().size());

                // context size is a direct substitute to index size
                // it's just the context index size
                if (!aContextIndex) {
                    // Only when context statistics were computed here, that is, when no C order
                    // exists.
                    aSizeStats.addIndexSize(IndexOrder.C, aContextIndexComputation.getResult().size());
                }

                theStatistics.setIndexSizeStatistics(aSizeStats);

                // Built last, because it needs the size statistics assembled above.
                if (!aCountingIndexes) {
                    // without counting indexes, the triple pattern statistics come from the computed values
                    theStatistics.setTriplePatternStatistics(new PrecomputedTriplePatternStatistics(getContextStatistics(theReader, aContextIndexComputation, aSizeStats)));
                }

            }
            // Checked even for an empty reader. On cancel, partial results may already have been
            // set on theStatistics before this throws.
            if (theCancel.getAsBoolean()) {
                throw new IndexException("Statistics computation has been interrupted");
            }

        }
        catch (Exception e) {
            // IndexExceptions pass through unchanged, and other exceptions are wrapped.
            Throwables.throwIfInstanceOf(e, IndexException.class);
            throw new IndexException(e);
        }
    }

    /**
     * Prefers the computed context statistics. If that result is null, it falls back to an
     * index-based view sized from the recorded C index size.
     */
    private ContextStatistics getContextStatistics(final IndexReader theReader, final StatisticsComputation<ContextStatistics> theContextIndexComputation, IndexSizeStatistics theIndexSizeStats) {
        final ContextStatistics aStats = theContextIndexComputation.getResult();
        if (aStats != null) {
            return aStats;
        }
        // otherwise use the size recorded for the context index
        return new IndexBasedContextStatistics(theIndexSizeStats.getIndexSize(theReader, IndexOrder.C));
    }

    /**
     * S, P and O sizes are always computed. C is added only when the reader has a C order;
     * otherwise the separate context computation supplies the C size.
     */
    private List<IndexSize> getIndexSizeComputations(final IndexReader theReader) {
        if (!theReader.getOrders().contains(IndexOrder.C)) {

            return ImmutableList.of(IndexStatisticsComputations
                                        .forIndexOrder(IndexOrder.S),
                                    IndexStatisticsComputations
                                        .forIndexOrder(IndexOrder.P),
                                    IndexStatisticsComputations
                                        .forIndexOrder(IndexOrder.O)

            );
        }
        return ImmutableList.of(IndexStatisticsComputations
                                    .forIndexOrder(IndexOrder.S),
                                IndexStatisticsComputations
                                    .forIndexOrder(IndexOrder.P),
                                IndexStatisticsComputations
                                    .forIndexOrder(IndexOrder.O),
                                IndexStatisticsComputations
                                    .forIndexOrder(IndexOrder.C)
        );
    }
}
