package com.selrobex.tx.api.logging;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.annotation.concurrent.Immutable;

/**
 * Header for the logging format
 *
 */
@Immutable
public final class LogHeader<T extends LogFormat> implements Serializable {
	private final int mVersion;

	private final T mFormat;

	/**
	 * The version must be at least zero and the format must not be null. The proxy's readResolve
	 * comes back through here, so deserialized headers are checked too.
	 */
	private LogHeader(final int theVersion, final T theFormat) {
		Preconditions.checkArgument(theVersion >= 0, "No negative version numbers");
		Preconditions.checkNotNull(theFormat, "Must provide a log format");
	
		mVersion = theVersion;
		mFormat = theFormat;
	}

	/**
	 * Formats are restricted to enums, which matches the read filter in LogFormats.
	 */
	public static <T extends Enum<T> & LogFormat> LogHeader<T> create(final int theVersion, final T theFormat) {
		return new LogHeader<T>(theVersion, theFormat);
	}

	/**
	 * Two LogHeaders are equal if and only if they've got the same version and format
	 *
	 * @param theObj the object to be compared for equality with this object.
	 * @return true if the specified object is equal to this LogHeader.
	 */
	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof LogHeader) {
			// Format equality depends on the format's own equals; for enums this means the same
			// constant.
			final LogHeader aHeader = (LogHeader) theObj;
			return mVersion == aHeader.mVersion && mFormat.equals(aHeader.getFormat());
	   }
		else {
			return false;
		}
	}

   @Override
	public int hashCode() {
		return com.google.common.base.Objects.hashCode(mVersion, mFormat);
	}


	public T getFormat() {
		return mFormat;
	}

	public int getVersion() {
		return mVersion;
	}

	/**
	 * The serialized form is always the proxy, never this class.
	 */
	private Object writeReplace() {
		return new LogHeaderSerializationProxy<T>(this);
	}
	/**
	 * Serialized form goes through the serialization proxy
	 */
	private void readObject(final ObjectInputStream theInput) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

	/**
	 * LogFormats allows this class by its exact name, so renaming or moving it makes stored
	 * headers unreadable.
	 */
	private static class LogHeaderSerializationProxy<T extends LogFormat> implements Serializable {
		/**
		 * This value is fixed; changing it makes headers already written fail to deserialize.
		 */
		private static final long serialVersionUID = 458202242101180L;

		private final int mVersion;

		private final T mFormat;

		private LogHeaderSerializationProxy(LogHeader<T> theHeader) {
			mVersion = theHeader.mVersion;
			mFormat = theHeader.mFormat;
		}

		private Object readResolve() {
			return new LogHeader<T>(mVersion, mFormat);
		}
	}
}
