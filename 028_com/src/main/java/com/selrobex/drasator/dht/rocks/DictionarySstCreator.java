/*
 * Builds the database dictionary from (value, id) pairs by packing each into a fixed-length record
 * and feeding full chunks of records to a disk-backed external sorter. The sorted records are then
 * streamed into SST files through the native database's dictionary, and each file is committed as
 * it is completed. Callers add every pair first, then call one create method once, then close the
 * creator to release the sorter, page manager and builder.
 */
package com.selrobex.drasator.dht.rocks;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Exceptions;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.impl.DiskExternalSorter;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.index.ByteArrayCompressor;
import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;
import com.drasator.starrocks.DictionarySstFileWriter;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DictionarySstCreator implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DictionarySstCreator.class);

    /**
     * Length of every record array: the value bytes, followed at once by the 8-byte id.
     */
    private static final int DICTIONARY_VALUE_SIZE = 28;

    /**
     * Used both as the capacity of the in-memory chunk and as the sorter's estimated size.
     */
    private final int SORTING_CHUNK_SIZE = 1048576;

    private static final int SST_MEMORY_BUFFER_SIZE = 1048576;

    /**
     * A record count, not a byte size: dumpToSstFile starts a new file after this many records, so
     * 1,073,741,824 records fill the first file and record 1,073,741,825 opens a second one.
     */
    private static final long SST_FILE_SIZE = 1073741824;

    private final NativeDatabase db;

    private final Metadata options;

    private final DiskDirectory dir;

    private final PageManager manager;

    private final ExternalSorter<byte[]> sorter;

    private final PageManagerBuilder builder;

    private final BufferList<byte[]> buffer = BufferLists.fixed(SORTING_CHUNK_SIZE);

    /**
     * Set by create(ProgressReporter) so that a second build fails instead of re-sorting and
     * re-committing.
     */
    private boolean created = false;

    private final CancelCheck cancellation;


    public DictionarySstCreator(final NativeDatabase db, final Metadata options, final DiskDirectory dir, final CancelCheck cancellation) throws IOException {
        this.db = db;
        this.options = options;
        this.dir = dir;
        this.builder = createPages(options);
        // The builder's file name from the options is replaced here by "dictionary" before the
        // manager is built.
        this.manager = builder.fileName("dictionary").build(dir);
        this.cancellation = cancellation;

        this.sorter = new DiskExternalSorter<>(manager.createTempManager(),
                                               Options.of(IndexUpdateOptions.ESTIMATED_SIZE, SORTING_CHUNK_SIZE),
                                               new ByteArrayCompressor(DICTIONARY_VALUE_SIZE),
                                               (left, right) -> {
                                                   // ignores the comparison of the id value in the byte[]
                                                   final int minLength = Math.min(left.length - Long.BYTES, right.length - Long.BYTES);
                                                   for (int i = 0; i < minLength; i++) {
                                                       int result = UnsignedBytes.compare(left[i], right[i]);
                                                       if (result != 0) {
                                                           return result;
                                                       }
                                                   }
                                                   return left.length - right.length;
                                               });
    }

    public void add(final byte[] value, final long id) throws IndexException {
        final ByteOutput output = new ByteOutput(new byte[DICTIONARY_VALUE_SIZE], 0);
        output.write(value);
        output.writeLong(id);
        // When add reports true, the chunk is handed to the sorter and emptied, which bounds the
        // records held in memory to one chunk.
        if (buffer.add(output.data)) {
            sorter.values(buffer);
            buffer.clear();
        }
    }

    public void create() throws IndexException {
        final PrintStream out = options.get(IndexOptions.PROGRESS_OUTPUT);

        ProgressMonitor monitor;

        if (out == null) {
            monitor = ProgressMonitor.silent();
        }
        else {
            // The maximum progress is the sorter's size at this call, before create(monitor)
            // flushes the last partial chunk.
            monitor = ProgressMonitor.builder("Creating dictionary")
                    .maxProgress(sorter.size())
                    .output(out)
                    .build();
        }

        create(monitor);
    }

    public void create(final ProgressReporter monitor) throws IndexException {
        // A second call throws IllegalStateException from the Guava precondition.
        Preconditions.checkState(!created, "Dictionary already created");
        created = true;

        // Records of a last, partly filled chunk are still in the buffer and must reach the sorter
        // before finish.
        if (buffer.size() > 0) {
            sorter.values(buffer);
        }

        // The sorter has to be finished before dumpToSstFile asks it for the sorted iterator.
        sorter.finish();

        dumpToSstFile(monitor);
    }

    private void dumpToSstFile(final ProgressReporter monitor) throws IndexException {
        // Numbers the SST files within this run; it forms part of each file name.
        int count = 0;

        DictionarySstFileWriter sstWriter = createDictionarySstFileWriter(count);

        final Iterator<byte[]> iterator = sorter.sort();

        try {
            long iteration = 0;
            while (iterator.hasNext()) {
                // The limit is tested before adding the next record, so a file is committed only
                // when more records follow it; the last file is committed after the loop.
                if (iteration == SST_FILE_SIZE) {
                    // Cancellation is checked only at file boundaries, not for each record.
                    cancellation.check();
                    sstWriter.finish();
                    sstWriter.commit(db.dictionary());
                    sstWriter.dispose();
                    count++;
                    sstWriter = createDictionarySstFileWriter(count);
                    iteration = 0;
                }
                sstWriter.add(iterator.next());
                monitor.increment(1);
                iteration++;
            }
            // With no sorted records the first writer is never finished or committed, only
            // disposed below.
            if (iteration > 0) {
                sstWriter.finish();
                sstWriter.commit(db.dictionary());
            }
        }
        finally {
            monitor.stop();
            // Disposes whichever writer is current, including one just finished and committed
            // after the loop.
            sstWriter.dispose();
        }
    }

    private DictionarySstFileWriter createDictionarySstFileWriter(final int fileCount) {
        // The current time in milliseconds and the file counter make each name distinct; a file
        // already at that path is deleted first.
        final Path sstFilePath = dir.getRootDir().resolve("dictionary_sst_file" + System.currentTimeMillis() + "_" + fileCount + ".sst");
        try {
            Files.deleteIfExists(sstFilePath);
        } catch (IOException e) {
            throw Exceptions.rethrowChecked(e);
        }
        return db.dictionary().newDictionarySstFileWriter(sstFilePath.toAbsolutePath().toString(), SST_MEMORY_BUFFER_SIZE,
                                                          IndexOptions.CompressionType.LZ4.value());
    }

    /**
     * Page settings come from the disk options, with a single-page layout.
     */
    private static PageManagerBuilder createPages(final Metadata options) {
        return new PageManagerBuilder()
            .fileName(options.get(DiskOptions.PAGES_FILENAME))
            .singlePage()
            .fileSize(options.get(DiskOptions.FILESIZE))
            .pageSize(options.get(DiskOptions.PAGESIZE));
    }

    @Override
    public void close() {
        // Closes the sorter and page manager and clears the builder, all through AutoCloser.
        AutoCloser.close(sorter, manager, builder::clear);
    }
}
