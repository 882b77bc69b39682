/*
 * Pairs a payload with the format that serializes it and gives each instance a process-wide
 * numeric id. Equality and hashing look only at the payload and format, never the id, so two
 * instances with different ids can be equal. `close` releases the payload if it is
 * `AutoCloseable`, and `writeTo` hands serialization to the format. Both constructors are private,
 * so `create` is the way in, and it builds the nested default implementation, which rejects nulls
 * and non-enum formats.
 */
package com.selrobex.tx.api;

import com.selrobex.common.base.AutoCloser;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransactionData<T, E extends TransactionDataFormat> implements Closeable {

    private static final Logger LOGGER  = LoggerFactory.getLogger(TransactionData.class);
    /**
     * Shared by all instances, so ids rise by one per instance across the whole JVM, with the
     * first being 1.
     */
    private static final AtomicLong cnt = new AtomicLong(0);

    public abstract E getFormat();

    public abstract T getData();

    private final long id;

    /**
     * The constructors are private, so only nested classes can extend this type, and each instance
     * draws a fresh id here.
     */
    private TransactionData() {
        this(cnt.incrementAndGet());
    }

    private TransactionData(final long theId) {
        this.id = theId;
    }

    public final long getId() { return id; }

    @Override
    public void close() {
        try {
            // `Throwable` is caught so that a failure in `getData` or in closing the payload never
            // escapes `close`; it is only logged at debug level.
            Object aData = getData();

            if (aData instanceof AutoCloseable) {
                AutoCloser.close((AutoCloseable) aData);
            }
        } catch (Throwable e) {
            LOGGER.debug("There was an error while closing {}", this, e);
        }
    }

    @Override
    public final int hashCode() {
        // Built from the same two fields that `equals` compares, which keeps `hashCode` consistent
        // with `equals`.
        return Objects.hashCode(getData(), getFormat());
    }

    @Override
    public final boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof TransactionData) {
            TransactionData<?, ?> aData = (TransactionData<?, ?>) theObj;
            // For the default implementation the format is an enum constant, so this `equals` is
            // an identity check.
            return Objects.equal(getData(), aData.getData()) && getFormat().equals(aData.getFormat());
        }
        else {
            return false;
        }
    }

    @Override
    public final String toString() {
        return MoreObjects.toStringHelper("TransactionData")
                .add("type", getFormat())
                .add("data", getData())
                .toString();
    }

    public void writeTo(DataOutput theSink, int theVersion) throws IOException {
        // The format does the actual encoding; `theVersion` is passed through unchanged.
        getFormat().writeTo(this, theSink, theVersion);
    }

    private static final class DefaultTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T, E> {

        private final E mType;

        private final T mData;

        private DefaultTransactionData(E theType, T theData) {
            super();

            Preconditions.checkNotNull(theData);
            Preconditions.checkNotNull(theType);
            // Formats must be enum constants; the message gives serialization as the reason.
            Preconditions.checkArgument(theType instanceof Enum, "Transaction data format must be an enum due to serialization constraints");

            mType = theType;
            mData = theData;
        }

        @Override
        public T getData() {
            return mData;
        }

        @Override
        public E getFormat() {
            return mType;
        }
    }

    public static <T, E extends TransactionDataFormat> TransactionData<T, E> create(E theType, T theData) {
        // Throws `NullPointerException` for a null type or payload, and `IllegalArgumentException`
        // for a non-enum type.
        return new DefaultTransactionData<>(theType, theData);
    }
}
