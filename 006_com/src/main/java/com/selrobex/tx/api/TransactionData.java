package com.selrobex.tx.api;

import com.selrobex.common.base.Closeable;
import com.selrobex.common.io.DataInputProcessors;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;
import com.google.common.io.Closeables;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Unit of data which is part of a transaction log.  Represents some data and its format.</p>
 *
 */
public abstract class TransactionData<T, E extends TransactionDataFormat> implements Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionData.class);

	/**
	 * The counter used to generate the unique ids for the pieces of transaction data.
	 */
	private static final AtomicLong cnt = new AtomicLong(0);

	/**
	 * The unique id of this piece of transaction data.
	 */
	private final long id;

	private TransactionData() {
		// Ids come from one static counter shared by every subclass; the first id is 1 and ids are
		// unique only within this process.
		this(cnt.incrementAndGet());
	}

	private TransactionData(final long theId) {
		id = theId;
	}

	/**
	 * @return the type of the data
	 */
	public abstract E getFormat();

	/**
	 * @return the data of the unit of work
	 */
	public abstract T getData();

	/**
	 * @return the id of the unit of work
	 */
	public final long getId() {
		return id;
	}

	public void close() {
		try {
			// Only data implementing one of the two Closeable types is closed. Any Throwable is
			// logged at debug level so one piece cannot stop the close loop in
			// BaseResourceTransaction.
			if (getData() instanceof Closeable) {
				((Closeable) getData()).close();
			}
			else if (getData() instanceof java.io.Closeable) {
				((java.io.Closeable) getData()).close();
			}
		}
		catch (Throwable e) {
			LOGGER.debug("There was an error while closing {}", this, e);
		}
	}

	@Override
	public final int hashCode() {
		// Hash and equality use data and format, never the id, so pieces with different ids can be
		// equal. For lazy data, calling these reads the input.
		return Objects.hashCode(getData(), getFormat());
	}

	@Override
	public final boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof TransactionData) {
			TransactionData aData = (TransactionData) theObj;
			return Objects.equal(getData(), aData.getData()) && getFormat().equals(aData.getFormat());
		}

		return false;
	}

	@Override
	public final String toString() {
		return Objects.toStringHelper("TransactionData")
		              .add("type", getFormat())
		              .add("data", getData())
		              .toString();
	}

	/**
	 * <p>Write this data to the output</p>
	 *
	 * @param theSink the output
	 */
	public void writeTo(final DataOutput theSink) throws IOException {
		getFormat().writeTo(this, theSink);
	}

	/**
	 * UnitOfWork data with a specific data type and contents
	 */
	private static final class DefaultTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T,E> {
		private final E mType;
		private final T mData;

		private DefaultTransactionData(final E theType, final T theData) {
			super();
			Preconditions.checkNotNull(theData);
			Preconditions.checkNotNull(theType);
			// Only enum formats are accepted, matching the Enum bound on create.
			Preconditions.checkArgument(theType instanceof Enum,
			              "Transaction data format must be an enum due to serialization constraints");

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
	 * UnitOfWork data whose format and contents are read from the input the first time they are requested.
	 */
	private static final class LazyTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T,E> {
		private final ByteSource mInput;
		private E mFormat;
		private T mData;

		private LazyTransactionData(final ByteSource theInput) {
			// Lazy pieces draw their ids from the same counter as eager ones.
			this(cnt.incrementAndGet(), theInput);
		}

		private LazyTransactionData(final long theId, final ByteSource theInput) {
			super(theId);
			mInput = theInput;
		}

		@Override
		public T getData() {
			// Read on the first call and cached. getFormat may open its own stream, so this path
			// can open the input twice.
			if (mData == null) {
				DataInput in = null;
				try {
					in = new DataInputStream(mInput.openStream());
					// skip over the serialized format which precedes the data
					DataInputProcessors.serializable().processInput(in);
					// The format decodes the rest of the stream; only the data from the resulting
					// piece is kept.
					mData = getFormat().readFrom(in).getData();
				}
				catch (IOException e) {
					// I/O failures are rethrown unchecked, so callers of getData or getFormat see
					// a runtime exception.
					throw Throwables.propagate(e);
				}
				finally {
					// The instanceof check also skips closing when openStream threw and in is
					// still null.
					if (in instanceof java.io.Closeable) {
						try {
							Closeables.close((java.io.Closeable) in, false);
						}
						catch (IOException e) {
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
					// The input must begin with a serialized format object; the cast is unchecked,
					// so a mismatched E shows up only where the format is used.
					mFormat = (E) DataInputProcessors.serializable().processInput(in);
				}
				catch (IOException e) {
					throw Throwables.propagate(e);
				}
				finally {
					try {
						Closeables.close((java.io.Closeable) in, false);
					}
					catch (IOException e) {
						LOGGER.debug("There was an error closing the input stream for {}", this, e);
					}
				}
			}
			return mFormat;
		}
	}

	/**
	 * <p>Create a new piece of transaction data.  The type of the transaction data must be an {@link Enum}.</p>
	 *
	 * @param theType the type of the data
	 * @param theData the data
	 * @param <T>     the type of the data
	 * @param <E>     the type of the enum
	 *
	 * @return the transaction data
	 */
	public static <T, E extends Enum & TransactionDataFormat> TransactionData<T, E> create(final E theType, final T theData) {
		return new DefaultTransactionData(theType, theData);
	}

	/**
	 * <p>Create a new piece of transaction data which will be loaded lazily from the input to the data object.</p>
	 *
	 * @param theInput the input
	 * @param <T>      the type of the data
	 * @param <E>      the type of the data format
	 *
	 * @return the data instance
	 */
	public static <T, E extends TransactionDataFormat> TransactionData create(final ByteSource theInput) throws IOException {
		// Nothing is read here; problems in the input surface later from getFormat or getData.
		return new LazyTransactionData<T,E>(theInput);
	}
}
