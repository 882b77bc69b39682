package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Options;
import com.drasator.stark.Namespace;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.turtle.TurtleWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Class which can be used to write RDF Values to Turtle-syntax strings.
 */
public final class TurtleValueWriter {

	private final ByteArrayOutputStream mStringWriter;

	private final VisibleTurtleWriter mTurtleWriter;

	public TurtleValueWriter(Iterable<Namespace> theNamespaces) {
		// The default output has pretty printing turned off, so each value is written without
		// extra layout.
		this(theNamespaces, WriterOptions.defaults().set(WriterOptions.PRETTY_PRINT, false));
	}

	public TurtleValueWriter(Iterable<Namespace> theNamespaces, Options theConfig) {
		mStringWriter = new ByteArrayOutputStream();
		mTurtleWriter = new VisibleTurtleWriter(mStringWriter, theConfig);

		for (Namespace aNamespace : theNamespaces) {
			try {
				// Namespaces are declared on the writer before any value, so IRIs can be written
				// with their prefixes. A namespace the writer rejects is skipped.
				mTurtleWriter.namespace(aNamespace.prefix(), aNamespace.iri());
			}
			catch (RDFHandlerException e) {
				// ignore
			}
		}
	}

	public String write(Value theValue) {
		try {
			// The buffer is reused, so it is cleared before each write to make it hold only this
			// value.
			// the namespace declarations the writer was given are no part of a value
			mTurtleWriter.flush();
			mStringWriter.reset();
			mTurtleWriter.writeValue(theValue);

			return mStringWriter.toString("UTF-8");
		}
		catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static final class VisibleTurtleWriter extends TurtleWriter {

		public VisibleTurtleWriter(OutputStream theWriter, Options theOptions) {
			super(theWriter, theOptions);
		}

		@Override
		public void writeValue(@Nonnull Value theValue) throws IOException {
			super.writeValue(theValue);
			// This flush pushes the written bytes into the buffer before write reads them back
			// with toString.
			mWriter.flush();
		}
	}

}
