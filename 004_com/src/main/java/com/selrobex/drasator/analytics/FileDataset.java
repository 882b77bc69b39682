/*
 * Keeps instances in a temporary file. The builder fills it by Kryo-serializing each added
 * instance and counting them, and iteration deserializes them in the same order. Each iterator
 * opens its own stream from the start of the file, so several iterations can run at once. Every
 * open stream is tracked in a shared list guarded by that list's lock. close shuts any streams
 * still tracked and then deletes the file.
 */
package com.selrobex.drasator.analytics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A file-backed dataset.  Each model instance is serialized, one after another, to a temporary file to be
 * read lazily.
 */
public abstract class FileDataset<T extends Instance> implements Dataset<T> {

    private final Path mFile;

    private final long mSize;

    /**
     * This list is shared by all iterators of this dataset and by close, and is only accessed
     * while holding its own monitor.
     */
    private final List<Input> mOpenInputs = new ArrayList<>();

    public FileDataset(final Path theFile, final long theSize) {
        mFile = theFile;
        mSize = theSize;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void close() throws IOException {
        // Deletes the backing file. An iterator created after this cannot open the file and throws
        // AnalyticsException. Streams of iterators that were not read to the end are closed first.
        synchronized (mOpenInputs) {
            for (Input aInput : mOpenInputs) {
                aInput.close();
            }
            mOpenInputs.clear();
        }
        // Files.delete throws NoSuchFileException if the file is already gone, so a second close
        // fails.
        Files.delete(mFile);
    }

    @Override
    public Iterator<T> iterator() {
        return new FileDatasetIterator(mFile);
    }

    /**
     * Names the class the builder wrote. next reads each record as this class, so the two must
     * agree.
     */
    protected abstract Class<T> getSerializedClass();

    private class FileDatasetIterator implements Iterator<T> {
        private final Kryo mSerializer = new Kryo();

        private final Input mInput;

        private boolean mClosed;

        public FileDatasetIterator(final Path theFile) {
            try {
                mInput = new Input(Files.newInputStream(theFile));
            } catch (IOException e) {
                throw new AnalyticsException(e);
            }
            synchronized (mOpenInputs) {
                mOpenInputs.add(mInput);
            }
        }

        @Override
        public boolean hasNext() {
            if (mClosed) {
                return false;
            }
            // At end of file the stream is closed and removed from the list exactly once. mClosed
            // keeps later calls from touching the closed stream.
            boolean aHasNext = !mInput.eof();
            if (!aHasNext) {
                mClosed = true;
                mInput.close();
                synchronized (mOpenInputs) {
                    mOpenInputs.remove(mInput);
                }
            }
            return aHasNext;
        }

        @Override
        public T next() {
            return mSerializer.readObject(mInput, getSerializedClass());
        }
    }

    protected abstract static class FileDatasetBuilder<T extends Instance> implements DatasetBuilder<T> {

        private final Kryo mSerializer = new Kryo();

        protected final Output mOutput;

        protected final Path mFile;

        protected long mSize;

        public FileDatasetBuilder() {
            try {
                // Creates a file whose name starts with "dataset" and ends with "temp" in the
                // default temporary directory. An IOException is rethrown as an unchecked
                // AnalyticsException.
                mFile = Files.createTempFile("dataset", "temp");
                mOutput = new Output(Files.newOutputStream(mFile));
                mSize = 0;
            } catch (IOException e) {
                throw new AnalyticsException(e);
            }
        }

        @Override
        public DatasetBuilder<T> add(final T theInstance) {
            mSerializer.writeObject(mOutput, theInstance);

            mSize++;

            return this;
        }

    }
}
