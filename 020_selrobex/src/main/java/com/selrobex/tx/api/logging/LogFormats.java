package com.selrobex.tx.api.logging;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.tx.api.util.ObjectInputStreams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public final class LogFormats {

	private LogFormats() {
		// Static utility class; throws even if the constructor is reached by reflection.
		throw new AssertionError();
	}

	/**
	 * Parses a header written by writeHeader. Class names matching the first function passed to
	 * transform are renamed by the second before lookup.
	 */
	public static <T extends LogFormat> LogHeader<T> readHeader(DataInput theInput) throws IOException {

		// The filter below admits only the listed classes, at most depth 3, arrays of length 1 and
		// 8192 bytes (2 * 4 * 1024). Anything else is rejected via "!*".
		ObjectInputStream ois = ObjectInputStreams.transform(DataInputToInputStreamAdapter.create(theInput),
		                                                     theStr -> theStr.startsWith("com.clarkparsia"),
		                                                     theStr -> theStr.replace("clarkparsia", "selrobex"));

		// The format of objects we expect in the InputStream. We could set this to less
		// specific classes but doing so allows an attacker to reference arbitrary classes.
		// Only setting the "known good" classes means the user must explicitly allow
		// the use of additional classes. It also means we cannot switch to a type other than
		// DefaultLogFormat without changing the filter.
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.selrobex.tx.api.logging.LogHeader;"
		                                                              + "com.selrobex.tx.api.logging.LogHeader$LogHeaderSerializationProxy;"
		                                                              + "com.selrobex.tx.api.logging.impl.DefaultLogFormat;"
		                                                              + "com.selrobex.tx.api.logging.LogFormatIOTests$MockLogFormat;"
		                                                              + "java.lang.Enum;" + "maxdepth=3;maxarray=1;maxbytes=" + (2
		                                                                                                                         * 4
		                                                                                                                         * 1024)
		                                                              + ";!*"));

		// A rejected or unknown class, or an object that is not a LogHeader, becomes an
		// IOException, so callers handle one exception type.
		try {
			return cast(ois.readObject());
		}
		catch (ClassNotFoundException | ClassCastException | InvalidClassException e) {
			throw new IOException("Malformed Log header", e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends LogFormat> LogHeader<T> cast(Object theObject) {
		// Only the raw LogHeader type is checked here. T is unchecked, so a header with another
		// format type fails later, at the caller's use of it.
		return (LogHeader<T>) theObject;
	}

	public static <T extends LogFormat> void writeHeader(LogHeader<T> theHeader, DataOutput theOutput)
		throws IOException {
		// The bytes must be in the form readHeader's ObjectInputStream and filter accept.
		theOutput.write(ByteStreams2.toByteArray(theHeader));
	}
}
