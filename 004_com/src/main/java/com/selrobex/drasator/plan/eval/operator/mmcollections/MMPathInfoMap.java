/*
 * Keeps, per graph node id, a PathInfo made of a depth and a list of edge solutions. Recent
 * entries live in a size-bounded Caffeine cache, and each entry the cache drops is serialized into
 * an off-heap DefaultHashTable keyed by the node id. put and addEdge only touch the cache, while
 * apply merges the cached entry with every spilled record for the node. The table must be started
 * before lookups and stopped before inserts, and the mReadReady flag switches it between the two.
 * Spilled records are read and written through flyweight readers that expose a node's entry as a
 * run of longs without building a byte array.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashTable;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.NodePathInfo;
import com.selrobex.drasator.plan.eval.operator.impl.PathInfo;
import com.selrobex.drasator.plan.eval.operator.impl.PathInfoMap;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.List;

public class MMPathInfoMap implements PathInfoMap {

  /**
   * Size of the in-heap cache, read from a system property and defaulting to 1024 entries.
   */
  private static final int CACHE_CAPACITY = SystemUtil.getPropertyAsInt("com.drasator.query.paths.cache.size", 1024);
  private final int mCacheCapacity;
  private final DefaultHashTable mTable;
  private final SolutionIO<Solution> mSolutionIO;
  private final PathInfoIO mPathInfoIO;
  /**
   * A single holder reused for every spill and every decoded record, so its contents are only
   * valid until the next putSpillable or readElement.
   */
  private final NodePathInfo mMutablePlanInfo = new NodePathInfo(-3, null);
  private final SolutionFactory<?> mSolutionFactory;
  private boolean mClosed = false;
  /**
   * True while the table is started for lookups; it must be stopped before any put.
   */
  private boolean mReadReady = false;
  private Cache<Long, PathInfo> mCache;
  /**
   * Lets apply skip the table lookup entirely while nothing has been spilled since construction or
   * the last reset.
   */
  private boolean mSpillableNonEmpty;

  MMPathInfoMap(int theSpillingBufferSize, MemoryContext theMemoryContext,
                MemoryTypeUsageStrategy theMemType, SolutionFactory<?> theSolutionFactory) {
    this(theSpillingBufferSize, theMemoryContext, theMemType, theSolutionFactory, CACHE_CAPACITY);
  }

  MMPathInfoMap(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemType,
                SolutionFactory<?> theSolutionFactory, int theCacheCapacity) {
    // Records are compared, hashed and partitioned by their first long, the node id, so all
    // records for one node share a key.
    mTable = new DefaultHashTable(theSpillingBufferSize, theMemoryContext, theMemType, new PathInfoComparator());
    mSolutionFactory = theSolutionFactory;
    mSolutionIO = theSolutionFactory.getSolutionIO();
    mTable.gotoHashTable(mTable.createHashTable());
    mPathInfoIO = new PathInfoIO();
    mSpillableNonEmpty = false;
    mCacheCapacity = theCacheCapacity;
    initCache();
  }

  private void initCache() {
    // Each entry the cache removes, including size-based evictions, is written into the table by
    // delete. The caller-thread executor makes that spill happen synchronously inside the put that
    // caused it, before put returns.
    mCache = Caffeine.newBuilder()
        .writer(new CacheWriter<Long, PathInfo>() {
          @Override
          public void write(Long theNode, PathInfo thePathInfo) {}
          @Override
          public void delete(Long theNode, PathInfo thePathInfo, RemovalCause theCause) {
            putSpillable(theNode, thePathInfo);
          }
        })
        .executor(Runnable::run)
        .maximumSize(mCacheCapacity)
        .build();
  }

  @Override
  public void reset() {
    mReadReady = false;
    mTable.reset(mTable.getId());
    mMutablePlanInfo.setNode(-3);
    mMutablePlanInfo.setPathInfo(null);
    mSpillableNonEmpty = false;
    initCache();
  }

  @Override
  public void put(long theNode, PathInfo thePathInfo) {
    mCache.put(theNode, thePathInfo);
  }

  private void putSpillable(long theNode, PathInfo thePathInfo) {
    // The holder is filled first because getReader serializes straight from it.
    mMutablePlanInfo.setNode(theNode);
    mMutablePlanInfo.setPathInfo(thePathInfo);
    try {
      // A put on a started table needs it stopped first; the next apply starts it again.
      if (mReadReady) {
        mTable.stop();
        mReadReady = false;
      }
      mTable.put(mPathInfoIO.getReader(mMutablePlanInfo));
      mSpillableNonEmpty = true;
    } catch (IOException e) {
      throw new OperatorException(e);
    }
  }

  @Override
  public Solution addEdge(long theNode, PathInfo thePathInfo, Solution theEdge) {
    PathInfo aCached = mCache.getIfPresent(theNode);
    if (aCached != null) {
      aCached.addEdge(theEdge.copy());
      return theEdge;
    } else {
      // With no cached entry, a new one is started with the supplied depth and this single edge.
      // Older spilled records for the node stay in the table, and apply merges them back in.
      PathInfo aInfo = new PathInfo(thePathInfo.getDepth());
      aInfo.addEdge(theEdge.copy());
      put(theNode, aInfo);
      return theEdge;
    }
  }

  @Override
  public void close() {
    if (!mClosed) {
      mClosed = true;
      mTable.stop();
      mTable.dispose(mTable.getId());
    }
  }

  @Override
  public PathInfo apply(long theNode) {
    assertNotClosed();
    if (!mReadReady) {
      mTable.start();
      mReadReady = true;
    }

    PathInfo aMutableInfo = new PathInfo(-1);

    boolean aFound = false;
    aMutableInfo.getEdges().clear();
    PathInfo aCached = mCache.getIfPresent(theNode);
    if (aCached != null) {
      aFound = true;
      aMutableInfo.setDepth(aCached.getDepth());
      // The cached edges are added by reference, not copied.
      aMutableInfo.getEdges().addAll(aCached.getEdges());
    }
    if (mSpillableNonEmpty) {
      // The lookup reader carries only the node id, which is all the comparator and hashers read.
      TapeIterator aIterator = mTable.lookUpByKey(mPathInfoIO.getLookupReader(theNode));
      while (aIterator.hasNext()) {
        TapeElementInput aData = aIterator.next();
        PathInfo aInfo = mPathInfoIO.getElement(aData).getPathInfo();
        // When several records exist, the last one read sets the depth, overriding the cached
        // depth.
        aMutableInfo.setDepth(aInfo.getDepth());
        // Spilled edges are copied because readElement refills the same Solution objects for the
        // next record.
        aInfo.getEdges().forEach(e -> aMutableInfo.addEdge(e.copy()));
        aFound = true;
      }
    }



    return aFound ? aMutableInfo : null;
  }

  private void assertNotClosed() {
    Preconditions.checkArgument(!mClosed, "Path info structure already disposed of");
  }

  @SuppressWarnings("MethodOverridesInaccessibleMethodOfSuper")
  private class PathInfoIO implements ElementIO<NodePathInfo> {

    private final FlyweightPathInfoReader mReader = new FlyweightPathInfoReader();
    private final FlyweightPathInfoReader mLookupReader = new FlyweightPathInfoReader();
    private final List<Solution> mMutableEdges = Lists.newArrayList();

    ByteReader getLookupReader(long theNodeID) {
      // Only the node id is set; the length of 8 from the constructor limits the key to that first
      // long.
      mLookupReader.setPosition(0);
      mLookupReader.mPathInfo.setNode(theNodeID);
      return mLookupReader;
    }

    @Override
    public ByteReader getReader(NodePathInfo theInfo) {
      mReader.setPathInfo(theInfo.getNode(), theInfo.getPathInfo());
      return mReader;
    }

    @Override
    public NodePathInfo getElement(ByteReader theBinaryData) {
      try {
        theBinaryData.setPosition(0);
        return readElement(theBinaryData);
      } catch (IOException e) {
        throw Utilities.rethrow(e);
      }
    }

    private NodePathInfo readElement(ByteReader theData) throws IOException {
      // Decodes into the shared holder. The record layout is the node id, then one long with depth
      // in the high 32 bits and edge count in the low 32 bits, then the edge solutions.
      PathInfo aPathInfo = mMutablePlanInfo.getPathInfo();
      aPathInfo.getEdges().clear();
      mMutablePlanInfo.setNode(theData.readLong());
      long aDepthAndEdgeNum = theData.readLong();
      // For example the word 0x0000000300000002 gives depth 3 and, through the int cast in the
      // loop, 2 edges.
      aPathInfo.setDepth((int) (aDepthAndEdgeNum >> 32));
      for (int i = 0; i < (int) aDepthAndEdgeNum; i++) {
        Solution aTarget ;
        // Solution objects are pooled in mMutableEdges and refilled in place, so decoding
        // allocates only when a record has more edges than any earlier one.
        if (mMutableEdges.size() > i) {
          aTarget = mMutableEdges.get(i);
        } else {
          aTarget = mSolutionFactory.newSolution();
          mMutableEdges.add(aTarget);
        }
        mSolutionIO.writeTo(theData, aTarget);
        aPathInfo.getEdges().add(aTarget);
      }
      return mMutablePlanInfo;
    }
  }

  /**
   * Presents a NodePathInfo as a read-only byte stream laid out as described in readElement,
   * fetching each long on demand through PathInfoAccessStrategy.
   */
  private final class FlyweightPathInfoReader implements ByteReader {

    private final boolean mBigEndian = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
    private final PathInfoAccessStrategy mStrategy;
    private final NodePathInfo mPathInfo;
    private long mLength;
    private long mPosition;

    private FlyweightPathInfoReader() {
      mStrategy = new PathInfoAccessStrategy(mSolutionIO.byteSize(), mSolutionIO.getSolutionLongAndByteAccessor());
      mPathInfo = new NodePathInfo(-3, new PathInfo(0));
      mLength = 8; // only the node, as used for key lookups
      mPosition = 0;
    }

    void setPathInfo(long theNode, PathInfo thePathInfo) {
      mPathInfo.setNode(theNode);
      mPathInfo.setPathInfo(thePathInfo);
      // Two header longs plus each edge's serialized size; with 3 edges of 24 bytes this gives 16
      // + 72 = 88.
      mLength = 16 + thePathInfo.getEdges().size() * mSolutionIO.byteSize();
      mPosition = 0;
    }

    @Override
    public long length() throws IOException {
      return mLength;
    }

    @Override
    public long getPosition() throws IOException {
      return mPosition;
    }

    @Override
    public void setPosition(long thePosition) {
      mPosition = thePosition;
    }

    public int read(byte[] theData) throws IOException {
      return read(theData, 0, theData.length);
    }

    public int read(byte[] theData, int offset, int theLength) throws IOException {
      return this.writeToResource(ByteArrayAccessor.INSTANCE, theData, (long) offset, theLength);
    }

    @Override
    public byte readByte() throws IOException {
      byte value = this.mStrategy.getByte(this.mPathInfo, this.mPosition);
      this.mPosition += 1L;
      return value;
    }

    @Override
    public int readInt() throws IOException {
      int value = ByteOrderUtil.readInt(this.mStrategy, this.mPathInfo, this.mPosition, this.mBigEndian);
      this.mPosition += 4L;
      return value;
    }

    @Override
    public int readVInt() throws IOException {
      return this.readInt();
    }

    @Override
    public long readLong() throws IOException {
      long value = this.mStrategy.getLongAt(this.mPathInfo, this.mPosition);
      this.mPosition += 8L;
      return value;
    }

    @Override
    public long readVLong() throws IOException {
      return this.readLong();
    }

    @Override
    public double readDouble() throws IOException {
      double value = ByteOrderUtil.readDouble(this.mStrategy, this.mPathInfo, this.mPosition, this.mBigEndian);
      this.mPosition += 8L;
      return value;
    }

    @Override
    public float readFloat() throws IOException {
      float value = ByteOrderUtil.readFloat(this.mStrategy, this.mPathInfo, this.mPosition, this.mBigEndian);
      this.mPosition += 4L;
      return value;
    }

    @Override
    public short readShort() throws IOException {
      short value = ByteOrderUtil.readShort(this.mStrategy, this.mPathInfo, this.mPosition, this.mBigEndian);
      this.mPosition += 2L;
      return value;
    }

    @Override
    public String readString() throws IOException {
      throw new UnsupportedOperationException("");
    }

    public int readNative(long address, int theLength) throws IOException {
      return this.writeToResource(ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR, SystemMemoryAccessor.NATIVE_MEMORY, address, theLength);
    }

    /**
     * Copies up to theLength bytes from the current position into the target, clamped to what
     * remains, and advances the position by the amount copied. For example, position 12, length 40
     * and theLength 20 give: long 1 from byte 4 (4 bytes), then longs 2 and 3 whole (16 bytes), no
     * tail, and the new position is 32.
     */
    private <R> int writeToResource(ByteAccessor<R> theStrategy, R theResource, long theOffset, int theLength) throws IOException {
      int aLengthToCopy = (int) Math.min((long) theLength, this.length() - this.mPosition);
      int aLength = aLengthToCopy;
      long aOffset = theOffset;
      if (aLength == 0) {
        return aLength;
      }

      int aLastIndex = Utilities.divideLongPowerOfTwoAsInt(this.mPosition, 3);
      int aBytesOffset = (int) Utilities.modPowerOfTwo(this.mPosition, 8);
      int aRemainingBytesToWrite = Math.min(8 - aBytesOffset, theLength);
      // An unaligned start first writes the tail of the long that holds the current position, then
      // moves on to the next long.
      if (aRemainingBytesToWrite < 8) {
        ByteOrderUtil.writeLong(theStrategy, theResource, aOffset, aBytesOffset, this.mStrategy.getLong(this.mPathInfo, aLastIndex), aRemainingBytesToWrite, this.mBigEndian);
        aLength -= aRemainingBytesToWrite;
        if (aLength <= 0) {
          this.mPosition += (long) aRemainingBytesToWrite;
          return aRemainingBytesToWrite;
        }

        ++aLastIndex;
        aOffset += (long) aRemainingBytesToWrite;
      }

      // The middle part is copied as whole longs, eight bytes each.
      int aLongCount = Utilities.divideIntPowerOfTwoAsInt(aLength, 3);

      int i;
      for (i = 0; i < aLongCount; ++i) {
        ByteOrderUtil.writeLong(theStrategy, theResource, aOffset + Utilities.multiplyIntPowerOfTwoAsLong(i, 3), this.mStrategy.getLong(this.mPathInfo, aLastIndex + i), this.mBigEndian);
      }

      // Any last partial long is written from its first byte.
      aRemainingBytesToWrite = (int) Utilities.modPowerOfTwo(aLength, 8);
      if (aRemainingBytesToWrite != 0) {
        ByteOrderUtil.writeLong(theStrategy, theResource, aOffset + Utilities.multiplyIntPowerOfTwoAsLong(aLongCount, 3), 0, this.mStrategy.getLong(this.mPathInfo, aLastIndex + aLongCount), aRemainingBytesToWrite, this.mBigEndian);
      }

      this.mPosition += (long) aLengthToCopy;
      return aLengthToCopy;
    }
  }

  /**
   * Maps long indexes of the serialized layout onto a NodePathInfo: index 0 is the node, index 1
   * is the packed depth and count, and later indexes walk the edges' own longs.
   */
  private static class PathInfoAccessStrategy implements ByteAccessor<NodePathInfo> {

    final static int longMask = 7;
    private final SolutionIO.SolutionByteAccessor mSolutionAccessor;
    private final int mSolutionLongSize;

    PathInfoAccessStrategy(int theSolutionSize, SolutionIO.SolutionByteAccessor theSolutionAccessor) {
      // Edge size in longs, which assumes byteSize is a multiple of 8.
      mSolutionLongSize = theSolutionSize >> 3;
      mSolutionAccessor = theSolutionAccessor;
    }

    long getLongAt(NodePathInfo thePathInfo, long theOffset) {
      return getLong(thePathInfo, (int) (theOffset >> 3));
    }

    /**
     * For example, with 24-byte solutions (3 longs each), index 7 becomes edge index 5, which is
     * solution 5 / 3 = 1 and its long 5 % 3 = 2.
     */
    long getLong(NodePathInfo thePathInfo, int theLongIndex) {
      PathInfo aInfo = thePathInfo.getPathInfo();
      switch (theLongIndex) {
        case 0:
          return thePathInfo.getNode();
        case 1: // depth in the high half, number of edges in the low half
          return ((long) aInfo.getDepth()) << 32 | ((long) aInfo.getEdges().size()) & 0xFFFFFFFFL;
        default:
          int aIndex = theLongIndex - 2;
          List<Solution> aEdges = aInfo.getEdges();
          int aSolutionIndex = aIndex / mSolutionLongSize;
          int aSolutionLongIndex = aIndex % mSolutionLongSize;
          Solution aSolution = aEdges.get(aSolutionIndex);
          return mSolutionAccessor.getLong(aSolution, aSolutionLongIndex);
      }
    }

    @Override
    public byte getByte(NodePathInfo thePathInfo, long theOffset) {
      // The low three bits of the offset choose the byte within the long, counted from the least
      // significant end: offset 9 gives long 1 shifted right by 8, which is bits 8 to 15 of the
      // edge count.
      int longIndex = (int) (theOffset >> 3);
      long value = getLong(thePathInfo, longIndex);
      int bytePosition = (int) (theOffset & longMask) ;
      int bitsPosition = bytePosition << 3;
      return (byte) (value >> bitsPosition);
    }

    @Override
    public void putByte(NodePathInfo theSolution, long theOffset, byte theValue) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Orders and hashes records by the node id alone, so the table groups every record of a node
   * under one key.
   */
  private static class PathInfoComparator implements Comparator {

    private final Hasher mHasher = theByteReader -> {
      try {
        theByteReader.setPosition(0);
        return Longs.hashCode(theByteReader.readLong());
      } catch (IOException theE) {
        throw Utilities.rethrow(theE);
      }
    };
    /**
     * Mixes the high and low halves of the node id with Jenkins rounds, so partitioning is spread
     * differently from the plain Longs.hashCode bucket hash.
     */
    private final Hasher mPartitionHasher = theByteReader -> {
      try {
        theByteReader.setPosition(0);
        long aNode = theByteReader.readLong();
        int k;
        int aHash = 0;
        k = (int) (aNode >> 32);
        aHash = HashUtils.jenkinsRound(aHash, k);
        k = (int) aNode;
        aHash = HashUtils.jenkinsRound(aHash, k);
        return HashUtils.jenkinsFinal(aHash);
      } catch (IOException theE) {
        throw Utilities.rethrow(theE);
      }
    };

    @Override
    public int compare(TapeElementInput theLeft, TapeElementInput theRight) {
      // Both inputs are rewound so that the first long read is the node id.
      theLeft.reset();
      theRight.reset();
      return Longs.compare(theLeft.readLong(), theRight.readLong());
    }

    public Hasher getHasher() {
      return mHasher;
    }

    public Hasher getPartitionHasher() {
      return mPartitionHasher;
    }
  }

  /**
   * Every map made by this factory uses the default cache capacity.
   */
  public static PathInfoMap.PathInfoMapFactory factory(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                                                       final MemoryTypeUsageStrategy theMemType,
                                                       final SolutionFactory<?> theSolutionFactory) {
    return () -> new MMPathInfoMap(theSpillingBufferSize, theMemoryContext, theMemType, theSolutionFactory);
  }
}
