package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * An updater of an index which has a buffer to reduce the number of times that data is flushed to
 * the underlying updaters.
 * 
 * @param <T> the type of element in the {@link IndexedCollection} to be updated
 */
public class IndexBufferedUpdater<T> {

    /**
     * Builder for new IndexBufferedUpdater instances.
     * 
     * @param <T>
     */
    public static class Builder<T> {

        /**
         * Updaters are applied in the order they were registered.
         */
        private List<IndexSortedUpdater<T>> mUpdaters = Lists.newArrayList();
        private BufferList<T> mBuffer = null;

        private Builder() {
        }

        /**
         * Set the buffer to a limited buffer holding at most the given number of elements. The
         * buffer initially allocates at most 256 elements.
         * 
         * @param theBufferLimit number of elements that the buffer should hold.
         * @return this builder
         */
        public Builder<T> withBufferLimit(int theBufferLimit) {
            // Capacity starts at no more than 256 and grows to the limit. For example, a limit of
            // 1000 starts at 256, while a limit of 100 starts at 100.
            return withBuffer(BufferLists.limited(Math.min(theBufferLimit, 256), theBufferLimit));
        }

        /**
         * Set the buffer to use.
         * 
         * @param theBuffer a buffer for use with the buffered updater
         * @return this builder
         */
        public Builder<T> withBuffer(BufferList<T> theBuffer) {
            mBuffer = theBuffer;
            return this;
        }

        /**
         * Add the collection as a destination to actually add the values to when data becomes
         * flushed
         * 
         * @param theIndex the collection to use as a destination for added values.
         * @return this builder
         */
        public Builder<T> addTo(IndexedCollection<T> theIndex) {
            return update(new IndexSortedUpdater<T>(theIndex, IndexUpdateFunctions.<T> insert()));
        }

        /**
         * Add the collection as a destination to actually remove the values to when data becomes
         * flushed
         * 
         * @param theIndex the collection to use as a destination for removed values.
         * @return this builder
         */
        public Builder<T> removeFrom(IndexedCollection<T> theIndex) {
            return update(new IndexSortedUpdater<T>(theIndex, IndexUpdateFunctions.<T> delete()));
        }

        /**
         * Add the collection as a destination to apply the provided updater to.
         * 
         * @param theIndex the collection to use as a destination for values
         * @param theUpdateFunc the updater to apply when values are flushed
         * @return this builder
         */
        public Builder<T> update(IndexedCollection<T> theIndex, IndexUpdateFunction<T> theUpdateFunc) {
            return update(new IndexSortedUpdater<T>(theIndex, theUpdateFunc));
        }

        /**
         * Add an existing index updater to the set to apply when the values are flushed
         * @param theUpdater the updater to use on a flush
         * @return this builder
         */
        public Builder<T> update(IndexSortedUpdater<T> theUpdater) {
            mUpdaters.add(theUpdater);
            return this;
        }

        public IndexBufferedUpdater<T> build() {
            // At least one destination is required, otherwise IllegalStateException.
            Preconditions.checkState(!mUpdaters.isEmpty(), "No updaters provided");

            if (mBuffer == null) {
                // Sets mBuffer as a side effect, giving a default limit of 1000 elements.
                withBufferLimit(1000);
            }

            // The builder's list is handed over without copying, so update calls made after build
            // also affect the built updater.
            return new IndexBufferedUpdater<T>(mUpdaters, mBuffer);
        }
    }

    private List<IndexSortedUpdater<T>> mUpdaters;
    private BufferList<T> mBuffer;

    public static <T> Builder<T> builder() {
        return new Builder<T>();
    }

    private IndexBufferedUpdater(List<IndexSortedUpdater<T>> theUpdaters, BufferList<T> theBuffer) {
        mUpdaters = theUpdaters;
        mBuffer = theBuffer;
    }

    public BufferList<T> getBuffer() {
        return mBuffer;
    }

    /**
     * Add the value to the buffer. If the buffer reports that it is full after adding the value,
     * the buffer is flushed.
     * 
     * @param theTuple the tuple to add to the buffer.
     * @throws IndexException if the buffer is full and there is an error while flushing the buffer.
     */
    public void value(T theTuple) throws IndexException {
        // add returns true when the buffer reports itself full, and only then is it flushed.
        if (mBuffer.add(theTuple)) {
            flush();
        }
    }

    /**
     * Flush the values in the buffer to the underlying updater.
     * 
     * @throws IndexException if there is an error while flushing the buffer to the underlying
     *             updaters.
     */
    public void flush() throws IndexException {
        // An empty buffer never reaches the updaters.
        if (!mBuffer.isEmpty()) {
            for (IndexSortedUpdater<T> aUpdater : mUpdaters) {
                // Every updater receives the same buffer contents. The buffer is cleared only
                // after all of them return. If one throws, the contents stay, earlier updaters
                // have already applied them, and the next flush applies them again.
                aUpdater.update(mBuffer);
            }
            mBuffer.clear();
        }
    }
}
