/*
 * Holds one piece of data that a participant contributes to a transaction, as a payload plus the
 * format that encodes it. DefaultTransactionData keeps both in memory and requires the format to
 * be an enum. LazyTransactionData reads them on demand from a ByteSource: the stream holds a
 * serialized format object first, followed by that format's encoding of the payload. Equality and
 * hashing use the payload and format, not the sequence id. writeTo and the lazy read both delegate
 * to the format. close releases a closeable payload and, for lazy data, an extra Closeable.
 */
package com.selrobex.tx.api;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.DataInputProcessors;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of the data a participant provides during a transaction
 */
public abstract class TransactionData<T, E extends TransactionDataFormat> implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionData.class);

    /**
     * Shared by every instance in the process; it starts at 0, so the first id handed out is 1.
     */
    private static final AtomicLong cnt = new AtomicLong(0);

    private final long id;

    /**
     * The constructors are private, so only the two nested subclasses can extend this class.
     */
    private TransactionData() {
        this(cnt.incrementAndGet());
    }

    private TransactionData(long theId) {
        this.id = theId;
    }

    public abstract E getFormat();

    public abstract T getData();

    public final long getId() {
        return this.id;
    }

    @Override
    public void close() {
        try {
            // For lazy data this call may open and read the stream just to close the result.
            Object aData = getData();

            if (aData instanceof AutoCloseable) {
                AutoCloser.close((AutoCloseable) aData);
            }
        }
        catch (Throwable e) {
            // Closing failures are logged at debug level and swallowed, so close does not throw.
            LOGGER.debug("There was an error while closing {}", this, e);
        }
    }

    @Override
    public final int hashCode() {
        // The id is ignored, so two instances with the same payload and format hash alike; lazy
        // instances must read their stream to compute this.
        return Objects.hashCode(getData(), getFormat());
    }

    @Override
    public final boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof TransactionData) {
            TransactionData aData = (TransactionData) theObj;
            // Objects.equal accepts null payloads, but the format is compared with equals and so
            // must be non-null.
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

    public void writeTo(DataOutput theSink) throws IOException {
        // The format decides the byte layout.
        getFormat().writeTo(this, theSink);
    }

    private static final class DefaultTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T, E> {

        private final E mType;

        private final T mData;

        private DefaultTransactionData(E theType, T theData) {
            super();
            Preconditions.checkNotNull(theData);
            Preconditions.checkNotNull(theType);
            // The format must be an enum, so that the lazy reader can restore it from its
            // serialized form.
            Preconditions.checkArgument(theType instanceof Enum, "Transaction data format must be an enum due to serialization constraints");
            this.mType = theType;
            this.mData = theData;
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

    private static final class LazyTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T, E> {

        private final ByteSource mInput;

        private final Closeable mCloseable;

        private E mFormat;

        private T mData;

        private LazyTransactionData(ByteSource theInput, Closeable theCloseable) {
            // This draws a new id from the shared counter, as the no-argument constructor does.
            super(cnt.incrementAndGet());
            this.mInput = theInput;
            this.mCloseable = theCloseable;
        }

        @Override
        public T getData() {
            // A null field means not yet read; each miss opens a fresh stream from the ByteSource.
            if (this.mData == null) {
                try (DataInputStream in = new DataInputStream(this.mInput.openStream())) {
                    // skip past the serialized format before reading the data
                    DataInputProcessors.serializable().processInput(in);
                    // The format's reader gives back a TransactionData, and only its payload is
                    // kept; getFormat opens its own separate stream to learn the format.
                    this.mData = (T) getFormat().readFrom(in).getData();
                }
                catch (IOException e) {
                    // I/O failures turn into unchecked exceptions, because getData declares no
                    // checked exception.
                    throw Throwables.propagate(e);
                }
            }

            return this.mData;
        }

        @Override
        @SuppressWarnings("unchecked")
        public E getFormat() {
            // Only the leading serialized object is read here; the payload bytes are left
            // untouched.
            if (this.mFormat == null) {
                try (DataInputStream in = new DataInputStream(this.mInput.openStream())) {
                    this.mFormat = (E) DataInputProcessors.serializable().processInput(in);
                }
                catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }

            return this.mFormat;
        }

        @Override
        public void close() {
            // The payload is released first; the extra Closeable is closed afterwards, and its
            // failure is logged at warn level.
            super.close();

            try {
                if (this.mCloseable != null) {
                    this.mCloseable.close();
                }
            }
            catch (Throwable e) {
                LOGGER.warn("There was an error while closing {}", this, e);
            }
        }
    }

    /**
     * The enum bound restates at compile time the rule the constructor checks at run time.
     */
    @SuppressWarnings("unchecked")
    public static <T, E extends Enum & TransactionDataFormat> TransactionData<T, E> create(final E theType, final T theData) {
        return new DefaultTransactionData(theType, theData);
    }

    @SuppressWarnings("unchecked")
    public static <T, E extends TransactionDataFormat> TransactionData create(ByteSource theInput) {
        // There is no extra resource to close; close only releases the payload.
        return new LazyTransactionData<T, E>(theInput, null);
    }

    public static <T, E extends TransactionDataFormat> TransactionData create(ByteSource theInput, Closeable theCloseable) {
        return new LazyTransactionData<T, E>(theInput, theCloseable);
    }
}
