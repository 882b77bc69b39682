/*
 * Builds disk-backed tables that fold incoming solutions into aggregated solutions, grouped by the
 * group-by attributes. The factory creates a fresh DiskAggregateInserter and builder on each get()
 * call. The inserter reads the solutions already stored on a page and merges the new solution into
 * the first one with the same group key, or appends a new aggregate head when none match. After
 * the base table is built, the distinct filter factories are disposed and the table is wrapped as
 * a lazy aggregate table over the mappings.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.AggregateSolutionSerializer;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.eval.operator.AggregateSolutionTable;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DiskAggregatedSolutionTableBuilder extends DiskSolutionTable.DiskSolutionTableBuilder<Solution> implements AggregateSolutionTable.AggregateSolutionTableBuilder {

    /**
     * Taken from the inserter so the built table resolves values through the same dictionary that
     * insertion used.
     */
    private final MappingDictionary mMappings;

    /**
     * Runs once, after the base table is built and before it is wrapped.
     */
    private final Runnable mPostBuild;

    public DiskAggregatedSolutionTableBuilder(File theFile, DiskAggregateInserter theSolutionInserter, SolutionIndexer theIndexer, Runnable thePostBuild) {
        super(theFile, theSolutionInserter, theIndexer);
        mMappings = theSolutionInserter.mMappings;
        mPostBuild = thePostBuild;
    }

    @Override
    public AggregateSolutionTable build() throws OperatorException {
        // The post-build step runs only after the base build returns, so the filter factories stay
        // live for the whole build.
        SolutionTable aTable = super.build();
        mPostBuild.run();
        return AggregateSolutionTable.lazy(aTable, mMappings);
    }

    /**
     * All arguments are stored in the returned factory, and each builder it produces reuses them.
     */
    public static DiskAggregateSolutionTableBuilderFactory factory(File theDir, SolutionFactory<?> theFactory, Map<Integer, Aggregate> theAggregates,
                                                                   MappingDictionary theDictionary, int[] theGroupByAttributes,
                                                                   DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory,
                                                                   DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
        return new DiskAggregateSolutionTableBuilderFactory(theDir, theFactory, theAggregates, theDictionary, theGroupByAttributes, theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory);
    }

    public static class DiskAggregateSolutionTableBuilderFactory implements AggregateSolutionTable.AggregateSolutionTableBuilderFactory {

        final File mDir;

        final SolutionFactory<?> mFactory;

        final Map<Integer, Aggregate> mAggregates;

        final MappingDictionary mDictionary;

        final int[] mGroupByAttributes;

        final DistinctSolutionsFilterFactory mDistinctSolutionsFilterFactory;

        final DistinctLongsFilterFactory mDistinctLongsFilterFactory;

        public DiskAggregateSolutionTableBuilderFactory(File theDir, SolutionFactory<?> theFactory,
                                                        Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, int[] theGroupByAttributes
                                                        , DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory
                                                        , DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
            mDir = theDir;
            mFactory = theFactory;
            mAggregates = theAggregates;
            mDictionary = theDictionary;
            mGroupByAttributes = theGroupByAttributes;
            mDistinctSolutionsFilterFactory = theDistinctSolutionsFilterFactory;
            mDistinctLongsFilterFactory = theDistinctLongsFilterFactory;
        }

        @Override
        @SuppressWarnings("resource")
        public AggregateSolutionTable.AggregateSolutionTableBuilder get() {
            // A new inserter per builder, so the serializer, indexer and aggregate inserter are
            // not shared between tables.
            DiskAggregateInserter aInserter = new DiskAggregateInserter(mFactory, mAggregates
                    , mDictionary, mGroupByAttributes
                    , mDistinctSolutionsFilterFactory
                    , mDistinctLongsFilterFactory);
            // The base builder gets a multi-key indexer on the group-by attributes, while the
            // inserter compares solutions with a single indexer built on the same attributes.
            return new DiskAggregatedSolutionTableBuilder(mDir, aInserter, SolutionIndexers.multiKey(mGroupByAttributes), () -> {
                try {
                    // The IOException from either dispose is rethrown as an unchecked
                    // OperatorException. If the first dispose fails, the second is not called.
                    mDistinctSolutionsFilterFactory.dispose();
                    mDistinctLongsFilterFactory.dispose();
                } catch (IOException theE) {
                    throw new OperatorException(theE);
                }
            });
        }
    }

    public static final class DiskAggregateInserter extends DiskSolutionTable.SimpleDiskSolutionInserter {

        private final MappingDictionary mMappings;

        /**
         * Turns a plain solution into a fresh aggregate head for its group.
         */
        private final AggregatedInserter mInserter;

        /**
         * Decides whether a stored aggregate and an incoming solution belong to the same group.
         */
        private final SolutionIndexer mIndexer;

        public DiskAggregateInserter(SolutionFactory<?> theFactory, Map<Integer, Aggregate> theAggregates, MappingDictionary theMappings, int[] theGroupByAttributes, DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory, DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
            super(AggregateSolutionSerializer.create(theFactory, theGroupByAttributes, theAggregates, theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory));
            mMappings = theMappings;
            mIndexer = SolutionIndexers.of(theGroupByAttributes);
            mInserter = SolutionInserters.aggregate(theGroupByAttributes, theAggregates, theMappings, theFactory, theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory);
        }

        @Override
        public Solution head(Solution theSolution) {
            // A solution that is already aggregated is stored as is; any other solution is
            // converted by the aggregate inserter.
            return theSolution instanceof AggregatedSolution ? theSolution : mInserter.head(theSolution);
        }

        @Override
        public Solution insert(Solution theSolution, Page theExistingPage) {
            try {
                AggregatedSolution aResult = null;
                // Already-aggregated solutions skip the merge scan and go straight to the append
                // below.
                if (theSolution instanceof AggregatedSolution) {
                    // already aggregated, so it is appended to the page as it is
                } else {
                    ByteReader aReader = theExistingPage.read();
                    // Every stored solution is collected, including the updated one, because a
                    // merge forces the whole page to be written again.
                    List<Solution> aPageSolutions = Lists.newArrayListWithExpectedSize(2);
                    while (!ByteReaders.isConsumed(aReader)) {
                        Solution aSoln = (Solution) mSerializer.read(aReader);
                        // Only the first compatible solution is merged; once aResult is set, later
                        // solutions are kept unchanged even if they match. For example, with a
                        // page of [A(key 1), B(key 2)] and an input with key 2, A is kept and B is
                        // updated to B'.
                        if ((aResult != null) || ! mIndexer.compatible(aSoln, theSolution)) {
                            aPageSolutions.add(aSoln);
                        } else {
                            AggregatedSolution aAggregated = (AggregatedSolution) aSoln;
                            // The raw solution is wrapped with the mappings so the aggregate
                            // expressions can evaluate its values.
                            ValueSolution aValSolution = new ValueSolution(theSolution, mMappings);
                            try {
                                // When evaluation fails, insert returns null before any write, so
                                // the page keeps its old bytes.
                                aAggregated.evaluateAggregates(aValSolution);
                            } catch (ExpressionEvaluationException theE) {
                                // the aggregates can't be evaluated against this solution
                                return null;
                            }
                            aResult = aAggregated;

                            aPageSolutions.add(aResult);
                        }
                    }
                    if (aResult != null) {
                        // We found a compatible solution!
                        // Which we have now updated.
                        // So, we have to actually rewrite the page completely
                        rewritePage(aPageSolutions, theExistingPage);
                        return aResult;
                    }
                }

                // Reached when the input was already aggregated or no stored solution on the page
                // matched its group.
                PageByteWriter aWriter = theExistingPage.append();
                Solution aHead = head(theSolution);
                mSerializer.write(aHead, aWriter);
                aWriter.flush();

                // The head written to the page is returned, not the raw input.
                return aHead;
            } catch (IOException theE) {
                // I/O errors from reading or writing the page surface as unchecked
                // OperatorExceptions.
                throw new OperatorException(theE);
            }
        }

        private void rewritePage(List<Solution> theSolutions, Page theExistingPage) throws IOException {
            PageByteWriter aWriter = theExistingPage.write();
            for (Solution aSoln : theSolutions) {
                mSerializer.write(aSoln, aWriter);
            }
            // Without the flush, the rewritten solutions could stay buffered in the writer.
            aWriter.flush();
        }
    }
}
