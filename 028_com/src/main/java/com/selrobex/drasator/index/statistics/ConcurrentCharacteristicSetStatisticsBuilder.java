/*
 * Coordinates the computation of every selectivity statistic from an index reader and delivers
 * each result through StatisticsBuildCallbacks. build reads the reader's orders and metadata to
 * choose which computations run, then sizes one progress monitor shared by all of them. It submits
 * them as a single concurrent execution group. Waiting on the group and sending the final
 * onSuccess or onError happen inside a task passed to DrasatorExecutor.execute. An empty reader
 * instead receives empty statistics and onSuccess directly. Subclasses supply the
 * characteristic-set computation.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.ImmutableList;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConcurrentCharacteristicSetStatisticsBuilder<CS extends CharacteristicSet, T extends CharacteristicSets<CS>> implements SelectivityStatistics.Builder {

    protected static final Logger LOGGER = LoggerFactory.getLogger(ConcurrentCharacteristicSetStatisticsBuilder.class);

    /**
     * Orders whose index sizes are precomputed; UNARY_CONTEXT adds C and is used when the reader
     * has a C order.
     */
    private static final List<IndexOrder> UNARY = ImmutableList.of(IndexOrder.S, IndexOrder.P, IndexOrder.O);

    private static final List<IndexOrder> UNARY_CONTEXT = ImmutableList.of(IndexOrder.S, IndexOrder.P, IndexOrder.O, IndexOrder.C);

    /**
     * Chain statistics start out empty when chains are enabled and are marked unavailable
     * otherwise. The built map is passed to the consumer only after both property passes have
     * finished.
     */
    private Void computePropertyStatistics(Consumer<IndexedStatisticsMap<SinglePropertyStatistics>> theConsumer,
                                           IndexReader theReader,
                                           boolean theChainsEnabled,
                                           BooleanSupplier theCancel,
                                           ProgressMonitor theMonitor) throws IndexException {
        BasePropertyStatisticsBuilder aBuilder = theChainsEnabled
                ? BasePropertyStatisticsBuilder.withEmptyChainStatistics()
                : BasePropertyStatisticsBuilder.withUnavailableChainStatistics();
        ComputePropertyStatistics.compute(aBuilder, theReader, theCancel, theMonitor);
        theConsumer.accept(aBuilder.build());
        return null;
    }

    /**
     * Builds the chain statistics map from the per-chain results that ComputeChainStatistics
     * pushes into the builder, then passes it to the consumer.
     */
    private Void computeChainStatistics(Consumer<IndexedStatisticsMap<PrecomputedChainStatistics>> theConsumer,
                                                            IndexReader theReader,
                                                            BooleanSupplier theCancel,
                                                            ProgressMonitor theMonitor) {

        ChainStatisticsBuilder aBuilder = new ChainStatisticsBuilder();
        ComputeChainStatistics.compute(theReader,
                aBuilder::setChainStatistics,
                theCancel,
                theMonitor);
        theConsumer.accept(aBuilder.build());
        return null;
    }

    private Void computeObjectStatistics(Consumer<ObjectStatistics> theConsumer,
                                                             IndexReader theReader,
                                                             BooleanSupplier theCancel,
                                                             ProgressMonitor theMonitor) {
        theConsumer.accept(ComputeObjectStatistics.compute(theReader, theCancel, theMonitor));
        return null;
    }

    /**
     * theLimit comes from the STATISTICS_CHARACTERISTIC_SETS_LIMIT metadata option.
     */
    protected abstract CharacteristicSetsBuilder<CS> getCharacteristicSetsComputation(int theLimit);

    protected void build(IndexReader theReader,
                         Metadata theMetadata,
                         StatisticsBuildCallbacks<CS, T> theCallbacks,
                         Supplier<T> theCharacteristicSetFactory,
                         BooleanSupplier theCancel) {
        boolean aChainsEnabled = theMetadata.is(IndexOptions.STATISTICS_CHAINS_ENABLED);
        boolean aContextIndex = theReader.getOrders().contains(IndexOrder.C);
        // True when the reader has any order that is neither ternary nor a context order; only
        // then are triple-pattern statistics answered from the index.
        boolean aCountingIndexes = theReader.getOrders()
                .stream()
                .anyMatch(theOrder -> !theOrder.isTernary() && !theOrder.isContext());
        try {
            if (aCountingIndexes) {
                theCallbacks.triplePatterns(new IndexBasedTriplePatternStatistics());
            }
            if (!theReader.isEmpty()) {
                long aDataSize = theReader.estimatedSize();
                CharacteristicSetsBuilder<CS> aCharacteristicSetsBuilder = getCharacteristicSetsComputation(theMetadata.get(IndexOptions.STATISTICS_CHARACTERISTIC_SETS_LIMIT));
                StatisticsComputation<ContextStatistics> aContextIndexComputation = IndexStatisticsComputations.forContextIndex();
                List<IndexStatisticsComputations.IndexSize> aIndexSizeComputations = getIndexSizeComputations(theReader);
                // Sums the progress bounds of every computation that will run. The context
                // computation is counted only when there is no C order, because only then is it
                // submitted below.
                long aMaxProgress = aCharacteristicSetsBuilder.getMaxProgress(theReader, aDataSize)
                        + ComputePropertyStatistics.getMaxProgress(theReader)
                        + ComputeObjectStatistics.getMaxProgress(theReader)
                        + (aContextIndex ? 0 : aContextIndexComputation.getMaxProgress(theReader, aDataSize))
                        + aIndexSizeComputations.stream().mapToLong(c -> c.getMaxProgress(theReader, aDataSize)).sum();
                ProgressMonitor aMonitor = ProgressMonitor.builder("Computing statistics")
                        .maxProgress(aMaxProgress)
                        .output((OutputStream) IndexOptions.progressOutput(theMetadata).orElse(null))
                        .messageFormatter(ProgressMonitor.tpsFormatter(aDataSize))
                        .build();
                ExecutionGroup aExecution = ExecutionGroup.concurrent(DrasatorExecutor.get()).add(
                        () -> {
                            // Data size is reported after the characteristic sets are built, since
                            // getProcessedQuads reflects what that computation consumed.
                            theCallbacks.characteristicSets(
                                    aCharacteristicSetsBuilder.compute(theReader, theCancel, aMonitor),
                                    theCharacteristicSetFactory);
                            theCallbacks.dataSize(aCharacteristicSetsBuilder.getProcessedQuads());
                            return null;
                        })
                        .add(
                        () -> computePropertyStatistics(map -> {
                                theCallbacks.properties(map);
                                // The P_NOC index size is the number of properties in the computed
                                // map, not a separate index scan.
                                theCallbacks.indexSize(IndexOrder.P_NOC, map.size());
                            }, theReader, aChainsEnabled, theCancel, aMonitor))
                        .add(
                        () -> computeObjectStatistics(theCallbacks::objects, theReader, theCancel, aMonitor));
                if (aChainsEnabled) {
                    aExecution.add(() -> computeChainStatistics(theCallbacks::chains, theReader, theCancel, aMonitor));
                }
                aIndexSizeComputations.forEach(c -> aExecution.add(() -> {
                    long aSize = c.compute(theReader, theCancel, aMonitor);
                    theCallbacks.indexSize(c.getOrder(), aSize);
                    // With a C order, the C size computation also supplies the context statistics.
                    // Without one, the separate computation below does, so exactly one contexts
                    // callback is made either way.
                    if (c.getOrder() == IndexOrder.C && aContextIndex) {
                        theCallbacks.contexts(new IndexBasedContextStatistics(aSize));
                    }
                    return null;
                }));
                if (!aContextIndex) {
                    aExecution.add(() -> {
                        theCallbacks.contexts(aContextIndexComputation.compute(theReader, theCancel, aMonitor));
                        return null;
                    });
                }
                // From here on, success and failure are reported by executeAndWait, not by the
                // catch below.
                DrasatorExecutor.execute(() -> executeAndWait(aExecution, theCallbacks, aMonitor, theCancel));
            }
            else {
                // An empty reader gets an empty value for each statistic and a zero size for each
                // precomputed order, then an immediate onSuccess with no progress monitor.
                theCallbacks.characteristicSets(Collections.emptySet(), theCharacteristicSetFactory);
                theCallbacks.properties(IndexedStatisticsMap.empty());
                theCallbacks.chains(IndexedStatisticsMap.empty());
                theCallbacks.objects(ObjectStatistics.empty());
                theCallbacks.contexts(ContextStatistics.empty());
                theCallbacks.triplePatterns(TriplePatternStatistics.empty());
                getOrdersToPrecomputeSize(theReader).forEach(i -> theCallbacks.indexSize(i, 0));
                theCallbacks.onSuccess();
            }
        }
        catch (Exception e) {
            // Covers failures while setting up or submitting work; failures inside the submitted
            // tasks are handled in executeAndWait.
            theCallbacks.onError(e);
        }
    }

    /**
     * Cancellation is checked after every task has returned. Tasks stop early and return partial
     * results on cancel, so a cancelled run is reported as an error rather than success. The
     * monitor is stopped on every path.
     */
    private void executeAndWait(ExecutionGroup theExecution,
                                StatisticsBuildCallbacks<CS, T> theCallbacks,
                                ProgressMonitor theMonitor,
                                BooleanSupplier theCancel) {
        try {
            theExecution.executeAndWait();
            if (theCancel.getAsBoolean()) {
                theCallbacks.onError(new IndexException("Statistics computation has been interrupted"));
            }
            else {
                theCallbacks.onSuccess();
            }
        }
        catch (Throwable t) {
            theCallbacks.onError(t);
        }
        finally {
            theMonitor.stop();
        }
    }

    private List<IndexStatisticsComputations.IndexSize> getIndexSizeComputations(IndexReader theReader) {
        return getOrdersToPrecomputeSize(theReader).stream()
                .map(IndexStatisticsComputations::forIndexOrder)
                .collect(Collectors.toList());
    }

    /**
     * C is added to the precomputed orders only when the reader has a C order.
     */
    private List<IndexOrder> getOrdersToPrecomputeSize(IndexReader theReader) {
        if (!theReader.getOrders().contains(IndexOrder.C)) {
            return UNARY;
        }
        else {
            return UNARY_CONTEXT;
        }
    }
}
