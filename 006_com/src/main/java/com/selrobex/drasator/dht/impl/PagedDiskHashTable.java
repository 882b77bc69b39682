package com.selrobex.drasator.dht.impl;

import com.carrotsearch.hppc.IntArrayList;
import com.selrobex.common.base.Bool;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.OSUtil;
import com.selrobex.common.base.ReportInterval;
import com.selrobex.common.io.Flusher;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.common.memory.NotEnoughMemoryException;
import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.util.concurrent.locks.MultiLock;
import com.selrobex.common.util.concurrent.locks.PreciseMultiLock;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.EntryUpdater;
import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.index.IndexUtils;
import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.primitives.Ints;

import io.netty.util.internal.chmv8.LongAdder;

import java.io.Flushable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Paged disk hash table implementation with non-fixed length items. Stores data on disk in
 * a paged file that can be persisted as an on-disk hash table.
 * </p>
 * <p/>
 * <p>
 * A disk page of fixed size stores the entries of one bucket and collisions
 * cause new overflow pages to be allocated and linked. Overflow pages are stored in a
 * separate file and simply serve as an extension of the original bucket.
 * </p>
 * <p/>
 * <p>
 * When the overflow ratio or the fill ratio exceeds its threshold the table expands by
 * splitting one bucket at a time, as in linear hashing. When the address space is full,
 * its masks are doubled.
 * </p>
 */
public class PagedDiskHashTable implements DiskHashTable, HashFunction, Flushable {
  /**
   * Logger
   */
  public static final Logger LOGGER = LoggerFactory.getLogger(PagedDiskHashTable.class);

  /**
   * Check in case not a hash table
   */
  private static final int MAGIC = -1381937939;

  /**
   * Hash table data file version. When making modifications to the file layout, increment this number.
   */
  private static final int VERSION = 3;

  /**
   * Header size
   */
  private static final int HEADER_SIZE = 256;

  // meta-data
  /**
   * The random access file
   */
  protected final RandomAccessFile file;

  /**
   * The overflow pages
   */
  protected final RandomAccessFile overflowFile;

  /**
   * Page Factory
   */
  private HashPage.Factory pageFactory;

  /**
   * The page size
   */
  protected int pageSize;

  /**
   * The amount of required memory for a page in the heap cache.
   */
  protected int pageSizeInHeap;

  private int pageSizeBits;

  /**
   * Replaced as a whole on each split; volatile so that readers in hash and getPageForKey, which
   * take no lock first, see the latest space.
   */
  private volatile AddressSpace addressSpace;

  /**
   * The ration of number of overflow pages to total number of pages at which expansion will occur
   */
  private float overflowRatioThreshold;

  private float fillRatioThreshold;

  private LongAdder entryCount;

  private LongAdder byteCount;

  private final ReportInterval reportInterval = new ReportInterval(9000000);

  private HashPageCache pageCache;

  private PagePool inactivePages;

  private int maxPageCountInMem;

  private final LongAdder overflowCount = new LongAdder();
  /**
   * One flag per bucket up to the largest bucket not yet written. A new table starts with all
   * flags false, so no empty bucket is read from disk.
   */
  private boolean[] initialPagesOnDisk;
  private MultiLock lockedPages = new PreciseMultiLock();

  /**
   * Next unused physical overflow index, taken when freeOverflowPages is empty.
   */
  private final AtomicInteger maxOverflowPage = new AtomicInteger();

  private ConcurrentLinkedQueue<Integer> freeOverflowPages;

  private HashFunction hashFunction;

  private AtomicBoolean expansionLock = new AtomicBoolean(false);

  private final Flusher flusher = IndexUtils.flusher(this);

  private boolean persistBeforeClose;

  private final ThreadLocal<Updater> updater = new ThreadLocal<Updater>() {
    @Override
    protected Updater initialValue() {
      return new Updater();
    }
  };

  private long statCacheHits;
  private long statCacheMisses;

  private long statPageReads;
  private long statPageWrites;
  private long statPageCreated;
  private long statPageDisposed;
  private long statPageActivated;
  private long statPageInactivated;
  private LongAdder putTimer = new LongAdder();

  /**
   * Creates a new PagedDiskHashTable
   */
  PagedDiskHashTable(final PagedDiskHashTableBuilder theBuilder) throws IOException {
    // Create/open for reading and writing
    file = new RandomAccessFile(theBuilder.file, "rw");
    overflowFile = new RandomAccessFile(theBuilder.file + ".ext", "rw");

    boolean opened = false;
    try {
      // Read the header if around
      if (file.length() > 0 && !theBuilder.clear) {
        read(theBuilder);
      }
      else {
        // Create a new hash table
        create(theBuilder);
      }
      opened = true;
    } finally {
      if (!opened) {
        try {
          file.close();
        } finally {
          overflowFile.close();
        }
      }
    }
  }

  /**
   * Initialize a new hash table with the given initial size (in bytes).
   */
  private void create(final PagedDiskHashTableBuilder theBuilder) throws IOException {
    entryCount = new LongAdder();
    byteCount = new LongAdder();

    // determine the page size
    // note: no pre-allocation required in this scheme
    pageSize = (short) HashUtil.nextPowerOf2(theBuilder.pageSizeInBytes);
    if (pageSize < HEADER_SIZE) {
      throw new IllegalArgumentException("Page size should be greater than "
              + HEADER_SIZE + " bytes: " + pageSize);
    }

    // Example: a 1 MiB initial size and 4096-byte pages give 256 buckets.
    int initialPageCount = (int) HashUtil.nextPowerOf2((int) (theBuilder.initTableSizeInBytes / pageSize));

    // free page queue
    freeOverflowPages = new ConcurrentLinkedQueue<Integer>();

    overflowRatioThreshold = theBuilder.overflowRatioThreshold;

    addressSpace = new AddressSpace(initialPageCount);

    initialPagesOnDisk = new boolean[initialPageCount];

    init(theBuilder);
  }

  /**
   * Each returned page stays locked until next() is called again, when fetch releases it before
   * searching on, or until hasNext() finds no further page. Buckets that are neither on disk nor
   * cached are skipped. Unlike getPageForKey, a
   * page is fetched before its lock is taken.
   */
  public Iterator<HashPage> pageIterator() {
    return new UnmodifiableIterator<HashPage>() {
      HashPage page = null;
      int lockedAddress = -1;

      {
        fetch(0);
      }

      void release() {
        try {
          if (lockedAddress != -1) {
            lockedPages.unlock(lockedAddress);
            lockedAddress = -1;
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      void fetch(int start) {
        try {
          release();
          if (page != null) {
            lockedAddress = page.address();
            lockedPages.lock(lockedAddress);
          }
          page = null;
          for (int i = start; (i <= addressSpace.maxPage) && (page == null); i++) {
            // entries on disk first, cache later
            page = isPageOnDisk(i) ? getPage(i) : (pageCache != null ? pageCache.get(i) : null);
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      @Override
      public boolean hasNext() {
        if (page == null) {
          release();
        }
        return page != null;
      }

      @Override
      public HashPage next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        HashPage result = page;
        fetch(page.address() + 1);
        return result;
      }
    };
  }

  /**
   * Addresses past the initial flags array count as on disk. splitLastPage fetches a new bucket
   * before maxPage reaches it, so this returns false for it at that point.
   */
  private boolean isPageOnDisk(int address) {
    // Returns true if page is on disk or if it is created after initialization
    return address <= addressSpace.maxPage &&
            (address >= initialPagesOnDisk.length || initialPagesOnDisk[address]);
  }

  @Override
  public Iterator<EntryCursor> iterator() {
    return Iterators.concat(Iterators.transform(pageIterator(),
            new Function<HashPage, Iterator<? extends EntryCursor>>() {
              @Override
              public Iterator<? extends EntryCursor> apply(HashPage page) {
                return page.iterator();
              }
            }));
  }

  /**
   * Setup this hash file by reading in the parameters
   */
  private void read(final PagedDiskHashTableBuilder theBuilder) throws IOException {
    int version = readHeader();
    readFooter(version);
    init(theBuilder);
  }

  /**
   * Read the header file
   */
  private int readHeader() throws IOException {
    // read in the header
    final byte[] info = new byte[HEADER_SIZE];
    file.seek(0);
    int read = file.read(info);
    if (read != HEADER_SIZE) {
      throw new IOException("Cannot read header: " + read + " != " + HEADER_SIZE);
    }

    // create a stream out of this
    ByteBuffer bf = ByteBuffer.wrap(info);
    bf.rewind();

    // check the magic number
    int magic = bf.getInt();
    if (magic != MAGIC) {
      throw new IOException("Invalid data file, magic number does not match: " + magic);
    }

    int version = bf.getInt();
    if (version > VERSION) {
      throw new IOException("Invalid data file, unsupported version: " + version);
    }

    pageSize = bf.getInt();
    pageSizeBits = HashUtil.log2(pageSize);
    int maxPage = bf.getInt();
    entryCount = new LongAdder();
    entryCount.add(bf.getLong());
    byteCount = new LongAdder();
    byteCount.add(bf.getLong());
    overflowRatioThreshold = bf.getFloat();
    int lowMask = bf.getInt();
    int highMask = bf.getInt();
    addressSpace = new AddressSpace(maxPage, highMask, lowMask);
    maxOverflowPage.set(bf.getInt());

    // overflowCount is stored only from version 3 on; older files leave it at zero.
    if (version >= 3) {
      overflowCount.add(bf.getInt());
    }

    // read footer content
    long footerPosition = bf.getLong();
    file.seek(footerPosition);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("readHeader - Footer: " + footerPosition + " " + file.getFilePointer());
    }
    return version;
  }

  /**
   * Read the remaining contents
   */
  private void readFooter(int version) throws IOException {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("readFooter - Footer: " + file.getFilePointer());
    }


    // Same order as writeFooter: free overflow pages first, then the pages-on-disk flags.
    readFreeOverflowPages();

    readPagesOnDisk(version);
  }

  private String debugPagesOnDisk() {
    StringBuilder sb = new StringBuilder("pagesOnDisk [");
    for (boolean b : initialPagesOnDisk) {
      sb.append(b ? 'X' : '-');
    }
    return sb.append("] ").append(initialPagesOnDisk.length).toString();
  }

  /**
   * Only buckets not yet written are stored. Because the list is descending, its first element
   * sizes the flag array when read back.
   */
  private void writePagesOnDisk() throws IOException {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Writing {}", debugPagesOnDisk());
    }

    final IntArrayList pagesNotOnDisk = new IntArrayList();
    for (int i=initialPagesOnDisk.length - 1; i >= 0; i--) {
      // write pagesNotOnDisk in descending order, so the first one is the largest page not on disk
      if (!initialPagesOnDisk[i]) pagesNotOnDisk.add(i);
    }

    byte[] bytes = Serializers.INT_ARRAY.serialize(pagesNotOnDisk);
    file.writeInt(bytes.length);
    file.write(bytes);
  }

  private void readPagesOnDisk(int version) throws IOException {
    int bytesLength = file.readInt();
    final byte[] bytes = new byte[bytesLength];
    int bytesRead = file.read(bytes);
    if (bytesRead != bytesLength) {
      throw new IOException("Cannot read pges on disk: " + bytesRead + " != " + bytesLength);
    }

    // Version 3 stores pages not on disk. Older versions store a BitSet of pages on disk, where
    // only clear bits below its length need flags. An empty list yields a one-element array marked
    // on disk, and addresses past the array count as on disk anyway.
    if (version >= 3) {
      final IntArrayList pagesNotOnDisk = Serializers.INT_ARRAY.deserialize(bytes);
      final int largestPageNotOnDisk = pagesNotOnDisk.isEmpty() ? 0 : pagesNotOnDisk.get(0);
      initialPagesOnDisk = new boolean[largestPageNotOnDisk + 1];
      Arrays.fill(initialPagesOnDisk, true);
      for (int i=0; i < pagesNotOnDisk.elementsCount; i++) {
        initialPagesOnDisk[pagesNotOnDisk.buffer[i]] = false;
      }
    }
    else {
      final BitSet pagesOnDisk = Serializers.BIT_SET.deserialize(bytes);
      int largestPageNotOnDisk = 0;
      for (int i = pagesOnDisk.nextClearBit(0), n = pagesOnDisk.length(); i < n; i = pagesOnDisk.nextClearBit(i + 1)) {
        largestPageNotOnDisk = i;
      }

      initialPagesOnDisk = new boolean[largestPageNotOnDisk + 1];
      for (int i = 0; i <= largestPageNotOnDisk; i++) {
        initialPagesOnDisk[i] = pagesOnDisk.get(i);
      }
    }
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Reading {}", debugPagesOnDisk());
    }
  }


  private void writeFreeOverflowPages() throws IOException {
    byte[] bytes = INT_QUEUE.serialize(freeOverflowPages);
    file.writeInt(bytes.length);
    file.write(bytes);
  }

  private void readFreeOverflowPages() throws IOException {
    int bytesLength = file.readInt();
    final byte[] bytes = new byte[bytesLength];
    int bytesRead = file.read(bytes);
    if (bytesRead != bytesLength) {
      throw new IOException("Cannot read header: " + bytesRead + " != " + bytesLength);
    }
    freeOverflowPages = INT_QUEUE.deserialize(bytes);
  }

  private void init(final PagedDiskHashTableBuilder theBuilder) {
    long maxCacheSize = theBuilder.maxCacheSizeInBytes;

    this.pageFactory = theBuilder.pageFactory;
    this.pageSizeInHeap = pageFactory.pageSizeInMemory(pageSize) + 80;

    String cacheInfo = "";
    // Memory-mapped pages get no heap cache. Example: 1,000,000 bytes of cache, pageSizeInHeap
    // 1,000 and an overflow ratio of 0.25 allow 1,000,000 / 1,000 / 1.25 = 800 pages.
    if (theBuilder.pageType != PagedDiskHashTableBuilder.PageType.MMAP) {
      // We need to account for the extra overflow allocation that may occur.
      maxPageCountInMem = (int) (maxCacheSize / pageSizeInHeap / (1.0f + overflowRatioThreshold));
      cacheInfo = String.format("Cache - Mem: %s Count: %s", Memory.readable(maxCacheSize), Numbers.readable(maxPageCountInMem));
      if (theBuilder.pageType == PagedDiskHashTableBuilder.PageType.OFF_HEAP || theBuilder.pageType == PagedDiskHashTableBuilder.PageType.DIRECT) {
        // Check whether the expected capacity will exhaust available direct memory
        final long maxSystemMemory = MemoryPools.system().size();
        // Keeps a reserve of 2% of system memory or 2048 pages, whichever is larger; with pageSize
        // 4096 that floor is 8 MiB.
        final long directMemoryBuffer = Math.max(MemoryPools.system().size() * 2l / 100l, 2048 * pageSize);
        final long maxDirectMemory = maxSystemMemory - directMemoryBuffer;
        final int maxPageCountInDirectMem = (int) (maxDirectMemory / pageSize / (1.0f + overflowRatioThreshold));
        if (maxPageCountInDirectMem < maxPageCountInMem) {
          cacheInfo = String.format("Cache - Mem: %s (< %s) Count: %s Direct: %,d < %,d", Memory.readable(maxPageCountInDirectMem * pageSizeInHeap), Memory.readable(maxCacheSize), Numbers.readable(maxPageCountInDirectMem),
                  (long) ((1.0f + overflowRatioThreshold) * maxPageCountInDirectMem * pageSize),
                  maxSystemMemory);
          maxPageCountInMem = maxPageCountInDirectMem;
        }
      }

      // With zero pages there is no cache, so every page is written and pooled when it is
      // unlocked.
      if (maxPageCountInMem > 0) {
        this.pageCache = new HashPageCache(this, maxPageCountInMem);
      }
    }

    this.inactivePages = pageCache == null ? new ThreadLocalPool(32) : new ConcurrentPool(1024);

    this.hashFunction = theBuilder.hashFunction;
    this.fillRatioThreshold = theBuilder.fillRatioThreshold;
    this.pageSizeBits = HashUtil.log2(pageSize);
    this.persistBeforeClose = theBuilder.persistBeforeClose;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("PagedDiskHashTable initialization parameters");
      LOGGER.debug(String.format("   MaxLogicalPage: %s FileSize: %s Overflow ratio: %1.2f Fill ratio: %1.2f",
              Numbers.readable(addressSpace.maxPage),
              Memory.readable(pageSize * addressSpace.maxPage),
              overflowRatioThreshold,
              fillRatioThreshold));
      LOGGER.debug(String.format("   Page Size: %d Type: %s Factory: %s Overhead: %d %s", pageSize, theBuilder.pageType, pageFactory.toString(), pageFactory.pageSizeInMemory(pageSize), cacheInfo));
    }
  }

  void logStats() {
    if (!LOGGER.isDebugEnabled()) {
      return;
    }
    final List<String> log = Lists.newArrayList();
    log.add("PagedDiskHashTable stats:");

    final int overflowCount = this.overflowCount.intValue();
    final int pageCount = addressSpace.maxPage + overflowCount;
    final long entryCount = this.entryCount.longValue();

    log.add(String.format("Entries: %s Pages: %s (E/P: %1.1f) Overflows: %s (%1.2f) Bytes: %s (%1.2f) PageInMem: %s",
            Numbers.readable(entryCount),
            Numbers.readable(pageCount),
            ((float) entryCount) / pageCount,
            Numbers.readable(overflowCount),
            overflowRatio(),
            Numbers.readable(byteCount.longValue()),
            fillRatio(),
            Memory.readable((OSUtil.getNativeMemory().mResidentMem - Memory.used()) / pageCount)
    ));
    log.add(String.format("Page R/W: %s/%s Created: %s Inactivated: %s Activated: %s Disposed: %s File size: %s Time: %s",
            Numbers.readable(statPageReads),
            Numbers.readable(statPageWrites),
            Numbers.readable(statPageCreated),
            Numbers.readable(statPageInactivated),
            Numbers.readable(statPageActivated),
            Numbers.readable(statPageDisposed),
            Memory.readable(footerPosition()),
            DurationFormat.LONG.format(TimeUnit.NANOSECONDS.toMillis(putTimer.longValue()))));
    log.add(String.format("Cache: %s Inactive: %s Max: %s Hits: %s Misses: %s Success: %1.2f ",
            Numbers.readable(pageCache == null ? 0 : pageCache.size()),
            Numbers.readable(inactivePages.size()),
            Numbers.readable(maxPageCountInMem),
            Numbers.readable(statCacheHits), Numbers.readable(statCacheMisses),
            (float) statCacheHits / (statCacheHits + statCacheMisses)));

    if (pageCache != null) {
      log.add(pageCache.debugString());
    }
    log.add(lockedPages.toString());

    for (String line : log) {
      LOGGER.debug(line);
    }
  }

  private void logCachedPageDetails(List<String> log) {
    int cachedBucketCount = 0;
    int cachedBucketWithoutOverflowCount = 0;
    int cachedOverflowCount = 0;
    long totalBucketBytes = 0;
    long totalBucketEntries = 0;
    long totalBucketWithoutOverflowBytes = 0;
    long totalBucketWithoutOverflowEntries = 0;
    long totalOverflowBytes = 0;
    long totalOverflowEntries = 0;
    String format = "Cached %s: %,d Entries: %s E/P: %1.1f Bytes: %s FillFactor: %f";

    log.add(String.format(format,
            "Buckets", cachedBucketWithoutOverflowCount,
            Numbers.readable(totalBucketWithoutOverflowEntries),
            ((float) totalBucketWithoutOverflowEntries / (float) cachedBucketWithoutOverflowCount),
            Memory.readable(totalBucketWithoutOverflowBytes),
            (float) totalBucketWithoutOverflowBytes / (float) (cachedBucketWithoutOverflowCount * pageSize)));

    log.add(String.format(format,
            "O. Buckets", cachedBucketCount,
            Numbers.readable(totalBucketEntries),
            ((float) totalBucketEntries / (float) cachedBucketCount),
            Memory.readable(totalBucketBytes),
            (float) totalBucketBytes / (float) (cachedBucketCount * pageSize))
    );

    log.add(String.format(format,
            "Overflows", cachedOverflowCount,
            Numbers.readable(totalOverflowEntries),
            ((float) totalOverflowEntries / (float) cachedOverflowCount),
            Memory.readable(totalOverflowBytes),
            (float) totalOverflowBytes / (float) (cachedOverflowCount * pageSize))
    );
  }

  /**
   * Close the hash table and flush all underlying resources
   * Also writes out the header and footers
   */
  @Override
  public synchronized void close() throws IOException {
    // write the header and footer
    try {
      if (persistBeforeClose) {
        persist();
      }
    } finally {
      try {
        file.close();
      } finally {
        overflowFile.close();
      }
    }
    pageCache = null;

    logStats();
  }

  @Override
  public synchronized void persist() throws IOException {
    // Order matters: writePages marks pages as on disk, so the footer written afterwards records
    // them. The header can go first because footerPosition depends only on maxPage.
    writeHeader();
    writePages();
    writeFooter();

    flusher.run();

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("actual file size %s", Memory.readable(file.length())));
    }
  }

  @Override
  public void flush() throws IOException {
    // intentionally empty, pages are written by persist()
  }

  /**
   * Write the header, including the position of the footer.
   */
  private void writeHeader() throws IOException {
    // serialize header data to array first
    byte[] headerData = new byte[HEADER_SIZE];
    ByteBuffer bf = ByteBuffer.wrap(headerData);

    // write out the header data
    bf.rewind();
    // Field order must match readHeader. The fields take 60 of the HEADER_SIZE bytes.
    bf.putInt(MAGIC);
    bf.putInt(VERSION);
    bf.putInt(pageSize);
    bf.putInt(addressSpace.maxPage);
    bf.putLong(entryCount.longValue());
    bf.putLong(byteCount.longValue());
    bf.putFloat(overflowRatioThreshold);
    bf.putInt(addressSpace.lowMask);
    bf.putInt(addressSpace.highMask);
    bf.putInt(maxOverflowPage.intValue());
    bf.putInt(overflowCount.intValue());
    bf.putLong(footerPosition());

    file.seek(0);
    file.write(headerData);
  }

  private void writePages() throws IOException {
    if (pageCache != null) {
      final Stopwatch timer = Stopwatch.createStarted();
      long wrote = statPageWrites;
      for (HashPage page : pageCache) {
        writePage(page);
      }
      wrote = statPageWrites - wrote;
      LOGGER.debug("Wrote {} pages in {}", Numbers.readable(wrote), timer);
    }
  }

  private void writeFooter() throws IOException {
    file.seek(footerPosition());
    writeFreeOverflowPages();
    writePagesOnDisk();
  }

  @Override
  public boolean contains(byte[] key) throws IOException {
    final HashPage page = getPageForKey(key);
    try {
      final EntryCursor result = page.get(key);
      return result != null;
    } finally {
      // tryExpand is the page's modified flag, so only a modified page can trigger expansion.
      unlockPage(page, page.isModified());
    }
  }

  @Override
  public byte[] get(byte[] key) throws IOException {
    final HashPage page = getPageForKey(key);
    try {
      final EntryCursor result = page.get(key);
      return result == null ? null : result.value();
    } finally {
      unlockPage(page, page.isModified());
    }
  }


  @Override
  public byte[] put(byte[] key, byte[] value) throws IOException {
    final HashPage page = getPageForKey(key);
    byte[] result = null;
    try {
      EntryCursor cursor = putIntoPage(page, key, value, HashPage.PutType.REPLACE);
      if (cursor != null) {
        result = cursor.value();
      }
    } finally {
      unlockPage(page, page.isModified());
    }
    return result;
  }

  @Override
  public byte[] putIfAbsent(byte[] key, byte[] value) throws IOException {
    final HashPage page = getPageForKey(key);
    byte[] result = null;
    try {
      EntryCursor cursor = putIntoPage(page, key, value, HashPage.PutType.IF_ABSENT);
      if (cursor != null) {
        result = cursor.value();
      }
    } finally {
      unlockPage(page, page.isModified());
    }
    return result;
  }


  @Override
  public byte[] remove(byte[] key) throws IOException {
    final HashPage page = getPageForKey(key);
    try {
      return removeFromPage(page, key);
    } finally {
      // Removals never trigger expansion, even though they modify the page.
      unlockPage(page, false);
    }
  }

  /**
   * Example: maxPage 7 and 2 overflow pages give 2 / 7 ≈ 0.29. The divisor here and in fillRatio
   * is maxPage, one less than the bucket count.
   */
  private float overflowRatio() {
    return (float) overflowCount.floatValue() / (float) addressSpace.maxPage;
  }

  private float fillRatio() {
    return (float) byteCount.longValue() / ((float) addressSpace.maxPage * pageSize);
  }

  private byte[] removeFromPage(HashPage page, byte[] key) throws IOException {
    final EntryCursor entry = page.remove(key);
    byte[] result = null;
    if (entry != null) {
      byteCount.add(-entry.entryLength());
      entryCount.decrement();
      result = entry.value();
    }
    return result;
  }

  private EntryCursor putIntoPage(HashPage page, byte[] key, byte[] value, HashPage.PutType putType) throws IOException {
    final ArrayEntry entry = new ArrayEntry(key, value);
    final EntryCursor prevEntry = page.put(entry, putType);
    // A new entry adds its full length, a REPLACE adds the length difference, and an IF_ABSENT hit
    // leaves the counts unchanged.
    if (prevEntry == null) {
      byteCount.add(entry.entryLength());
      entryCount.increment();
    }
    else if (putType != HashPage.PutType.IF_ABSENT) {
      byteCount.add(entry.entryLength() - prevEntry.entryLength());
    }
    // Stats are logged whenever entryCount reaches a report interval.
    if (reportInterval.isReport(entryCount.longValue())) {
      logStats();
    }
    return prevEntry;
  }

  final void writePage(HashPage page) throws IOException {
    writeOrInactivatePage(page, false);
  }

  final void inactivatePage(HashPage page) throws IOException {
    writeOrInactivatePage(page, true);
  }

  private void writeOrInactivatePage(HashPage page, boolean inactivate) throws IOException {
    // Update pagesOnDisk if this is not an overflow page
    if (page.isModified() && page.address() < initialPagesOnDisk.length) {
      initialPagesOnDisk[page.address()] = true;
    }

    HashPage p = page;

    while (p != null) {
      if (p.isModified()) {
        statPageWrites++;
        p.write(p.isOverflow() ? overflowFile : file, filePosition(p));
      }
      // The link is taken before the page goes to the pool, where it may be polled and reset for
      // another address.
      HashPage overflow = p.overflow();

      if (inactivate) {
        // add page to reserve to minimize GC and allocation overhead of pages
        if (!inactivePages.offer(p)) {
          statPageDisposed++;
          // If the page did not fit into the pool, give it a chance to dispose its resources
          p.dispose();
        }
        else {
          statPageInactivated++;
        }
      }

      p = overflow;
    }
  }

  void readPage(HashPage page) throws IOException {
    statPageReads++;
    // page.read returns the linked overflow address, or 0 at the end of the chain; overflow
    // addresses are negative, so 0 cannot be one. readOverflowPage recurses through readPage and
    // loads the whole chain.
    int overflowPage = page.read(page.isOverflow() ? overflowFile : file, filePosition(page));
    if (overflowPage != 0) {
      readOverflowPage(overflowPage, page);
    }
  }

  HashPage readOverflowPage(int address, HashPage prevPage) throws IOException {
    HashPage page = createPage(address, prevPage);
    readPage(page);
    return page;
  }

  /**
   * Locks the affected page for the key and returns it in locked state.
   * After a modification on the entries, the returned page must be unlocked by invoking
   * {@link #unlockPage(HashPage, boolean)}.
   */
  HashPage getPageForKey(byte[] key) throws IOException {
    // main page
    int h = hashFunction.hash(key, 0, key.length);
    int address = addressSpace.address(h);

    // Loops until the locked address equals the address recomputed after locking. A split can move
    // this key's bucket while the thread waits; the stale lock is then released and the new bucket
    // locked.
    int lockedAddress = -1;
    while (address != lockedAddress) {
      if (lockedAddress != -1) {
        lockedPages.unlock(lockedAddress);
      }
      lockedPages.lock(address);
      lockedAddress = address;
      // Handle address split occurring while waiting for the lock.
      address = addressSpace.address(h);
    }

    try {
      return getPage(address);
    } catch (Exception e) {
      // The bucket lock is released here because the caller never receives a page to unlock.
      try {
        unlockPage(null, lockedAddress);
      } catch (Exception ignore) {
        LOGGER.warn("Unlocking page " + lockedAddress + " failed", ignore);
      }

      Throwables.propagateIfPossible(e, IOException.class);
      throw new IOException(e);
    }
  }

  boolean tryLock(int address) {
    return lockedPages.tryLock(address);
  }

  /**
   * Unlocks the page, or only the address if there is no page.
   */
  void unlockPage(HashPage page, int address) throws IOException {
    if (page != null) {
      unlockPage(page, false);
    }
    else {
      lockedPages.unlock(address);
    }
  }

  /**
   * Unlocks the page, writing and inactivating it if it is not cached. If tryExpand is set and a
   * threshold is exceeded, the table is expanded after unlocking.
   */
  void unlockPage(HashPage page, boolean tryExpand) throws IOException {
    final int address = page.address();
    try {
      // Pages outside the cache are written and returned to the pool now, since nothing else would
      // write them later. The lock is released even if writing fails.
      if (!page.isCached()) {
        inactivatePage(page);
      }
    } catch (Throwable t) {
      Throwables.propagateIfInstanceOf(t, IOException.class);
      throw new IOException(t);
    } finally {
      lockedPages.unlock(address);
    }
    // Expansion starts only after this page's lock is released, and splits at most one bucket per
    // call.
    if (tryExpand
            && (overflowRatio() > overflowRatioThreshold
            || fillRatio() > fillRatioThreshold)) {
      splitLastPage();
    }
  }

  /**
   * Get a page from the file given the address
   *
   * @throws IOException
   *             on read error
   */
  HashPage getPage(int address) throws IOException {
    HashPage page = null;
    if (pageCache != null) {
      page = pageCache.get(address);
      if (page != null) {
        statCacheHits++;
      }
    }

    if (page == null) {
      page = createPage(address, null);
      // For newly added pages, do not attempt to read from disk
      if (isPageOnDisk(address)) {
        statCacheMisses++;
        readPage(page);
      }

      // The page is flagged cached only if the cache accepted it; otherwise unlockPage writes and
      // pools it.
      if (pageCache != null && pageCache.add(page)) {
        page.setCached(true);
      }
    }

    assert page.address() == address;

    return page;
  }

  /**
   * Creates a page representing the page at address, or if prevPage is specified then make it overflow of that page.
   *
   * @param address the page address
   * @param prevPage if specified the previous page
   * @return page
   * @throws IOException on read error
   */
  HashPage createPage(int address, HashPage prevPage) throws IOException {
    HashPage page = inactivePages.poll();
    if (page == null) {
      statPageCreated++;
      try {
        page = pageFactory.create(this);
      } catch (NotEnoughMemoryException e) {
        // The cache limit is cut by 1% first, e.g. from 1,000 to 990 pages, and then batches are
        // evicted.
        if (pageCache != null) {
          // Shrink the cache to free memory
          pageCache.setLimit(pageCache.size() * 99 / 100);
          // Evict cached pages and retry the allocation a few times
          for (int i=0; page == null && i < 3; i++) {
            LOGGER.debug("Available direct memory is low, will try to reduce memory usage ({})", i);
            synchronized (pageCache) {
              int beforeSize = pageCache.size();
              long beforeMem = MemoryPools.system().memLeft();
              pageCache.evictBatch();
              int afterSize = pageCache.size();
              long afterMem = MemoryPools.system().memLeft();
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cache Size: %,d -> %,d (< %,d) Mem: %,d -> %,d%n", beforeSize, afterSize, pageCache.getLimit(), beforeMem, afterMem));
              }
            }
            try {
              page = pageFactory.create(this);
            } catch (NotEnoughMemoryException ignore) {}
          }
        }
        if (page == null) {
          // The original exception is rethrown after three failed evict-and-retry rounds, or when
          // there is no cache to evict.
          throw e;
        }
      }

    } else {
      statPageActivated++;
    }
    page.reset(address);
    if (prevPage != null) {
      // Overflow pages must carry the negative addresses given out by nextOverflowPage.
      assert page.address() < 0 : "Invalid overflow page: " + page.address() + " " + address + " " + prevPage.address();
      prevPage.setOverflow(page);
    }

    return page;
  }

  /**
   * Expands the table by splitting the next bucket of the address space. Only one expansion
   * takes place at a time; concurrent calls return immediately.
   */
  void splitLastPage() throws IOException {
    // Only one thread splits at a time. A caller that loses the race skips expansion, and the next
    // unlock past a threshold tries again.
    if (!expansionLock.compareAndSet(false, true)) {
      return;
    }

    // New address page to split
    final int newAddr = addressSpace.splitTarget();
    final int oldAddr = addressSpace.splitSource();

    HashPage oldPage = null;
    HashPage newPage = null;

    try {
      /**
       * The reason of locking both pages instead of just the old one is to ensure that every flying hashing that addresses
       * to the old page will first finish with the split, ensuring that a proper address space is returned every time.
       */
      lockedPages.lock(oldAddr);
      lockedPages.lock(newAddr);
      // Both pages are fetched before maxPage is incremented. newAddr is still past maxPage, so
      // getPage creates it empty instead of reading it from disk.
      oldPage = getPage(oldAddr);
      newPage = getPage(newAddr);
      // The new space is published while both locks are held, so any thread that recomputes its
      // address in getPageForKey waits until the entries have moved.
      addressSpace = addressSpace.incrementMaxPage();
      oldPage.split(newPage);
    } finally {
      unlockPage(oldPage, oldAddr);
      unlockPage(newPage, newAddr);
      expansionLock.set(false);
    }
  }


  /**
   * Adds an overflow page linked to the given page and returns it
   */
  HashPage addOverflowPage(HashPage page) throws IOException {
    int overflowPageAddr = nextOverflowPage();
    final HashPage overflowPage = createPage(overflowPageAddr, page);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Overflow: %d.ovfl is now %d (%d)", page.address(), overflowPageAddr, overflowPage.hashCode()));
    }

    return overflowPage;
  }

  /**
   * Overflow addresses are negative so they never collide with bucket addresses: physical index 0
   * becomes -1 and 2 becomes -3. Freed indexes are reused before the overflow file grows.
   */
  int nextOverflowPage() {
    Integer overflowPage = freeOverflowPages.poll();
    if (overflowPage == null) {
      // increment max overflow and return
      overflowPage = maxOverflowPage.getAndIncrement();
    }
    // Update stats
    this.overflowCount.increment();
    // return this is a negative value
    return -1 - overflowPage;
  }

  void freeOverflowPage(HashPage overflowPage) throws IOException {
    assert overflowPage.isOverflow();

    int address = overflowPage.address();
    // Stores the physical index, e.g. address -3 as 2, which nextOverflowPage turns back into -3.
    freeOverflowPages.add(physicalOverflowPage(address));

    // Update stats
    this.overflowCount.decrement();

    // Re-use or dispose page
    if (!inactivePages.offer(overflowPage)) {
        statPageDisposed++;
        overflowPage.dispose();
    }
    else {
      statPageInactivated++;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Free overflow page: %d (%d) free: %s", overflowPage.address(), overflowPage.hashCode(), freeOverflowPages));
    }
  }

  @Override
  public int hash(LongByteBuffer bytes, int offset, int length) {
    int h = hashFunction.hash(bytes, offset, length);
    return addressSpace.address(h);
  }

  @Override
  public int hash(ByteBuffer bytes, int offset, int length) {
    int h = hashFunction.hash(bytes, offset, length);
    return addressSpace.address(h);
  }


  @Override
  public int hash(byte[] bytes, int offset, int length) {
    int h = hashFunction.hash(bytes, offset, length);
    return addressSpace.address(h);
  }

  /**
   * total number of entries in the table
   */
  @Override
  public long size() {
    return entryCount.longValue();
  }

  /**
   * Example with pageSize 4096 (pageSizeBits 12): bucket 3 is physical page 4 at byte 16384 of the
   * main file. Overflow address -1 is physical page 0 at byte 0 of the overflow file.
   */
  final long filePosition(HashPage page) {
    long physicalPage = !page.isOverflow() ? physicalPage(page.address()) : physicalOverflowPage(page.address());
    return physicalPage << pageSizeBits;
  }

  /**
   * The main file's physical page 0 holds the header, which is why pageSize must be at least
   * HEADER_SIZE.
   */
  final int physicalPage(int b) {
    return b + 1;
  }

  final int physicalOverflowPage(int b) {
    return -b - 1;
  }

  /**
   * The footer starts right after the last bucket. maxPage 7 gives physical page 8, so the footer
   * is at 9 << pageSizeBits. It moves each time a bucket is split.
   */
  private long footerPosition() {
    final long lastPage = physicalPage(addressSpace.maxPage) + 1;
    final long footerPosition = lastPage << pageSizeBits;
    return footerPosition;
  }

  @Override
  public EntryUpdater update(byte[] key) throws IOException {
    return updater.get().reset(key);
  }

  /**
   * Simple entry-cursor based update function for efficiently updating existing entries and adding new ones in a single page put call
   *
   */
  private class Updater implements EntryUpdater {
    private HashPage page;
    private byte[] key;
    private Bool contains;
    /**
     * Indicates whether a put took place, so that release may try to expand the table.
     **/
    private boolean tryExpand;

    private Updater reset(byte[] key) throws IOException {
      this.key = key;
      this.page = getPageForKey(key);
      this.contains = Bool.UNKNOWN;
      this.tryExpand = false;

      return this;
    }

    @Override
    public boolean contains() throws IOException {
      final EntryCursor result = page.get(key);
      contains = Bool.valueOf(result != null);
      return contains.isTrue();
    }

    @Override
    public byte[] get() throws IOException {
      final EntryCursor result = page.get(key);
      contains = Bool.valueOf(result != null);
      return contains.isFalse() ? null : result.value();
    }

    @Override
    public byte[] put(byte[] value) throws IOException {
      return put(value, HashPage.PutType.REPLACE);
    }

    @Override
    public byte[] putIfAbsent(byte[] value) throws IOException {
      return put(value, HashPage.PutType.IF_ABSENT);
    }

    private byte[] put(byte[] value, HashPage.PutType putType) throws IOException {
      byte[] result = null;
      // When an earlier contains or get found no entry, INSERT is used because the key is known to
      // be absent.
      EntryCursor cursor = putIntoPage(page, key, value, contains.isFalse() ? HashPage.PutType.INSERT : putType);
      if (cursor != null) {
        result = cursor.value();
      }
      contains = Bool.TRUE;
      // Any put lets release attempt expansion.
      tryExpand = true;
      return result;
    }

    @Override
    public byte[] remove() throws IOException {
      // A key known to be absent returns null without touching the page; UNKNOWN still goes
      // through a removal.
      if (this.contains.isFalse()) {
        return null;
      } else {
        contains = Bool.FALSE;
        return removeFromPage(page, key);
      }
    }

    @Override
    public void release() throws IOException {
      unlockPage(page, tryExpand);
    }
  }
  
  /**
  * Immutable address space. It is replaced as a whole, so that readers always see
  * consistent values of its fields.
  */
  private final class AddressSpace {
    /**
     * maxPage is the highest bucket address, not the bucket count.
     */
    private final int maxPage;
    private final int highMask;
    private final int lowMask;

    public AddressSpace(int initialPageCount) {
      maxPage = lowMask = initialPageCount - 1;
      highMask = (initialPageCount << 1) - 1;
    }

    private AddressSpace(int maxPage, int highMask, int lowMask) {
      this.maxPage = maxPage;
      this.highMask = highMask;
      this.lowMask = lowMask;
    }

    /**
     * Maps a raw hash to a bucket, linear-hashing style. Example: with maxPage 9, lowMask 7 and
     * highMask 15, hash 13 gives 13 & 15 = 13. That is past maxPage, so it falls back to 13 & 7 =
     * 5. Hash 9 stays at bucket 9 because that bucket has already been split off.
     */
    public int address(int hash) {
      int page = hash & highMask;
      if (page > maxPage) {
        page &= lowMask;
      }
      return page;
    }

    /**
     * Returns a new instance rather than mutating, since readers use the volatile field without
     * locks. When the new maxPage passes highMask, both masks double. From maxPage 15, lowMask 7
     * and highMask 15, the next space is maxPage 16, lowMask 15 and highMask 16 | 15 = 31.
     */
    private AddressSpace incrementMaxPage() {
      final int newMaxPage = maxPage + 1;
      final boolean needsToDouble = newMaxPage > highMask;
      if (needsToDouble) {
        final AddressSpace addressSpace = new AddressSpace(newMaxPage, newMaxPage | highMask, highMask);
        LOGGER.trace("Doubling address space: {}", addressSpace);
        return addressSpace;
      }
      else {
        return new AddressSpace(newMaxPage, highMask, lowMask);
      }
    }

    /**
     * Example: maxPage 8 and lowMask 7 give target 9 and source 9 & 7 = 1. That is the bucket
     * holding the entries that now hash to 9 under highMask.
     */
    private int splitSource() {
      // The source bucket is the target address reduced by the low mask
      return splitTarget() & lowMask;
    }

    private int splitTarget() {
      return maxPage + 1;
    }

    @Override
    public String toString() {
      return String.format("AddressSpace[Max page: %,d, lowMask: %s highMask: %s]",
              maxPage, Integer.toBinaryString(lowMask), Integer.toBinaryString(highMask));
    }
  }
  
  /**
   * Four bytes per queued index, in queue order; deserialize reads length / 4 of them.
   */
  private static final Serializers.ObjectSerializer<ConcurrentLinkedQueue<Integer>> INT_QUEUE = new Serializers.ObjectSerializer<ConcurrentLinkedQueue<Integer>>() {
    @Override
    public byte[] serialize(ConcurrentLinkedQueue<Integer> value) {
      byte[] bytes = new byte[value.size() * 4];
      serialize(value, bytes, 0);
      return bytes;
    }

    @Override
    public int serialize(ConcurrentLinkedQueue<Integer> value, byte[] bytes, int offset) {
      for (Integer i : value) {
        Serializers.INT.serialize(i, bytes, offset);
        offset += 4;
      }
      return value.size() * 4;
    }

    @Override
    public ConcurrentLinkedQueue<Integer> deserialize(byte[] bytes) {
      return deserialize(bytes, 0, bytes.length);
    }

    @Override
    public ConcurrentLinkedQueue<Integer> deserialize(byte[] bytes, int offset, int length) {
      int count = length / 4;
      int[] ints = new int[count];
      for (int i=0; i < count; i++) {
        ints[i] = Serializers.INT.deserialize(bytes, offset);
        offset += 4;
      }
      return new ConcurrentLinkedQueue<Integer>(Ints.asList(ints));
    }
  };

  /**
   * Each thread pools up to limit pages on its own, and size reports only the calling thread's
   * queue.
   */
  private static class ThreadLocalPool implements PagePool {
    private ThreadLocal<Queue<HashPage>> pages = new ThreadLocal<Queue<HashPage>>() {
      @Override
      protected Queue<HashPage> initialValue() {
        return Queues.newArrayDeque();
      }
    };
    private final int limit;

    public ThreadLocalPool(int limit) {
      this.limit = limit;
    }

    @Override
    public boolean offer(HashPage page) {
      Queue<HashPage> queue = pages.get();
      if (queue.size() < limit) {
        return queue.add(page);
      }
      return false;
    }

    @Override
    public HashPage poll() {
      return pages.get().poll();
    }

    @Override
    public long size() {
      return pages.get().size();
    }
  }

  private static class ConcurrentPool implements PagePool {
    private final int limit;
    private final ConcurrentLinkedQueue<HashPage> queue;
    /**
     * The count is kept separately because ConcurrentLinkedQueue.size walks the whole queue.
     */
    private final LongAdder count;

    public ConcurrentPool(int limit) {
      this.limit = limit;
      this.count = new LongAdder();
      this.queue = new ConcurrentLinkedQueue<HashPage>();
    }

    @Override
    public boolean offer(HashPage page) {
      if (count.intValue() < limit) {
        count.increment();
        return queue.add(page);
      }
      return false;
    }

    @Override
    public HashPage poll() {
      HashPage page = queue.poll();
      if (page != null) {
        count.decrement();
      }
      return page;
    }

    @Override
    public long size() {
      return count.longValue();
    }
  }

  private static class NullPool implements PagePool {
    @Override
    public boolean offer(HashPage page) {
      return false;
    }

    @Override
    public HashPage poll() {
      return null;
    }

    @Override
    public long size() {
      return -1;
    }
  }

  private static interface PagePool {
    boolean offer(HashPage page);
    long size();
    HashPage poll();
  }
}
