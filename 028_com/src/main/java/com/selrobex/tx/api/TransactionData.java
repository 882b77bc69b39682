package com.selrobex.tx.api;

import com.selrobex.common.io.DataInputProcessors;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;
import com.google.common.io.Closeables;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract representation of a data item to be stored.
 *
 */
public abstract class TransactionData<T, E extends TransactionDataFormat> implements Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionData.class);
	
	/**
	 * Counter for the ids of the changes.  This is not the transaction identifier, but a locally
	 * unique identifier used for ordering the updates correctly.
	 */
	private static final AtomicLong cnt = new AtomicLong(0L);
	
	private final long id;
	
	private TransactionData() {
		// Ids come from one static counter shared by all instances, in creation order starting at
		// 1.
		this(cnt.incrementAndGet());
	}
	
	private TransactionData(final long theId) {
		id = theId;
	}
	
	/**
	 * The type of this data
	 * @return
	 */
	public abstract E getFormat();
	
	/**
	 * The actual data, the format is left up to the implementation
	 * @return
	 */
	public abstract T getData();
	
	/**
	 * Return the unique id for this data item
	 * @return
	 */
	public final long getId() {
		return id;
	}
	
	@Override
	public void close() {
		// Any Throwable from closing the data is logged and swallowed, so a loop closing several
		// items always reaches the rest.
		try {
			if (getData() instanceof Closeable) {
				((Closeable)getData()).close();
			}
		}
		catch (final Throwable e) {
			LOGGER.debug("There was an error while closing {}", this, e);
		}
	}

	@Override
	public final int hashCode() {
		// Hash and equality use data and format but not the id. Two items created separately with
		// equal content are equal, which affects contains and removeAll. For lazy items this reads
		// the source.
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
			final TransactionData aData = (TransactionData) theObj;
			// Objects.equal allows null data; the format is compared with equals on this side.
			return Objects.equal(getData(), aData.getData()) && getFormat().equals(aData.getFormat());
		}
		else {
			return false;
		}
	}
	
	@Override
	public final String toString() {
		return MoreObjects.toStringHelper("TransactionData").add("type", getFormat()).add("data", getData()).toString();
	}
	
	public void writeTo(DataOutput theSink) throws IOException {
		getFormat().writeTo(this, theSink);
	}

	/**
	 * The default implementation of a transaction data store, allows its data to be stored locally in memory
	 *
	 * @param <T>
	 * @param <E>
	 */
	private static final class DefaultTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T, E> {
		
		private final E mType;
		private final T mData;
		
		private DefaultTransactionData(final E theType, final T theData) {
			super();

			Preconditions.checkNotNull(theData);
			Preconditions.checkNotNull(theType);
			// Enforced at runtime as well as by the enum bound on create.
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
	
	/**
	 * An implementation of {@link TransactionData} that is backed by a byte input source.  The source is only processed
	 * to obtain the format and the data as necessary.
	 *
	 * @param <T>
	 * @param <E>
	 */
	private static final class LazyTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T, E> {
		
		private final ByteSource mInput;
		
		private E mFormat;
		private T mData;
		
		private LazyTransactionData(final ByteSource theInput) {
			// A lazy item still gets its id at creation, not when its content is read.
			this(cnt.incrementAndGet(), theInput);
		}

		private LazyTransactionData(final long theId, final ByteSource theInput) {
			super(theId);
			mInput = theInput;
		}
		
		@Override
		public T getData() {
			// Each read opens a new stream from the source; the format is decoded separately
			// through getFormat(). A null result is not cached, so it is read again on every call.
			// An IOException is rethrown unchecked.
			if (mData == null) {
				DataInput in = null;

				try {
					in = new DataInputStream(mInput.openStream());
					// skip over the serialized format which precedes the data
					DataInputProcessors.serializable().processInput(in);
					mData = (T) getFormat().readFrom(in).getData();
				} catch (IOException e) {
					throw Throwables.propagate(e);
				}
				finally {
					// in stays null if openStream() throws; the instanceof check then skips the
					// close.
					if (in instanceof Closeable) {
						try {
							Closeables.close((Closeable) in, false);
						}
						catch (final IOException e) {
							LOGGER.debug("There was an error closing the input stream for {}", this, e);
						}
					}
				}
			}

			return mData;
		}

		@SuppressWarnings("unchecked")
		@Override
		public E getFormat() {
			if (mFormat == null) {
				DataInput in = null;

				try {
					in = new DataInputStream(mInput.openStream());
					// The serialized format is the first object in the source, ahead of the data.
					mFormat = (E) DataInputProcessors.serializable().processInput(in);
				} catch (IOException e) {
					throw Throwables.propagate(e);
				}
				finally {
					try {
						Closeables.close((Closeable)in, false);
					}
					catch (final IOException e) {
						LOGGER.debug("There was an error closing the input stream for {}", this, e);
					}
				}
			}

			return mFormat;
		}
	}
	
	/**
	 * Create a new data item
	 * @param theType
	 * @param theData
	 * @return
	 */
	public static <T, E extends Enum & TransactionDataFormat> TransactionData<T, E> create(final E theType, final T theData) {
		return new DefaultTransactionData<T, E>(theType, theData);
	}
	
	/**
	 * Create a new data item via lazy processing from the provided input
	 * @param theInput
	 * @return
	 */
	public static <T, E extends TransactionDataFormat> TransactionData create(final ByteSource theInput) throws IOException {
		return new LazyTransactionData(theInput);
	}
}
