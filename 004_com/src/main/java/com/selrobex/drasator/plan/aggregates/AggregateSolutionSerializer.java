/*
 * Converts aggregated solutions to and from bytes: the fixed-size base solution, a one-byte
 * aggregated flag, then each present aggregate in ascending index order through its own
 * serializer. create derives per-index aggregate serializers and a base serializer from the
 * aggregated solution factory. sizeOf and write copy the solution's aggregates into a shared
 * index-addressed buffer and then walk it. read reverses the layout and re-attaches distinct
 * filters, keying distinct-value filters by the solution's group-by values plus the aggregate
 * index.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.memory.ExtendedObjectSerializer;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.util.FixedSizeSolutionSerializer;
import com.selrobex.drasator.plan.eval.operator.util.SolutionSerializer;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * SolutionSerializer for FixedSizeSolutions containing aggregate results.
 *
 * @see SolutionSerializer
 */
public class AggregateSolutionSerializer implements SolutionSerializer, SizeFunction<Solution> {

    private final FixedSizeSolutionSerializer mBaseSerializer;
    /**
     * Scratch array indexed like mAggregateSerializers; sizeOf and write fill it from the
     * solution, and it is instance state shared across calls.
     */
    private final Aggregate[] mAggregateBuffer;
    private final AggregateSerializer[] mAggregateSerializers;
    private final int[] mGroupByVars;
    /**
     * mSize is the number of aggregates, used only as the expected map size in read;
     * mDistinctSolutionSize is the internal solution size handed to distinct-solution filters.
     */
    private final int mSize, mDistinctSolutionSize;
    private final DistinctSolutionsFilterFactory mDSFFactory;
    private final DistinctLongsFilterFactory mDSVFactory;

    private AggregateSolutionSerializer(final int theDistinctSolutionSize,
                                        final FixedSizeSolutionSerializer theBaseSerializer,
                                        final Map<Integer, AggregateSerializer> theAggregateSerializers,
                                        final int[] theGroupByVars,
                                        final DistinctSolutionsFilterFactory theDSFFactory,
                                        final DistinctLongsFilterFactory theDSVFactory) {
        mBaseSerializer = theBaseSerializer;
        // Arrays are sized by the largest index plus one, so sparse indexes leave null slots. For
        // indexes {0, 3} the length is 4 with slots 1 and 2 empty, and an empty map gives length
        // 0.
        mAggregateSerializers = new AggregateSerializer[
                theAggregateSerializers.isEmpty() ? 0 : Ordering.natural().max(theAggregateSerializers.keySet()) + 1];
        mAggregateBuffer = new Aggregate[mAggregateSerializers.length];
        mSize = theAggregateSerializers.size();
        mDistinctSolutionSize = theDistinctSolutionSize;
        mGroupByVars = theGroupByVars;
        mDSFFactory = theDSFFactory;
        mDSVFactory = theDSVFactory;
        theAggregateSerializers.forEach((theIndex, theSerializer) ->
                mAggregateSerializers[theIndex] = theSerializer
        );
    }

    public static AggregateSolutionSerializer create(final SolutionFactory<?> theInternalSolutionsFactory,
                                                     final int[] theGroupByVars,
                                                     final Map<Integer,Aggregate> theAggregates,
                                                     final DistinctSolutionsFilterFactory theDSFFactory,
                                                     final DistinctLongsFilterFactory theDSVFactory) {
        // The base solution serializer comes from the aggregated factory, while the distinct
        // solution size passed below comes from the internal factory.
        final SolutionFactory<?> aAggFactory = AggregatedSolution.getAggregatedFactory(
                theInternalSolutionsFactory,
                theGroupByVars,
                theAggregates);
        final Map<Integer, AggregateSerializer> aSerializers = Maps.newHashMapWithExpectedSize(theAggregates.size());
        theAggregates.forEach((k,v) -> {
                    final AggregateSerializer serializer = aSerializers.put(k,v.getSerializer());
                }
        );

        return new AggregateSolutionSerializer(
                theInternalSolutionsFactory.getSolutionSize(),
                aAggFactory.createSolutionSerializer(),
                aSerializers, theGroupByVars, theDSFFactory, theDSVFactory);
    }

    @Override
    public int sizeOf(final Solution theSolution) {
        final AggregatedSolution aAggSolution = (AggregatedSolution) theSolution;
        int aAggSize = 0;
        aAggSolution
                .getAggregates()
                .forEach((theIndex, theAggregate) -> mAggregateBuffer[theIndex] = theAggregate);
        for (int i = 0; i < mAggregateBuffer.length; i++) {
            if (mAggregateBuffer[i] != null) {
                aAggSize += mAggregateSerializers[i].sizeOf(mAggregateBuffer[i]);
            }
        }

        // Base solution size, plus one byte for the aggregated flag, plus each buffered
        // aggregate's own size.
        return (int) mBaseSerializer.size()
                + 1 //isAggregated
                + aAggSize;
    }

    @Override
    public AggregatedSolution read(final ByteReader theReader) throws IOException {
        final Solution aSolution = mBaseSerializer.read(theReader);
        byte aIsAgg = theReader.readByte();
        final Map<Integer, Aggregate> aAggMap = Maps.newHashMapWithExpectedSize(mSize);
        int i = 0;
        // Iterating every slot, null ones included, keeps i equal to the aggregate's index, which
        // becomes both its map key and part of its filter prefix.
        for (ExtendedObjectSerializer<Aggregate> aSerializer: mAggregateSerializers) {
            if (aSerializer != null) {
                final Aggregate aAggregate = aSerializer.read(theReader);
                // Distinct aggregates get a fresh value filter scoped by getPrefix, so each group
                // and aggregate uses its own key space.
                if(aAggregate.isDistinct()) {
                    aAggregate.setDistinctValuesFilter(mDSVFactory.create(getPrefix(aSolution, i)));
                }
                if(aAggregate instanceof DistinctSolutionsAggregate) {
                    final DistinctSolutionsAggregate aDSAgg = (DistinctSolutionsAggregate)aAggregate;
                    // Only aggregations flagged as distinct need a solution filter, sized for the
                    // internal solution.
                    if(aDSAgg.isDistinctAggregation()) {
                        aDSAgg.setDistinctSolutionsFilter(mDSFFactory.create(mDistinctSolutionSize));
                    }
                }
                aAggMap.put(i,aAggregate);
            }
            i++;
        }
        return AggregatedSolution.create(aIsAgg == 1,aAggMap,aSolution);
    }

    /**
     * Without group-by variables the prefix is just the aggregate index as one byte. Otherwise it
     * is 8 big-endian bytes per group-by value, in mGroupByVars order, followed by that byte; two
     * group-by variables give a 17-byte prefix.
     */
    private byte[] getPrefix(final Solution theAggSolution, final int theAggVarIndex) {
        byte[] aPrefix;
        if(mGroupByVars == null || mGroupByVars.length == 0) {
            aPrefix = new byte[]{(byte)theAggVarIndex};
        }
        else {
            ByteBuffer aBuf = ByteBuffer.allocate(mGroupByVars.length * Long.BYTES + 1);
            for(int aKeyVar: mGroupByVars) {
                aBuf.putLong(theAggSolution.get(aKeyVar));
            }
            aPrefix = aBuf.put((byte)theAggVarIndex).array();
        }

        return aPrefix;
    }

    @Override
    public void write(final Solution theSolution, final ByteWriter theWriter) throws IOException {
        final AggregatedSolution aAggSolution = (AggregatedSolution) theSolution;
        mBaseSerializer.write(aAggSolution.delegate(), theWriter);
        // The flag byte sits between the base solution and the aggregates, matching the order in
        // which read consumes them.
        theWriter.writeByte((byte) (aAggSolution.isAggregated() ? 1 : 0));
        aAggSolution
                .getAggregates()
                .forEach((theIndex, theAggregate) -> mAggregateBuffer[theIndex] = theAggregate);
        // Aggregates are written in ascending index order, the same order in which read walks
        // mAggregateSerializers.
        for (int i = 0; i < mAggregateSerializers.length; i++) {
            if (mAggregateBuffer[i] != null) {
                mAggregateSerializers[i].write(mAggregateBuffer[i],theWriter);
            }
        }
    }

}
