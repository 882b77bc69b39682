/*
 * Pairs a non-negative version with a non-null log format and serializes only through a proxy, so
 * any header read from a stream passes the same checks as one built by create.
 */
package com.selrobex.tx.api.logging;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.Immutable;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

@Immutable
public final class LogHeader<T extends LogFormat> implements Serializable {

	private final int mVersion;

	private final T mFormat;

	private LogHeader(int theVersion, T theFormat) {

		Preconditions.checkArgument(theVersion >= 0, "No negative version numbers");
		Preconditions.checkNotNull(theFormat, "Must provide a log format");
		mVersion = theVersion;
		mFormat = theFormat;
	}

	public static <T extends LogFormat> LogHeader<T> create(int theVersion, T theFormat) {
		return new LogHeader<>(theVersion, theFormat);
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof LogHeader) {
			LogHeader other = (LogHeader) theObj;

			return mVersion == other.mVersion &&
			       mFormat.equals(other.getFormat());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mVersion, mFormat);
	}

	public T getFormat() {
		return mFormat;
	}

	public int getVersion() {
		return mVersion;
	}

	/**
	 * Serialization writes the proxy in place of this object, carrying the same version and
	 * format.
	 */
	private Object writeReplace() {
		return new LogHeaderSerializationProxy<>(this);
	}

	/**
	 * A stream holding a header's direct form rather than the proxy is rejected, so the
	 * constructor checks cannot be skipped.
	 */
	private void readObject(ObjectInputStream theInput) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

	private static class LogHeaderSerializationProxy<T extends LogFormat> implements Serializable {

		private static final long serialVersionUID = 458202242101180L;

		private final int mVersion;

		private final T mFormat;

		private LogHeaderSerializationProxy(LogHeader<T> theHeader) {
			mVersion = theHeader.mVersion;
			mFormat = theHeader.mFormat;
		}

		/**
		 * Rebuilding through the constructor means a negative version or null format read from a
		 * stream throws IllegalArgumentException or NullPointerException.
		 */
		private Object readResolve() {
			return new LogHeader<>(mVersion, mFormat);
		}
	}
}
