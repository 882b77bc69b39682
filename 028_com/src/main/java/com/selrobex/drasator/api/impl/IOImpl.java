package com.selrobex.drasator.api.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.IO;
import com.google.common.base.Preconditions;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Format, context and the server-side flag persist across calls on one instance. Every source
 * created is handed to the listener.
 */
final class IOImpl implements IO {

	/**
	 * A handler for the changes to the database caused by the IO operations
	 */
	interface IOListener {

		/**
		 * Process the changes in the specified statement source
		 * @param theSource
		 * @throws DrasatorException
		 */
		void processChange(StatementSource theSource) throws DrasatorException;
	}

	/**
	 * Context used for loading statements
	 */
	private Resource mBase = null;

	/**
	 * Format of the next stream to be loaded.
	 */
	private RDFFormat mFormat;

	/**
	 * If true, the input is on the server side.
	 */
	private boolean mServerSide = false;

	/**
	 * Connection we create the IO operations against
	 */
	private final AbstractConnection mConn;

	/**
	 * Where we funnel the changes made by this object
	 */
	private final IOListener mChanges;

	IOImpl(final AbstractConnection theConn, IOListener theDataHandler) {
		this.mConn = theConn;
		this.mChanges = theDataHandler;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO format(final RDFFormat theFormat) throws DrasatorException {

		assertOpenConnection();

		this.mFormat = theFormat;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO stream(final InputStream theStream) throws DrasatorException {
		assertOpenConnection();

		// stream needs an explicit format, because unlike file it has no name to infer one from.
		assertFormat();

		try {
			final StatementSource aSrc = mConn.statementSourceCreator().create(mFormat, theStream, mBase);

			mChanges.processChange(aSrc);

			return this;
		}
		catch (Exception e) {
			// Failures from both source creation and the listener are wrapped in DrasatorException.
			throw new DrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO context(final Resource theBase) {
		this.mBase = theBase;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO file(final Path theFile) throws DrasatorException {
		assertOpenConnection();

		RDFFormat aFormat = mFormat;

		if (aFormat == null) {
			// The format is inferred from the file only when none was set; the null passed here is
			// the fallback.
			aFormat = RDFFormats.forFile(theFile.toFile(), aFormat);
		}

		try {

			if (isServerSide()) {
				// In server-side mode the path is not checked locally, and the format may still be
				// null.
				mChanges.processChange(mConn.statementSourceCreator().createRef(aFormat, theFile.toFile(), mBase));
			}
			else if (theFile.toFile().isFile()) {
				// A local regular file without a known format fails here with a
				// NullPointerException carrying this message.
				Preconditions.checkNotNull(aFormat, "No format specified for " + theFile);

				mChanges.processChange(mConn.statementSourceCreator().create(aFormat, theFile.toFile(), mBase));
			}
			else {
				// Anything else is listed as a directory. Entries that pass the filter go back
				// through file(), so this::file compiles only because DrasatorException is
				// unchecked.
				try (Stream<Path> files = Files.list(theFile)) {
					files.filter(aFile -> mFormat != null || RDFFormats.forFile(aFile).isPresent())
							.forEach(this::file);
				}
			}

			return this;
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	private boolean isServerSide() {
		try {
			return this.mServerSide;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO serverSide() {
		// Nothing here turns server-side mode off again once it is set.
		this.mServerSide = true;

		return this;
	}

	private void assertOpenConnection() throws DrasatorException {
		if (!mConn.isOpen()) {
			throw new IllegalStateException("Cannot complete IO operation, parent connection has been closed");
		}
	}

	private void assertFormat() throws DrasatorException {
		if (mFormat == null) {
			throw new DrasatorException("Cannot complete IO operation, no RDF format for IO has been specified");
		}
	}
}
