package com.selrobex.drasator.search.waldo;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;

/**
 * <p>A concurrent abstraction for accessing an {@link org.apache.lucene.index.IndexWriter}</p>
 *
 */
public class IndexWriterManager implements Closeable {
    private final Directory mDir;
    private final Supplier<IndexWriterConfig> mConfigGenerator;

    /**
     * Capacity 1 holds a single token; whoever takes it has exclusive use of the writer. Suppliers
     * let a writer be opened lazily by the taker.
     */
    private final BlockingQueue<Supplier<IndexWriter>> mIndexWriter;

    /**
     * Create a manager whose {@link IndexWriter} will write to the provided {@link Directory} using the
     * configuration that will be produced by theConfigGenerator.
     */
    public IndexWriterManager(Directory theDir, Supplier<IndexWriterConfig> theConfigGenerator) {
        mDir = theDir;
        mConfigGenerator = theConfigGenerator;
        mIndexWriter = new ArrayBlockingQueue<>(1);
        // No writer is opened, nor its lock taken, until the first acquire.
        mIndexWriter.add(this::newWriter);
    }

    /**
     * Return the shared {@link IndexWriter} instance for this index.
     * <p>This will block until an IndexWriter is available</p>
     */
    public IndexWriter acquire() throws InterruptedException {
        Supplier<IndexWriter> aToken = mIndexWriter.take();
        try {
            return aToken.get();
        }
        catch (RuntimeException e) {
            // Opening failed; hand the token back so later callers can retry.
            mIndexWriter.add(aToken);
            throw e;
        }
    }

    /**
     * Invoked to release the provided {@link IndexWriter} instance and allow it to be used
     * by other threads. If the IndexWriter is no longer open, a new IndexWriter instance will be
     * created for use by subsequent threads which need to acquire a writer.
     */
    public void release(IndexWriter theWriter) {
        // Call once per acquire; a second release overflows the capacity-1 queue and add throws
        // IllegalStateException.
        Preconditions.checkNotNull(theWriter);

        // A closed writer, e.g. after rollback, is replaced lazily by the next acquirer.
        if (theWriter.isOpen()) {
            mIndexWriter.add(() -> theWriter);
        }
        else {
            mIndexWriter.add(this::newWriter);
        }
    }

	@Override
	public void close() {
		try {
			// Waits for any holder to release, then discards uncommitted changes and closes the
			// writer. The token is not returned, so later acquires block.
			acquire().rollback();
		}
        catch (Exception e) {
			throw new RuntimeException("Unable to close index", e);
		}
	}

    private IndexWriter newWriter() {
        try {
            // Lucene forbids sharing an IndexWriterConfig between writers, so each writer gets a
            // fresh one.
            return new IndexWriter(mDir, mConfigGenerator.get());
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to open index", e);
        }
    }

}
