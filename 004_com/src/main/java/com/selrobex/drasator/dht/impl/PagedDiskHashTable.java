/*
 * Keeps byte-array keys and values in fixed-size hash pages, with bucket pages in a main file and
 * overflow pages in a sibling ".ext" file, and maps keys to buckets by linear hashing through an
 * immutable AddressSpace. Each key operation hashes the key, locks that bucket address, takes the
 * page from the HashPageCache or reads it and its overflow chain from disk, works on it, and
 * unlocks it; a page that is not cached is written and pooled before the lock is dropped. When an
 * unlock asks for expansion and the overflow or fill ratio is past its threshold, splitLastPage
 * adds one bucket and moves part of an earlier bucket into it. persist writes a header, the
 * modified cached pages and a footer listing free overflow slots and unwritten buckets, and
 * opening an existing file reads header and footer back in that order. Entry, byte and overflow
 * counts live in adders shared by all threads.
 */
package com.selrobex.drasator.dht.impl;

import com.carrotsearch.hppc.IntArrayList;
import com.selrobex.common.base.Bool;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ReportInterval;
import com.selrobex.common.memory.MemoryInfo;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.nio.Channels2;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.util.concurrent.locks.MultiLock;
import com.selrobex.common.util.concurrent.locks.PreciseMultiLock;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.EntryUpdater;
import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashUtil;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.math.IntMath;
import com.google.common.primitives.Shorts;

import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ehcache.sizeof.SizeOf;
import org.ehcache.sizeof.filters.SizeOfFilter;
import org.ehcache.sizeof.filters.TypeFilter;
import org.ehcache.sizeof.impl.UnsafeSizeOf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A paged, disk-based hash table that stores a mapping of key/value pairs on disk.
 *
 * <p> Currently the file backing the PagedDiskHashTable is never actually shrunk or compacted.  This results in a
 * "high water mark" for the size of the file.
 */
class PagedDiskHashTable implements DiskHashTable, HashFunction, Flushable {

	public static final Logger LOGGER =  LoggerFactory.getLogger(PagedDiskHashTable.class);

    /**
        File Header Format
            [ magic : int32 ]
            [ version : int32 ]
            [ pageSize : int32 ]
            [ maxPage : int32 ]
            [ numEntrys: long ]
            [ sizeInBytes : long ]
            [ overflowRatioThreshold : float ]
            [ lowMask : int32 ]
            [ highMask: int32 ]
            [ maxOverflowPage : int32 ]
            [ overflowCount : int32 ]
            [ footerPosition : long ]

     */
    private static final int MAGIC = 0xADA14CED;
    /**
     * Files with a higher version are refused and lower ones are still read; those lack the
     * overflowCount header field and store their on-disk flags as a BitSet rather than a list of
     * unwritten buckets.
     */
    private static final int VERSION = 3;
    /**
     * Also the smallest page size accepted, so the header always fits inside physical page 0 of
     * the main file, which no bucket uses.
     */
    private static final int HEADER_SIZE = 256; // file offset to start of pages

    private static TypeFilter FILTER = new TypeFilter();

    static {
        // Registers this class and HashPageCache's CACHES field with the filter given to SIZE_OF,
        // whose deep size of the page cache is reported in logStats; if the field cannot be found,
        // only a stack trace is printed.
        FILTER.addClass(PagedDiskHashTable.class, false);
        try {
            FILTER.addField(HashPageCache.class.getDeclaredField("CACHES"));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only by logStats, for the "Real" heap figure of the page cache.
     */
    private static final SizeOf SIZE_OF = UnsafeSizeOf.newInstance(new SizeOfFilter[] { FILTER });

    /**
     * Taken from the name of the directory holding the data file, not from the file itself.
     */
    protected final String name;

    // File used to store the paged hash table
    protected final RandomAccessFile file;

    // File used to store overflow pages
    protected final RandomAccessFile overflowFile;

    /**
     * Creates pages and reports their in-memory size, which init uses to decide how many pages the
     * cache can hold.
     */
    private HashPage.Factory pageFactory;

    // size of a page in bytes
    protected int pageSize;
    // size of a page data in memory
    protected int pageSizeInHeap;
    // used to convert address to physical file position
    private int pageSizeBits;

    /** maps hashes to page addresses */
    private volatile AddressSpace addressSpace;

    // percentage of overflow pages when table starts to grow
    private float overflowRatioThreshold;
    // percent [0.0-1.0] of used space in main buckets when table starts to grow
    private float fillRatioThreshold;

    // number of entries in Buckets
    private LongAdder entryCount;
    // number of bytes of data in buckets (sum of entry bytes in all pages)
    private LongAdder byteCount;

    /**
     * Checked against the entry count after every put into a page to decide when putIntoPage calls
     * logStats.
     */
    private final ReportInterval reportInterval = new ReportInterval(9_000_000);

    // Cache of pages to optimize disk I/O and memory accesses
    private HashPageCache pageCache;

    // Cache of inactive pages to reduce GC pressure due to page creation
    private PagePool inactivePages;

    // page count projected to fit the cache
    private int maxPageCountInMem;

    // Number of overflow pages for statistics
    private final LongAdder overflowCount = new LongAdder();

    // Indicate if a hash page is on disk or has been written yet; the index is the address of a page; see filePosition
    private boolean[] initialPagesOnDisk;

    // Used to ensure that only one thread at a time accesses a page
    private MultiLock lockedPages = new PreciseMultiLock();

    // Maximum number of an overflow page ever used
    private final AtomicInteger maxOverflowPage = new AtomicInteger();

    // Contains the addresses of overflow pages that are free to be assigned
    private ConcurrentLinkedQueue<Integer> freeOverflowPages;

    // Function used to hash keys
    private HashFunction hashFunction;

    // Should data be written to disk when the hash table is closed?
    private boolean persistBeforeClose;

    // Per-thread buffer used for page reads and writes
    private ThreadLocal<ByteBuffer> byteBuffers;

    // Used by maintenance operations to ensure exclusive access to the dictionary
    private Lock persistLock = new ReentrantLock();

    /**
     * Routes page I/O by the sign of the address: zero or positive addresses go to the main file,
     * negative ones to the overflow file, both at filePosition(address). All calls on one thread
     * share that thread's buffer, so a page must be done with a buffer returned by read(address)
     * before the same thread does other page I/O.
     */
    private HashPageIO pageIO = new HashPageIO() {
        @Override
        public ByteBuffer buffer() throws IOException {
            return byteBuffers.get();
        }

        @Override
        public ByteBuffer read(int address) throws IOException {
            ByteBuffer buffer = buffer();
            read(address, buffer);
            return buffer;
        }

        @Override
        public void read(int address, ByteBuffer buffer) throws IOException {
            RandomAccessFile f = address >= 0 ? file : overflowFile;
            long pos = filePosition(address);
            // Clearing sets the limit to the full page, so the channel reads up to pageSize bytes
            // starting at the page's position.
            buffer.clear();
            f.getChannel().read(buffer, pos);
        }

        @Override
        public void write(int address, ByteBuffer buffer) throws IOException {
            RandomAccessFile f = address >= 0 ? file : overflowFile;
            long pos = filePosition(address);
            // A page either has filled the buffer up to its position (flip exposes exactly those
            // bytes) or hands over a buffer positioned at its start whose limit ends the page
            // (generic and array pages), written as it is. clear readies the buffer for reuse.
            if (buffer.position() > 0) {
                buffer.flip();
            }
            Channels2.writeFullyAtPosition(f.getChannel(), buffer, pos);
            buffer.clear();
        }
    };

    /**
     * One Updater per thread, reused by every lockForUpdate call on that thread, so a thread can
     * have only one update outstanding at a time.
     */
    private final ThreadLocal<Updater> updater = new ThreadLocal<Updater>(){
        @Override
        protected Updater initialValue() {
            return new Updater();
        }
    };

    /**
     * Output for the ProgressMonitor shown by writePages and fillUpCache.
     */
    private OutputStream progressOutput;

    /**
     * Plain statistics counters, only read by logStats.
     */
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
     * Opens both files in read-only mode or read-write mode, then either loads the stored table or
     * sets up a new one with the builder's parameters.
     */
    PagedDiskHashTable(PagedDiskHashTableBuilder builder) throws IOException {

        // For a data file at /x/dict/table the name is "dict".
        this.name = builder.file.getParent().getFileName().toString();

        String mode = builder.readOnly ? "r" : "rw";

        this.file = new RandomAccessFile(builder.file.toFile(), mode);
        // The overflow file is the data file's path with ".ext" appended, opened in the same mode.
        this.overflowFile = new RandomAccessFile(builder.file + ".ext", mode);

        try {
            // Only a non-empty file that the builder did not ask to clear is loaded; an empty
            // file, or any file with clear set, gets fresh parameters from create.
            if (file.length() > 0 && !builder.clear) {
                read(builder);
            } else {
                create(builder);
            }
        } catch (Throwable e) {
            file.close();
            overflowFile.close();
            throw e;
        }
    }

    /**
     * Sets up a new table: counts at zero, page size rounded up, a power-of-two number of buckets,
     * and no bucket written to disk yet.
     */
    private void create(PagedDiskHashTableBuilder builder) throws IOException {

        entryCount = new LongAdder();
        byteCount = new LongAdder();

        // Rounds the requested size up to a power of two, e.g. 3000 becomes 4096; the result must
        // fit a short, so anything above 16384 is rejected by checkedCast.
        pageSize = Shorts.checkedCast(IntMath.ceilingPowerOfTwo(builder.pageSizeInBytes));

        if (pageSize < HEADER_SIZE) {
            throw new IllegalArgumentException("Page size should be greater than 256 bytes: " + pageSize);
        }

        // Example: 100,000 initial bytes with 4096-byte pages gives 24, rounded up to 32 buckets;
        // a quotient of 0 is rejected by ceilingPowerOfTwo, which needs a positive argument.
        int initialPageCount = IntMath.ceilingPowerOfTwo((int)(builder.initTableSizeInBytes / pageSize));
        freeOverflowPages = new ConcurrentLinkedQueue<>();
        overflowRatioThreshold = builder.overflowRatioThreshold;
        // With 32 buckets the address space starts with maxPage = lowMask = 31 and highMask = 63.
        addressSpace = new AddressSpace(initialPageCount);

        // All flags start false, so getPage creates these buckets empty instead of reading them
        // from the file.
        initialPagesOnDisk = new boolean[initialPageCount];

        // pageSizeBits is left for init to derive, as it is on the load path.
        init(builder);
    }

    /**
     * Walks bucket addresses from 0 to maxPage in order, returning on-disk buckets through getPage
     * and other buckets only when they are in the cache; buckets that are neither are skipped. The
     * lock is held on the page waiting to be returned, and next() releases it just before handing
     * that page out and locks the following one. Checked exceptions are rethrown wrapped in
     * RuntimeException.
     */
    public Iterator<HashPage> pageIterator() {
        return new UnmodifiableIterator<HashPage>() {

            HashPage page = null;
            {
                // Finding the first page at construction lets hasNext answer before the first
                // next().
                fetch(0);
            }

            void fetch(int start) {
                try {
                    // The lock of the page found last is dropped before the search moves on.
                    if (page != null) {
                        lockedPages.unlock(page.address());
                    }
                    page = null;
                    for (int i = start; i <= addressSpace.maxPage && page == null; i++) {
                        page = isPageOnDisk(i) ? getPage(i) : pageCache.get(i);
                    }
                    if (page != null) {
                        lockedPages.lock(page.address());
                    }
                }
                catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public boolean hasNext() {
                return page != null;
            }

            @Override
            public HashPage next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                HashPage result = page;
                // Advances from the returned page's own address, so each bucket is visited once.
                fetch(page.address() + 1);
                return result;
            }
        };

    }

    /**
     * Addresses at or beyond the flag array, up to maxPage, count as written. Example with 32
     * flags and maxPage 40: address 35 is on disk, 41 is not, and 5 depends on its flag.
     */
    private boolean isPageOnDisk(int i) {
        return i <= addressSpace.maxPage
            && (i >= initialPagesOnDisk.length || initialPagesOnDisk[i]);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public CloseableIterator<EntryCursor> iterator() {
        // Flattens the entry iterators of the pages from pageIterator into one iterator.
        return CloseableIterator.toCloseable(Iterators.concat(Iterators.transform(pageIterator(), page -> page.iterator())));
    }

    /**
     * Header first, because it sets the page size and address space and leaves the file pointer at
     * the footer, where readFooter starts; init then builds the cache from those values.
     */
    private void read(PagedDiskHashTableBuilder builder) throws IOException {

        int version = readHeader();

        readFooter(version);

        init(builder);
    }

    // Read the header of this file, containing important statistics
    // and basic file metadata.
    private int readHeader() throws IOException {

        // Reads the fixed 256-byte header, fills the table's parameters from it, and returns its
        // version.
        byte[] headerData = new byte[HEADER_SIZE];

        file.seek(0);
        int bytesRead = file.read(headerData);

        // A file shorter than the header is refused.
        if (bytesRead != HEADER_SIZE) {
            throw new IOException("Cannot read header: " + bytesRead + " != " + HEADER_SIZE);
        }

        // Big-endian, as written by writeHeader; the fields must be read in the order they were
        // written.
        ByteBuffer bf = ByteBuffers.wrap(headerData, ByteOrder.BIG_ENDIAN);

        int magic = bf.getInt();
        if (magic != MAGIC) {
            throw new IOException("Invalid data file, magic number does not match: " + magic);
        }

        int version = bf.getInt();
        if (version > VERSION) {
            throw new IOException("Invalid data file, unsupported version: " + version);
        }

        pageSize = bf.getInt();
        // For 4096-byte pages this gives 12, the shift filePosition uses to turn page numbers into
        // byte offsets.
        pageSizeBits = HashUtil.log2(pageSize);

        int maxPage = bf.getInt();

        entryCount = new LongAdder();
        entryCount.add(bf.getLong());

        byteCount = new LongAdder();
        byteCount.add(bf.getLong());

        overflowRatioThreshold = bf.getFloat();

        int lowMask = bf.getInt();
        int highMask = bf.getInt();

        // The masks are restored as stored, since after splits they cannot be derived from maxPage
        // alone; e.g. maxPage 40 pairs with lowMask 31 and highMask 63.
        addressSpace = new AddressSpace(maxPage, highMask, lowMask);

        maxOverflowPage.set(bf.getInt());

		// Older files have no overflow count, so it stays zero and their footer position directly
		// follows maxOverflowPage.
		if (version >= 3) {
			overflowCount.add(bf.getInt());
		}

        long footerPosition = bf.getLong();
        // Leaves the file pointer at the footer so readFooter can read it sequentially.
        file.seek(footerPosition);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("readHeader - Footer: " + footerPosition + " " + file.getFilePointer());
        }

        return version;
    }

    /**
     * Reads the free overflow slots and then the on-disk flags, the same order in which
     * writeFooter writes them.
     */
    private void readFooter(int version) throws IOException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("readFooter - Footer: " + file.getFilePointer());
        }
        readFreeOverflowPages();
        readPagesOnDisk(version);
    }

    /**
     * Renders each flag as 'X' for written or '-' for not written, followed by the array length.
     */
    private String debugPagesOnDisk() {
        StringBuilder sb = new StringBuilder("pagesOnDisk [");
        for (boolean b : initialPagesOnDisk) {
            sb.append(b ? 'X' : '-');
        }
        return sb.append("] ").append(initialPagesOnDisk.length).toString();
    }

    /**
     * Stores only the addresses of buckets not yet written, from highest to lowest, so the first
     * element is the largest; readPagesOnDisk relies on that. Flags [T,F,T,F] give the list [3,1].
     */
    private void writePagesOnDisk() throws IOException {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Writing {}", debugPagesOnDisk());
        }

        IntArrayList pagesNotOnDisk = new IntArrayList();

        for (int i = initialPagesOnDisk.length - 1; i >= 0; i--) {
            if (!initialPagesOnDisk[i]) {
                pagesNotOnDisk.add(i);
            }
        }

        byte[] bytes = Serializers.INT_ARRAY.serialize(pagesNotOnDisk);
        // Length prefix, so the reader knows how many bytes belong to this block.
        file.writeInt(bytes.length);
        file.write(bytes);
    }

    /**
     * Rebuilds initialPagesOnDisk just large enough to cover the highest unwritten bucket; buckets
     * above it then count as written through isPageOnDisk. A list [3,1] gives four flags, all true
     * except 1 and 3, and an empty list gives the single flag [true].
     */
    private void readPagesOnDisk(int version) throws IOException {

        int bytesLength = file.readInt();
        byte[] bytes = new byte[bytesLength];
        int bytesRead = file.read(bytes);
        if (bytesRead != bytesLength) {
            throw new IOException("Cannot read pges on disk: " + bytesRead + " != " + bytesLength);
        }

        if (version >= 3) {
            IntArrayList pagesNotOnDisk = Serializers.INT_ARRAY.deserialize(bytes);
            int largestPageNotOnDisk = pagesNotOnDisk.isEmpty() ? 0 : pagesNotOnDisk.get(0);
            initialPagesOnDisk = new boolean[largestPageNotOnDisk+1];
            Arrays.fill(initialPagesOnDisk, true);
            for (int i = 0; i < pagesNotOnDisk.elementsCount; i++) {
                initialPagesOnDisk[pagesNotOnDisk.buffer[i]] = false;
            }
        }
        else {
            // Older files store a BitSet whose set bits mark written buckets. The loop finds the
            // highest clear bit below bits.length(): with set bits {0,1,3,4}, length is 5, the
            // only clear bit is 2, and the array becomes [T,T,F].
            BitSet bits = Serializers.BIT_SET.deserialize(bytes);

            int largestPageNotOnDisk = 0;

            for (int i = bits.nextClearBit(largestPageNotOnDisk), n = bits.length();  (i < n);  i = bits.nextClearBit(i+1)) {
                largestPageNotOnDisk = i;
            }

            initialPagesOnDisk = new boolean[largestPageNotOnDisk+1];

            for (int i = 0; i <= largestPageNotOnDisk; i++) {
                initialPagesOnDisk[i] = bits.get(i);
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Reading {}", debugPagesOnDisk());
        }
    }

    /**
     * Writes the physical slot numbers of freed overflow pages as a length-prefixed block, so they
     * can be reused after reopening.
     */
    private void writeFreeOverflowPages() throws IOException {
        IntArrayList ints = new IntArrayList(freeOverflowPages.size());
        for (Integer i : freeOverflowPages) {
            ints.add(i);
        }

        byte[] bytes = Serializers.INT_ARRAY.serialize(ints);
        file.writeInt(bytes.length);
        file.write(bytes);
    }


    /**
     * Reads the length-prefixed block of free overflow slots and decodes it as consecutive 4-byte
     * ints, queued for reuse by nextOverflowPage.
     */
    private void readFreeOverflowPages() throws IOException {

        int bytesLength = file.readInt();
        byte[] bytes = new byte[bytesLength];
        int bytesRead = file.read(bytes);
        if (bytesRead != bytesLength) {
            throw new IOException("Cannot read header: " + bytesRead + " != " + bytesLength);
        }

        freeOverflowPages = new ConcurrentLinkedQueue<>();

        for (int offset = 0; offset < bytesLength; offset += 4) {
            int i = Serializers.INT.deserialize(bytes, offset);
            freeOverflowPages.add(i);
        }
    }

    /**
     * Initialize this object after construction once the raw parameters of the hash table
     * have been set.
     */
    private void init(PagedDiskHashTableBuilder builder) {
        /*
            Initialize Cache
         */
        long maxCacheSize = builder.maxCacheSizeInBytes;
        // Everything from here on depends only on builder settings and on pageSize, so both create
        // and read call this after setting pageSize.
        pageFactory = builder.pageFactory;
        pageSizeInHeap = pageFactory.pageSizeInMemory(pageSize) + 80;

        // Holds at most 1024 inactive pages, shared by all threads, for createPage to reuse.
        inactivePages = new ConcurrentPool(1024);

        // actual count of pages in memory
        maxPageCountInMem = (int)(maxCacheSize / pageSizeInHeap / (1 + overflowRatioThreshold));

        // maxPageCountInMem, computed just above, leaves room for overflow pages in proportion to
        // the threshold. Example: a 1 GiB cache with 4176 heap bytes per page allows 257,122
        // pages, and dividing by 1.25 for a 0.25 threshold gives 205,697.
        String cacheInfo = String.format("Cache - Mem: %s Count: %s", Memory.readable(maxCacheSize), Numbers.readable(maxPageCountInMem));

        // Pages in direct memory are also bounded by the tracker's direct limit, and the lower of
        // the two counts wins.
        if (builder.pageType == PagedDiskHashTableBuilder.PageType.DIRECT) {
            long maxDirectMemory = HashPageTracker.getMemMax();
            int maxPageCountInDirectMem = (int) (maxDirectMemory / pageSize / (1 + overflowRatioThreshold));
            if (maxPageCountInDirectMem < maxPageCountInMem) {
                cacheInfo = String.format("Cache - Mem: %s (< %s) Count: %s Direct: %,d",
                                          Memory.readable(maxPageCountInDirectMem * pageSizeInHeap),
                                          Memory.readable(maxCacheSize),
                                          Numbers.readable(maxPageCountInDirectMem), maxPageCountInDirectMem);
                maxPageCountInMem = maxPageCountInDirectMem;
            }
        }

        // A count of zero leaves pageCache null.
        if (maxPageCountInMem > 0) {
            pageCache = new HashPageCache(this, maxPageCountInMem);
        }

        hashFunction = builder.hashFunction;
        fillRatioThreshold = builder.fillRatioThreshold;

        pageSizeBits = HashUtil.log2(pageSize);

        persistBeforeClose = builder.persistBeforeClose;

        progressOutput = builder.progressOutput;

        // Each thread lazily gets its own big-endian buffer of exactly one page.
        byteBuffers = ThreadLocal.withInitial(() -> ByteBuffers.allocate(pageSize, ByteOrder.BIG_ENDIAN));


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("PagedDiskHashTable initialization parameters");
            LOGGER.debug(String.format("   MaxLogicalPage: %s FileSize: %s Overflow ratio: %1.2f Fill ratio: %1.2f",
                                       Numbers.readable(addressSpace.maxPage),
                                       Memory.readable(pageSize * addressSpace.maxPage),
                                       overflowRatioThreshold,
                                       fillRatioThreshold));
            LOGGER.debug(String.format("   Page Size: %d Type: %s Factory: %s Overhead: %d %s",
                                       pageSize, builder.pageType, pageFactory.toString(), pageFactory.pageSizeInMemory(pageSize),
                                       cacheInfo));
        }
    }

    /**
     * Logs various statistics about the current status of this PagedDiskHashTable
     * when debug logging is enabled.
     */
    void logStats() {

        // Returns before doing any work unless debug logging is enabled, because the deep size
        // measurement is costly.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        List<String> log = Lists.newArrayList();

        log.add("PagedDiskHashTable stats:");

        int overflowCount = this.overflowCount.intValue();
        // Bucket count as maxPage plus overflow pages; maxPage is the highest bucket address, not
        // the number of buckets.
        int pageCount =  addressSpace.maxPage + overflowCount;
        long entryCount = this.entryCount.longValue();

        log.add(String.format("Entries: %s Pages: %s (E/P: %1.1f) Overflows: %s (%1.2f) Bytes: %s (%1.2f)",
                              Numbers.readable(entryCount),
                              Numbers.readable(pageCount),
                              ((float)entryCount) / pageCount,
                              Numbers.readable(overflowCount),
                              overflowRatio(),
                              Numbers.readable(byteCount.longValue()),
                              fillRatio()));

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
                              Numbers.readable(pageCache == null ? 0L : pageCache.size()),
                              Numbers.readable(inactivePages.size()),
                              Numbers.readable(maxPageCountInMem),
                              Numbers.readable(statCacheHits),
                              Numbers.readable(statCacheMisses),
                              (float)statCacheHits / (statCacheHits + statCacheMisses)));


        // "Cache Heap" estimates in-memory page size times the tracked page count, while "Real"
        // measures the cache with SIZE_OF.
        log.add(String.format("Cache Heap: %s Real: %s Tracked Mem: %s Max: %s Direct Mem: %s Max %s",
                              Memory.readable(pageFactory.pageSizeInMemory(pageSize) * HashPageTracker.getPageCount()),
                              Memory.readable(SIZE_OF.deepSizeOf(new Object[] { pageCache })),
                              Memory.readable(HashPageTracker.getMemUsed()),
                              Memory.readable(HashPageTracker.getMemMax()),
                              Memory.readable(MemoryInfo.getDirectMemUsed()),
                              Memory.readable(MemoryInfo.getDirectMemMax())));

        log.add(pageCache.debugString());

        log.add(lockedPages.toString());

        for (String line : log) {
            LOGGER.debug(line);
        }
    }

    /**
     * Adds three formatted lines to the list: buckets without overflow, buckets with overflow, and
     * overflow pages, each with its count, entries per page, bytes and fill factor.
     */
    private void logCachedPageDetails(List<String> log) {
        int cachedBucketCount = 0, cachedBucketWithoutOverflowCount = 0, cachedOverflowCount = 0;
        long totalBucketBytes = 0, totalBucketEntries = 0, totalBucketWithoutOverflowBytes = 0, totalBucketWithoutOverflowEntries = 0,
             totalOverflowBytes = 0, totalOverflowEntries = 0;

        String format = "Cached %s: %,d Entries: %s E/P: %1.1f Bytes: %s FillFactor: %f";
        log.add(String.format(format, "Buckets",
                              cachedBucketWithoutOverflowCount,
                              Numbers.readable(totalBucketWithoutOverflowEntries),
                              ((float)totalBucketWithoutOverflowEntries) / cachedBucketWithoutOverflowCount,
                              Memory.readable(totalBucketWithoutOverflowBytes),
                              ((float)totalBucketWithoutOverflowBytes) / (cachedBucketWithoutOverflowCount * pageSize)));

        log.add(String.format(format, "O. Buckets",
                              cachedBucketCount,
                              Numbers.readable(totalBucketEntries),
                              ((float)totalBucketEntries) / cachedBucketCount,
                              Memory.readable(totalBucketBytes),
                              ((float)totalBucketBytes) / (cachedBucketCount * pageSize)));

        log.add(String.format(format, "Overflows",
                              cachedOverflowCount,
                              Numbers.readable(totalOverflowEntries),
                              ((float)totalOverflowEntries) / cachedOverflowCount,
                              Memory.readable(totalOverflowBytes),
                              ((float)totalOverflowBytes) / (cachedOverflowCount * pageSize)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close() throws IOException {
        // The files are closed even if persist fails, and the cache is disposed only after they
        // are closed.
        try {
            if (persistBeforeClose) {
                persist();
            }
            logStats();
        } finally {
            file.close();
            overflowFile.close();
        }
        pageCache.dispose();
        pageCache = null;
    }

    /**
     * Writes all cached pages (buckets and overflows) to disk,
     * and the header of this file, making the file valid.
     */
    @Override
    public void persist() throws IOException {
        // Holding persistLock makes splitLastPage's tryLock fail, so maxPage, and with it the
        // footer position, cannot change during persist.
        persistLock.lock();
        try {

            // The header records footerPosition() for the current maxPage, and writeFooter seeks
            // to that same spot after the pages are written.
            writeHeader();

            writePages();

            writeFooter();

            // Syncs both files so everything written above reaches the storage device.
            flush();

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("actual file size %s", Memory.readable(file.length())));
            }
        }
        finally {
            persistLock.unlock();
        }
    }

    /**
     * Sync file with the underlying filesystem.
     */
    @Override
    public void flush() throws IOException {
        // Forces both files' data to the device, the overflow file first.
        overflowFile.getFD().sync();
        file.getFD().sync();
    }

    /**
     * Writes the fields in readHeader's order; they use 60 of the 256 bytes, and the rest stay
     * zero.
     */
    private void writeHeader() throws IOException {
        byte[] headerData = new byte[HEADER_SIZE];

        ByteBuffer bf = ByteBuffers.wrap(headerData, ByteOrder.BIG_ENDIAN);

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

    /**
     * Writes modified cached pages in two passes. The first writes bucket pages under their locks
     * and collects modified overflow pages with their owners. The second writes those overflow
     * pages in slot order, so the overflow file is written front to back.
     */
    private void writePages() throws IOException {

        ProgressMonitor monitor = ProgressMonitor
                .builder("Persisting dictionary")
                .maxProgress(pageCache.size())
                .output(progressOutput)
                .build();
        Stopwatch timer = Stopwatch.createStarted();
        @SuppressWarnings("unchecked")
        Pair<HashPage,HashPage>[] overflows = new Pair[maxOverflowPage.get()+1];

        long wrote = 0;

        // Write out cached pages
        for (HashPage page : pageCache) {
            final int address = page.address();
            lockedPages.lock(address);
            try {
                int addr = page.address();
                // The on-disk flag is decided before the write, and only addresses inside
                // initialPagesOnDisk are tracked.
                boolean setOnDisk = page.isModified() && addr < initialPagesOnDisk.length;
                if (page.isModified()) {
                    wrote++;
                    page.write(pageIO);
                }
                // Overflow pages are only recorded here, paired with their bucket, for the second
                // pass.
                for (HashPage overflow = page.overflow(); overflow != null; overflow = overflow.overflow()) {
                    if (overflow.isModified()) {
                        int i = physicalOverflowPage(overflow.address());
                        overflows = ArrayUtil.ensureSize(overflows, i);
                        overflows[i] = Pair.create(overflow, page);
                    }
                }
                if (setOnDisk) {
                    initialPagesOnDisk[addr] = true;
                }
            } finally {
                lockedPages.unlock(address);
            }
        }

        LOGGER.debug("Wrote {} pages in {}", Numbers.readable(wrote), timer);
        statPageWrites += wrote;
        wrote = 0;

        timer.reset().start();
        // Ascending slots mean ascending positions in the overflow file.
        for (Pair<HashPage, HashPage> pair : overflows) {
            if (pair == null) {
                continue; // not all overflows have changed
            }
            final HashPage page = pair.second;
            final int address = page.address();
            // Overflow pages have no lock of their own, so the owning bucket's lock guards them;
            // the chain may have changed after the first pass released it.
            lockedPages.lock(address);
            try {
                HashPage overflow = pair.first;
                if (hasOverflow(page, overflow)) {
                    // don't write overflows that are no longer chained to the page
                    overflow.write(pageIO);
                    wrote++;
                }
            } finally {
                lockedPages.unlock(address);
            }
        }
        statPageWrites += wrote;
        monitor.stop();
        LOGGER.debug("Wrote {} overflow pages in {}", Numbers.readable(wrote), timer);
    }

    /**
     * Gives the cache to its collaborators; it is null when init computed room for no pages.
     */
    HashPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public boolean fillUpCache() {
        // Preloads on-disk buckets and their overflow chains into the cache, as many as its free
        // memory allows, starting from address 0.
        int maxPage = addressSpace.maxPage;
        // Number of overflow slots ever handed out, used to size the slot-indexed array below.
        int overflowCount = maxOverflowPage.intValue() + 1;

        // Example: maxPage 1000, 2 MiB left and 4096-byte pages give 512 pages, addresses 0 to
        // 511. Nothing to load, or a cache already holding about maxPage pages, counts as success.
        int pageCount = Math.min(maxPage, (int) (pageCache.memLeft() / pageSize));
        if (pageCount <= 0 || pageCache.size() >= maxPage - 1) {
            return true;
        }
        HashPage[] pages = new HashPage[pageCount];
        // holds the address of the owning page plus one, 0 means no owner
        int[] prevPages = new int[overflowCount];

        try {
            LOGGER.debug("Reading {} pages", Numbers.readable(maxPage));
            ProgressMonitor monitor = ProgressMonitor.builder("Preparing cache")
                                                     .maxProgress(maxPage+overflowCount)
                                                     .output(progressOutput)
                                                     .build();

            // Reads only buckets that are on disk and not already cached; the first overflow slot
            // of each is recorded with the owner's address plus one.
            for (int address = 0; address < pageCount; address++) {
                monitor.increment(1);
                if (pageCache.get(address) == null && isPageOnDisk(address)) {
                    HashPage page = createPage(address, null);
                    int overflowAddr = page.read(pageIO);
                    if (overflowAddr != 0) {
                        prevPages[physicalOverflowPage(overflowAddr)] = address + 1;
                    }
                    pages[address] = page;
                }
            }

            // Now we have all the pages chained.  Go through overflow pages in page addr adding them in order
            boolean moreOverflows = true;
            // Each round reads the recorded overflow pages, appends each to the end of its owner's
            // chain, and records any next link with the same owner. For bucket 3 with chain -1
            // then -5, slot 0 holds 4; reading -1 records slot 4 with 4, which is handled later in
            // the same round.
            while (moreOverflows) {
                moreOverflows = false;
                for (int i = 0 ; i < overflowCount; i++) {
                    if (prevPages[i] != 0) {
                        int overflowAddr = -i -1;
                        HashPage prevPage = pages[prevPages[i] - 1];
                        while (prevPage.overflow() != null) {
                            prevPage = prevPage.overflow();
                        }
                        HashPage page = createPage(overflowAddr, prevPage);
                        int secondaryOverflowAddr = page.read(pageIO);
                        if (secondaryOverflowAddr != 0) {
                            moreOverflows = true;
                            prevPages[physicalOverflowPage(secondaryOverflowAddr)] = prevPages[i];
                        }
                        prevPages[i] = 0;
                    }
                }
            }
            // Pages are added under their bucket's lock and only if another thread has not cached
            // the bucket since it was read.
            for (int address = 0; address < pageCount; address++) {
                if (pages[address] != null) {
                    lockedPages.lock(address);
                    try {
                        if (pageCache.get(address) == null) {
                            // might have been fetched by another thread while we were reading
                            pageCache.add(pages[address]);
                        }
                    }
                    finally {
                        lockedPages.unlock(address);
                    }
                }
            }

            monitor.stop();
        }
        catch (Throwable e) {
            LOGGER.warn("Error while filling up the dictionary cache", e);
            return false;
        }
        return true;
    }

    /**
     * Walks the chain comparing references, so only this exact page object counts as linked.
     */
    private boolean hasOverflow(HashPage page, HashPage overflow) {
        HashPage p = page.overflow();
        while (p != null) {
            if (p == overflow) {
                return true;
            }
            p = p.overflow();
        }
        return false;
    }

    /**
     * The footer starts just past the last bucket: with 4096-byte pages and maxPage 7, buckets
     * fill physical pages 1 to 8 and the footer starts at 36,864. It holds the free overflow
     * slots, then the unwritten buckets.
     */
    private void writeFooter() throws IOException {
        file.seek(footerPosition());
        writeFreeOverflowPages();
        writePagesOnDisk();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(byte[] key) throws IOException {
        // The bucket stays locked through the lookup and is unlocked in finally, with expansion
        // requested only if the page ended up modified.
        final HashPage page = getPageForKey(key);
        try {
            final EntryCursor result = page.get(key);
            return result != null;
        } finally {
            unlockPage(page, page.isModified());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] get(byte[] key) throws IOException {
        // Same locking as contains; null means the key is absent.
        final HashPage page = getPageForKey(key);
        try {
            final EntryCursor result = page.get(key);
            return result == null ? null : result.value();
        } finally {
            unlockPage(page, page.isModified());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(byte[] key, byte[] value) throws IOException {

        // Replaces any existing value, and unlocking may trigger a split if the page was modified.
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
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] putIfAbsent(byte[] key, byte[] value) throws IOException {
        // Returns the value already stored, or null when the new value was inserted.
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] remove(byte[] key) throws IOException {
		// Removal never asks for expansion, and nothing in this class ever reduces the address
		// space, so the table never shrinks.
		final HashPage page = getPageForKey(key);
		try {
			return removeFromPage(page, key);
		} finally {
			unlockPage(page, false);
		}
	}

    /**
     * Overflow pages per bucket address, e.g. 8 overflow pages with maxPage 63 give about 0.127.
     */
    private float overflowRatio() {
        return overflowCount.floatValue() / addressSpace.maxPage;
    }

    /**
     * Stored entry bytes over bucket capacity, e.g. 3,000,000 bytes with maxPage 1023 and
     * 4096-byte pages give about 0.716.
     */
    private float fillRatio() {
        return byteCount.longValue() / ((float) addressSpace.maxPage * pageSize);
    }

    private byte[] removeFromPage(HashPage page, byte[] key) throws IOException {

        // Only a removal that found an entry changes the byte and entry counts.
        EntryCursor entry = page.remove(key);
        byte[] result = null;

        if (entry != null) {
            byteCount.add(-entry.entryLength());
            entryCount.decrement();
            result = entry.value();
        }

        return result;
    }

    private EntryCursor putIntoPage(HashPage page, byte[] key, byte[] value, HashPage.PutType putType) throws IOException {
        // Puts the key and value into the page and keeps the shared entry and byte counts in step
        // with the page's result.
        ArrayEntry entry = new ArrayEntry(key, value);
        EntryCursor prevEntry = page.put(entry, putType);
        // A null previous entry means the key was new, so the entry is counted in full.
        if (prevEntry == null) {
            // new key, update counts
            byteCount.add(entry.entryLength());
            entryCount.increment();
        }
        else if (putType != HashPage.PutType.IF_ABSENT){
            // existing key replaced
            byteCount.add(entry.entryLength() - prevEntry.entryLength());
        }
        // Occasionally logs statistics, based on the entry count reached.
        if (reportInterval.isReport(entryCount.longValue())) {
            logStats();
        }
        return prevEntry;
    }

    /**
     * Caller must hold page lock.  Page and overflow chain written
     */
    final void writePage(HashPage page) throws IOException {
        int addr = page.address();
        // The flag is captured before the chain is written, and only for addresses covered by
        // initialPagesOnDisk.
        boolean setOnDisk = page.isModified() && addr < initialPagesOnDisk.length;
        for (HashPage p = page; p != null; p = p.overflow()) {
            if (p.isModified()) {
                statPageWrites++;
                p.write(pageIO);
            }
        }
        if (setOnDisk) {
            initialPagesOnDisk[addr] = true;
        }
    }

    /**
     * Caller must hold the page lock.  Also writes out page to disk if needed.
     */
    final void inactivatePage(HashPage page) throws IOException {
        // Writes the bucket and its chain, then offers every page of the chain to the pool,
        // disposing of any the full pool refuses.
        writePage(page);
        HashPage overflow;
        for (HashPage p = page; p != null; p = overflow) {
            // The next link is read before the page is offered, because another thread may take a
            // pooled page and reset it straight away.
            overflow = p.overflow();
            if (! inactivePages.offer(p)) {
                statPageDisposed++;
                p.dispose();
            }
            else {
                statPageInactivated++;
            }
        }
    }

    /**
     * Reads the bucket, then follows the stored overflow addresses, creating and chaining one page
     * per link until an address of 0. Overflow addresses start at -1, which leaves 0 free to mark
     * the end of a chain.
     */
    void readPage(HashPage page, HashPageIO pageIO) throws IOException {
        statPageReads++;
        int overflowAddr = page.read(pageIO);
        while (true) {
            if (overflowAddr == 0) {
                break;
            }
            final HashPage overflowPage = createPage(overflowAddr, page);
            overflowAddr = overflowPage.read(pageIO);
            page = overflowPage;
        }
    }

    /**
     * Returns the key's bucket page with its address locked; the caller must release it through
     * unlockPage.
     */
    HashPage getPageForKey(byte[] key) throws IOException {
        int h = hashFunction.hash(key, 0, key.length);
        int address = addressSpace.address(h);
        int lockedAddress = -1;
        // A split can change the key's address between hashing and locking, so after each lock the
        // address is recomputed, and the loop switches locks until they agree. Example: hash maps
        // to 9, a split moves it to 41 before the lock is taken, so 9 is unlocked and 41 is
        // locked.
        while (address != lockedAddress) {
            if (lockedAddress != -1) {
                lockedPages.unlock(lockedAddress);
            }
            lockedPages.lock(address);
            lockedAddress = address;
            address = addressSpace.address(h); // make sure address is still correct
        }
        // If getPage fails, the address lock is released and the error is rethrown as an
        // IOException.
        try {
            return getPage(address);
        }
        catch (Throwable e) {
            try {
                // No page exists yet, so only the address lock is released.
                unlockPage(null, lockedAddress);
            } catch (Exception ignore) {
                LOGGER.warn("Unlocking page " + lockedAddress + " failed", ignore);
            }
            Throwables.propagateIfPossible(e, IOException.class);
            throw new IOException(e);
        }
    }

    /**
     * Non-blocking lock attempt on a page address.
     */
    boolean tryLock(int address) {
        return lockedPages.tryLock(address);
    }

    /**
     * Unlocks by page when one was obtained and by bare address when getPage did not deliver one.
     */
    void unlockPage(HashPage page, int address) throws IOException {
        if (page != null) {
            // stay with the page API
            unlockPage(page, false);
        }
        else {
            lockedPages.unlock(address);
        }
    }

    /**
     * Releases a page lock taken by getPageForKey or a split, optionally followed by an expansion
     * check.
     */
    void unlockPage(HashPage page, boolean tryExpand) throws IOException {
        int address = page.address();
        try {
            // A page the cache does not hold is written and pooled while still locked, so no other
            // thread sees it half written.
            if (! page.isCached()) {
                inactivatePage(page);
            }
        } catch (Throwable t) {
            Throwables.propagateIfInstanceOf(t, IOException.class);
            throw new IOException(t);
        }
        finally {
            // The lock is released even if writing fails.
            lockedPages.unlock(address);
        }

        // The split runs after this lock is released, because it takes its own page locks;
        // example: with fillRatioThreshold 0.7, a fill ratio of 0.716 triggers one split.
        if (tryExpand && (overflowRatio() > overflowRatioThreshold || fillRatio() > fillRatioThreshold)) {
            splitLastPage();
        }
    }

    /**
     * Caller must hold the address lock; this fetches from the cache or creates the page, reading
     * it from disk only if it was ever written.
     */
    HashPage getPage(int address) throws IOException {

        HashPage page = pageCache.get(address);
        if (page != null) {
            statCacheHits++;
        }
        if (page == null) {
            page = createPage(address, null);
            // A bucket never written, such as a freshly split target, starts as an empty page
            // rather than being read.
            if (isPageOnDisk(address)) {
                statCacheMisses++;
                readPage(page, pageIO);
            }

            // Every page fetched here is offered to the cache.
            pageCache.add(page);
        }

        assert page.address() == address : page + " address should be " + address;

        return page;
    }

    /**
     * Returns a page reset to the address, reusing a pooled page when possible and linking it
     * behind prevPage when one is given.
     */
    HashPage createPage(int address, HashPage prevPage) throws IOException {

        HashPage page = inactivePages.poll();
        if (page == null) {
            statPageCreated++;
            try {
                page = pageFactory.create(this);
            } catch (OutOfMemoryError e) {
                // When creating a page runs out of memory, the cache is asked up to three times to
                // free memory before retrying; if all attempts fail, the first error is rethrown.
                for (int i = 0; page == null && i < 3; i++) {
                    LOGGER.warn("Available direct memory is low, will try to reduce memory usage");
                    long memBefore = MemoryInfo.getDirectMemUsed();
                    long pageMemBefore = HashPageTracker.getMemUsed();

                    long memFreed = pageCache.handleOOM();

                    long memAfter = MemoryInfo.getDirectMemUsed();
                    long pageMemAfter = HashPageTracker.getMemUsed();

                    LOGGER.info(String.format("Direct Mem: %,d -> %,d Page Mem: %,d -> %,d (%d)", memBefore, memAfter, pageMemBefore, pageMemAfter, memFreed));
                    try {
                        page = pageFactory.create(this);
                    }
                    catch (OutOfMemoryError ignore) {
                        // retried until the attempts run out
                    }
                }
                if (page == null) {
                    throw e;
                }
            }
        }
        else {
            statPageActivated++;
        }
        // Reset gives the reused or new page its address.
        page.reset(address);
        // Only overflow pages, which have negative addresses, are ever linked behind another page.
        if (prevPage != null) {
            assert page.address() < 0 : "Invalid overflow page: " + page.address() + " " + address + " " + prevPage.address();
            prevPage.setOverflow(page);
        }
        return page;
    }

    /**
     * Grows the table by one bucket: the next address after maxPage takes the entries of its
     * source bucket that now map to it.
     */
    void splitLastPage() throws IOException {
        // If persist holds the lock, or another split is running, this split is skipped; a later
        // unlock will check the ratios again.
        boolean locked = persistLock.tryLock();
        if (!locked) {
            return;
        }
        try {
            // Example with maxPage 40 and lowMask 31: the target is 41 and the source is 41 & 31 =
            // 9.
            int newAddr = addressSpace.splitTarget();
            int oldAddr = addressSpace.splitSource();
            HashPage oldPage = null;
            HashPage newPage = null;
            try {
                lockedPages.lock(oldAddr);
                lockedPages.lock(newAddr);
                // The target is above maxPage, so getPage creates it empty.
                oldPage = getPage(oldAddr);
                newPage = getPage(newAddr);
                // The new address space is published while both locks are held, so a thread whose
                // key now maps to the target waits on its lock and then rechecks in getPageForKey.
                addressSpace = addressSpace.incrementMaxPage();
                oldPage.split(newPage);
            } finally {
                // Unlocks by page, or by bare address if getPage failed before a page was
                // obtained.
                unlockPage(oldPage, oldAddr);
                unlockPage(newPage, newAddr);
            }
        } finally {
            persistLock.unlock();
        }
    }

    /**
     * Creates a new overflow page at the next free slot and links it behind the given page.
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
     * Reuses a freed slot first and otherwise takes a new one from the counter. Example: empty
     * free queue, counter at 5: slot 5 is taken, the counter becomes 6 and the address is -6.
     */
    int nextOverflowPage() {
        Integer overflowPage = freeOverflowPages.poll();
        if (overflowPage == null) {
            overflowPage = maxOverflowPage.getAndIncrement();
        }
        overflowCount.increment();
        return -1 - overflowPage;
    }

    /**
     * Returns the page's physical slot to the free queue, lowers the overflow count, and pools or
     * disposes of the page.
     */
    void freeOverflowPage(HashPage overflowPage) throws IOException {
        assert overflowPage.isOverflow();
        int address = overflowPage.address();
        freeOverflowPages.add(physicalOverflowPage(address));
        overflowCount.decrement();

        if (! inactivePages.offer(overflowPage)) {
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

    /**
     * {@inheritDoc}
     */
    @Override
    public int hash(ByteBuffer bytes, int offset, int length) {
        // Returns the bucket address under the current address space, not the raw hash.
        int h = hashFunction.hash(bytes, offset, length);
        return addressSpace.address(h);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hash(byte[] bytes, int offset, int length) {
        int h = hashFunction.hash(bytes, offset, length);
        return addressSpace.address(h);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size() {
        // Entry count from the shared adder, which includes the count restored from the header.
        return entryCount.longValue();
    }

    /**
     * Example with 4096-byte pages: address 2 is physical page 3 at 12,288 in the main file, and
     * address -3 is physical page 2 at 8,192 in the overflow file.
     */
    final long filePosition(int address) {
        long physicalPage =  address >= 0 ? physicalPage(address) : physicalOverflowPage(address);
        return physicalPage << pageSizeBits;
    }


    /**
     * Shifted by one, because physical page 0 of the main file holds the header.
     */
    final int physicalPage(int address) {
        return address + 1;
    }

    /**
     * Maps -1 to 0, -2 to 1 and so on, the inverse of nextOverflowPage's numbering.
     */
    final int physicalOverflowPage(int address) {
        return -address - 1;
    }

    private long footerPosition() {
        // The footer starts one page after the last bucket's physical page, which is also where
        // the file length stands once all buckets are written.
        long lastPage = physicalPage(addressSpace.maxPage) + 1;
        return lastPage << pageSizeBits;
    }

    @Override
    public EntryUpdater lockForUpdate(byte[] key) throws IOException {
        // Locks the key's bucket until release() is called on the returned updater.
        return updater.get().reset(key, this);
    }

    private static class Updater implements EntryUpdater {
        /**
         * Holds one locked bucket for a single key across several calls and remembers what it
         * learned about the key's presence.
         */
        private PagedDiskHashTable dht;
        private HashPage page;
        private byte[] key;
        /**
         * UNKNOWN until a lookup or write tells whether the key is present, then TRUE or FALSE.
         */
        private Bool contains;
        private boolean tryExpand;

        /**
         * Locks the bucket and forgets what the previous use knew.
         */
        private Updater reset(byte[] key, PagedDiskHashTable dht) throws IOException {
            this.key = key;
            this.dht = dht;
            page = dht.getPageForKey(key);
            contains = Bool.UNKNOWN;
            tryExpand = false;
            return this;
        }

        public boolean contains() throws IOException {
            EntryCursor result = page.get(key);
            contains = Bool.valueOf(result != null);
            return contains.isTrue();
        }

        @Override
        public byte[] get() throws IOException {
            EntryCursor result = page.get(key);
            contains = Bool.valueOf(result != null);
            return contains.isFalse() ? null : result.value();
        }

        @Override
        public void put(byte[] value) throws IOException {
            put(value, HashPage.PutType.REPLACE);
        }

        @Override
        public byte[] putIfAbsent(byte[] value) throws IOException {
            return put(value, HashPage.PutType.IF_ABSENT);
        }

        private byte[] put(byte[] value, HashPage.PutType putType) throws IOException {
            byte[] result = null;
            // When an earlier lookup found the key absent, INSERT is used in place of the caller's
            // put type.
            EntryCursor cursor = dht.putIntoPage(page, key, value, contains.isFalse() ? HashPage.PutType.INSERT : putType);
            if (cursor != null) {
                result = cursor.value();
            }
            // The key is now present, and release will ask for an expansion check.
            contains = Bool.TRUE;
            tryExpand = true;
            return result;
        }

        public byte[] remove() throws IOException {
            // Known absence skips the page entirely; otherwise the key is marked absent before the
            // removal.
            if (contains.isFalse()) {
                return null;
            }
            contains = Bool.FALSE;
            return dht.removeFromPage(page, key);
        }

        @Override
        public void release() throws IOException {
            // Fields are cleared even if unlocking fails, so the reused updater keeps no page or
            // key.
            try {
                dht.unlockPage(page, tryExpand);
            }
            finally {
                key = null;
                dht = null;
                page = null;
            }
        }
    }

    // Represents the address space and the associated masks needed to address a page
    private static final class AddressSpace {
        /**
         * Immutable; splits publish a whole new instance through the volatile field, so readers
         * always see matching values.
         */
        private final int maxPage;
        private final int highMask;
        private final int lowMask;

        /**
         * For 8 buckets: maxPage and lowMask are 7 and highMask is 15.
         */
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
         * Addresses with highMask and falls back to lowMask above maxPage. With maxPage 8, lowMask
         * 7 and highMask 15, hash 24 gives 8 and stays there, while hash 25 gives 9 and becomes 1.
         */
        public int address(int hash) {
            int page = hash & highMask;
            if (page > maxPage) {
                page &= lowMask;
            }
            return page;
        }

        /**
         * Doubles the masks once maxPage passes highMask: from maxPage 15 with highMask 15, the
         * result has maxPage 16, highMask 31 and lowMask 15.
         */
        private AddressSpace incrementMaxPage() {
            int newMaxPage = maxPage + 1;
            boolean needsToDouble = newMaxPage > highMask;
            if (needsToDouble) {
                AddressSpace addressSpace = new AddressSpace(newMaxPage, newMaxPage | highMask, highMask);
                LOGGER.trace("Doubling address space: {}", addressSpace);
                return addressSpace;
            }
            else {
                return new AddressSpace(newMaxPage, highMask, lowMask);
            }
        }

        /**
         * The bucket whose entries are divided with the target, e.g. target 8 with lowMask 7 gives
         * source 0.
         */
        private int splitSource() {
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
     * A separate bounded deque for each thread, so a page can only be taken back by the thread
     * that pooled it.
     */
    private static class ThreadLocalPool implements PagePool {

        private ThreadLocal<Queue<HashPage>> pages = new ThreadLocal<Queue<HashPage>>() {
            @Override protected Queue<HashPage> initialValue() {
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


    /**
     * A bounded pool shared by all threads; the count is kept in an adder so size() does not walk
     * the queue.
     */
    private static class ConcurrentPool implements PagePool {

        private final int limit;
        private final ConcurrentLinkedQueue<HashPage> queue;
        private final LongAdder count;

        public ConcurrentPool(int limit) {
            this.limit = limit;
            count = new LongAdder();
            queue = new ConcurrentLinkedQueue<>();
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

    /**
     * Refuses every page and never returns one, reporting -1 as an unknown size.
     */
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


    /**
     * Holds inactive pages for reuse by createPage; inactivatePage and freeOverflowPage offer
     * pages to it and dispose of any it refuses.
     */
    private interface PagePool {
        /**
         * Adds the page to this pool
         *
         * @return {@code true} if the page was accepted by this pool
         */
        boolean offer(HashPage page);

        /**
         * @return the size of this pool; a negative value indicates size is unknown
         */
        long size();

        /* Removes and returns the next page in this pool if one exists, null otherwise
         *
         */
        HashPage poll();
    }

}
