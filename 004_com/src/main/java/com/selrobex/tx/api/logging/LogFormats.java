package com.selrobex.tx.api.logging;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.tx.api.util.ObjectInputStreams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/**
 * Static helpers for reading and writing the serialized LogHeader at the start of a log.
 */
public final class LogFormats {

	private static final String HEADER_PROXY_CLASS = LogHeader.class.getName() + "$LogHeaderSerializationProxy";

	private LogFormats() {
		throw new AssertionError();
	}

	/**
	 * Only Enum, the header proxy, the header and enum LogFormat types may be deserialized, and any other
	 * class is rejected. A null class means a depth or size check, which stays undecided.
	 */
	private static ObjectInputFilter.Status headerFilter(final ObjectInputFilter.FilterInfo theInfo) {
		Class<?> aClass = theInfo.serialClass();
		if (aClass == null) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		// the header the proxy resolves to is filtered too (Java 17 checks what readResolve returns)
		if (aClass == Enum.class
		    || aClass == LogHeader.class
		    || HEADER_PROXY_CLASS.equals(aClass.getName())
		    || (aClass.isEnum() && LogFormat.class.isAssignableFrom(aClass))) {
			return ObjectInputFilter.Status.ALLOWED;
		}
		return ObjectInputFilter.Status.REJECTED;
	}
	
	public static <T extends LogFormat> LogHeader<T> readHeader(DataInput theInput) throws IOException {

		// class names from the old package are mapped to the current one
		ObjectInputStream ois = ObjectInputStreams.transform(DataInputToInputStreamAdapter.create(theInput),
		                                                     theStr -> theStr.startsWith("com.clarkparsia"),
		                                                     theStr -> theStr.replace("clarkparsia", "selrobex"));
		// The filter must be set before readObject so that it covers every object in the stream.
		ois.setObjectInputFilter(LogFormats::headerFilter);
		
		try {
			// Only the raw LogHeader cast is checked here; T is not checked, so a wrong format
			// type fails later at the caller.
			return (LogHeader<T>) ois.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Malformed Log header", e);
		}
	}
	
	/**
	 * T must be an enum so that the format serializes by name and passes the read filter.
	 */
	public static <T extends Enum<T> & LogFormat> void writeHeader(LogHeader<T> theHeader, DataOutput theOutput) throws IOException {
		theOutput.write(ByteStreams2.toByteArray(theHeader));
	}
}
