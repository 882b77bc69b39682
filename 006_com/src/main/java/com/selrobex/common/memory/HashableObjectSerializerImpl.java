/*
 * Pairs an existing serializer with a hashing funnel. Every serialization call goes to the wrapped
 * serializer, while hashFunnel returns the funnel given at construction, so hashing and byte
 * layout are chosen independently.
 */
package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.google.common.hash.Funnel;

/**
 * <p>Implementation of the HashableObjectSerializer</p>
 *
 */
public final class HashableObjectSerializerImpl<T> implements HashableObjectSerializer<T> {

    private final ObjectSerializer<T> mSolutionSerializer;

    private final Funnel<T> mHasher;
    
    public HashableObjectSerializerImpl(ObjectSerializer<T> theSolutionSerializer, Funnel<T> theHasher) {
        mSolutionSerializer = theSolutionSerializer;
        mHasher = theHasher;
    }

    @Override
    public Funnel<T> hashFunnel() {
        return mHasher;
    }

    @Override
    public boolean supportsNull() {
        return mSolutionSerializer.supportsNull();
    }

    @Override
    public long size() {
        return mSolutionSerializer.size();
    }

    @Override
    public T read(LongByteBuffer theBuf) {
        return mSolutionSerializer.read(theBuf);
    }

    /**
     * Null handling and space checks are left to the wrapped serializer. An
     * AbstractObjectSerializer, for one, skips a null silently when supportsNull is false.
     */
    @Override
    public void write(T theObj, LongByteBuffer theBuf) {
        mSolutionSerializer.write(theObj, theBuf);
    }
}
