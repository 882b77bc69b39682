package com.drasator.starrocks.metrics;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A Java representation of the statistics of a native database, read from the struct the native
 * side fills: the live size on disk (a long), then the statistics of each of its indexes, in the
 * order of {@link IndexType}. An index the database lacks reports zeros.
 */
public final class NativeDatabaseStatistics {

    /**
     * The indexes of a database, in the order of the native struct.
     */
    public enum IndexType {
        SPOC, SOPC, PSOC, POSC, OSPC, OPSC, CSPO, CSOP, CPSO, CPOS, COSP, COPS,
        SPC, SOC, PSC, POC, OSC, OPC, CSP, CSO, CPS, CPO, COS, COP,
        SC, PC, OC, CS, CP, CO,
        CONTEXT, DICTIONARY, VALUES;

        /**
         * @return whether this is a ternary index (quads)
         */
        public boolean isTernary() {
            return ordinal() <= COPS.ordinal();
        }

        /**
         * @return whether this is a binary index (two positions and the context)
         */
        public boolean isBinary() {
            return ordinal() >= SPC.ordinal() && ordinal() <= COP.ordinal();
        }

        /**
         * @return whether this is a unary index (one position and the context)
         */
        public boolean isUnary() {
            return ordinal() >= SC.ordinal() && ordinal() <= CO.ordinal();
        }

        /**
         * @return whether this is an equality (sameAs) index; the native layout above keeps none
         */
        public boolean isEquality() {
            return false;
        }

        /**
         * @return whether this is a statistics index; the native layout above keeps none
         */
        public boolean isStatistics() {
            return false;
        }
    }

    /**
     * Must match the bytes {@link #parseStruct} reads.
     */
    public static final int NATIVE_SIZE = Long.BYTES + IndexType.values().length * NativeIndexStatistics.NATIVE_SIZE;

    private final long mLiveDiskSize;
    private final Map<IndexType, NativeIndexStatistics> mIndexStatistics;

    private NativeDatabaseStatistics(final long theLiveDiskSize, final Map<IndexType, NativeIndexStatistics> theIndexStatistics) {
        mLiveDiskSize = theLiveDiskSize;
        mIndexStatistics = theIndexStatistics;
    }

    /**
     * Read the statistics from the buffer's position, in the buffer's byte order.
     */
    public static NativeDatabaseStatistics parseStruct(final ByteBuffer theNativeStruct) {
        Preconditions.checkArgument(theNativeStruct.remaining() >= NATIVE_SIZE, "The native database statistics need %s bytes", NATIVE_SIZE);
        final long aLiveDiskSize = theNativeStruct.getLong();
        final Map<IndexType, NativeIndexStatistics> aStats = new EnumMap<>(IndexType.class);
        for (IndexType aType : IndexType.values()) {
            aStats.put(aType, NativeIndexStatistics.parseStruct(theNativeStruct));
        }
        return new NativeDatabaseStatistics(aLiveDiskSize, aStats);
    }

    /**
     * @return the bytes the database's live files take on disk
     */
    public long getLiveDiskSize() {
        return mLiveDiskSize;
    }

    public NativeIndexStatistics get(final IndexType theType) {
        return mIndexStatistics.get(theType);
    }

    /**
     * @return the statistics of the indexes whose type passes the filter, in index type order
     */
    public Stream<NativeIndexStatistics> filter(final Predicate<IndexType> theFilter) {
        return mIndexStatistics.entrySet().stream().filter(aEntry -> theFilter.test(aEntry.getKey())).map(Map.Entry::getValue);
    }

    /**
     * @return every statistic of every index by "index.statistic" name, and the live disk size
     */
    public Map<String, Long> getAllStatistics() {
        final Map<String, Long> aAll = new LinkedHashMap<>();
        aAll.put("liveDiskSize", mLiveDiskSize);
        mIndexStatistics.forEach((aType, aStats) -> aStats.asMap().forEach((aName, aValue) -> aAll.put(aType.name().toLowerCase() + "." + aName, aValue)));
        return aAll;
    }

    @Override
    public String toString() {
        return "NativeDatabaseStatistics" + getAllStatistics();
    }
}
