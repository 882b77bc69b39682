/*
 * Reads log data from a stream and keeps the transaction payloads found in it in memory, keyed by
 * id. markDataRef reads an id and a byte count from the stream, then copies that many payload
 * bytes into an in-memory buffer. getData later wraps that buffer as TransactionData and caches
 * the result until the id is marked again. close closes the stream and every payload buffer.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.io.ForwardingDataInput;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;

import java.io.Closeable;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A decorator around an InputStream that augments the underlying behavior to include mark/reset logic</p>
 *
 */
public final class DefaultLogDataInput extends ForwardingDataInput implements LogDataInput, Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLogDataInput.class);

    private final Map<Long, ByteSourceOutputStream> mPayloadRefs = Maps.newHashMap();
    private final Map<Long, TransactionData> mPayloads = Maps.newHashMap();

    private final InputStream mInput;

    /**
     * Closes the stream and all payload buffers together; a failure is logged at debug level and
     * not thrown.
     */
    @Override
    public void close() {
        Closer aCloser = Closer.create();
        aCloser.register(mInput);
        for(ByteSourceOutputStream aOutputStream : mPayloadRefs.values()){
            aCloser.register(aOutputStream);
        }
        try {
            aCloser.close();
        }
        catch (IOException e) {
            LOGGER.debug("There was an error closing one or more streams", e);
        }
    }

    public <T extends InputStream & DataInput> DefaultLogDataInput(T theDelegate){
        super(theDelegate);
        mInput = theDelegate;
    }

    @Override
    public void markDataRef() throws IOException {
        // The layout read here is the id as a long, then the byte count as a long, then the
        // payload bytes. All of it is consumed, so the stream ends up positioned after the
        // payload.
        long aId = readLong();
        long cnt = readLong();
        ByteSourceOutputStream aOut = ByteSourceOutputStream.create(1024 * 1024);
        ByteStreams.copy(ByteStreams.limit(mInput, cnt), aOut);
        mPayloadRefs.put(aId, aOut);
        // Drops any TransactionData built from an earlier buffer under the same id, so getData
        // builds a fresh one.
        mPayloads.remove(aId);
    }

    @Override
    public Optional<TransactionData> getData(final long theId) throws IOException {
        if(mPayloads.containsKey(theId)){
            return Optional.of(mPayloads.get(theId));
        }
        if(mPayloadRefs.containsKey(theId)){
            ByteSourceOutputStream aRef = mPayloadRefs.get(theId);
            // Gives TransactionData the buffer's contents along with a callback that resets that
            // buffer.
            TransactionData aData = TransactionData.create(aRef.asByteSource(), () -> aRef.reset());
            mPayloads.put(theId, aData);
            return Optional.of(aData);
        }
        return Optional.empty();
    }
}
