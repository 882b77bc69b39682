package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.MoreFiles;
import com.google.common.util.concurrent.Futures;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for the creation of RDF stream-based statement sources.
 */
public final class StreamStatementSources {

	/**
	 * Used only to record temporary files that could not be deleted.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementSources.class);

	/**
	 * A statement source creator produces the most appropriate statement source for the underlying data.
	 *
	 * <p>
	 * This is used by clients which can support different statement source implementations and the most
	 * appropriate for the underlying data is not known upfront and is instead chosen by the client itself.
	 * </p>
	 */
	public interface StatementSourceCreator {
		/**
		 * Create a source with the provided iterator and context
		 */
		StatementSource create(StatementIterator theIter, Resource theContext) throws IOException;

		/**
		 * Create a source reading the data from the given file
		 */
		StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException;

		/**
		 * Create a source reading the data from the given file
		 */
		StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext, boolean theDeleteOnClose) throws IOException;

		/**
		 * Create a source which read the data from the given stream
		 */
		StatementSource create(RDFFormat theInputFormat, InputStream theStream, Resource theContext) throws IOException;

		/**
		 * Create a source which read the data from the given ByteSource
		 */
		StatementSource create(RDFFormat theInputFormat, ByteSource theInput, Resource theContext) throws IOException;

		/**
		 * Create an RDF reference to the file
		 */
		StatementSource createRef(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException;

		/**
		 * Builder style method to create a StatementSourceBuilder.  See method calls of the builder for more details
		 * @return The builder
		 */
		default StatementSourceBuilder builder() {
			return new StatementSourceBuilder(this);
		}
	}

	private StreamStatementSources() {
		// Throwing here also blocks instantiation through reflection.
		throw new AssertionError("No exceptions");
	}

	/**
	 * Creates a statement source creator that is designed to work with sources that are only iterated once.  Iterators
	 * and streams are wrapped directly rather than being copied.
	 *
	 * @return The creator
	 */
	public static StatementSourceCreator oneTime() {
		return new OneTimeSourceCreator(ParserConfigs.defaults());
	}

	/**
	 * @see #oneTime()
	 */
	public static StatementSourceCreator oneTime(Options theParserConfig) {
		return new OneTimeSourceCreator(theParserConfig);
	}

	private static final class OneTimeSourceCreator implements StatementSourceCreator {
		private final Options mParserConfig;

		private OneTimeSourceCreator(Options theParserConfig) {
			mParserConfig = theParserConfig;
		}

		@Override
		public StatementSource create(StatementIterator theIter, Resource theContext) throws IOException {
			return new IteratorStatementSource(theIter, theContext);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			return create(theInputFormat, theFile, theContext, false);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext, boolean theDeleteOnClose) throws IOException {
			// Checking existence up front makes a missing file fail when the source is created
			// rather than later, when it is first read.
			if (!theFile.exists()) {
				throw new FileNotFoundException(theFile.getAbsolutePath() + " does not exist, cannot create statement source");
			}
			// The path is already known, so it is wrapped in an already-completed future.
			final Future<Path> aFuture = Futures.<Path>immediateFuture(theFile.toPath());
			return new StreamStatementSource(theInputFormat, mParserConfig, aFuture, theContext, theDeleteOnClose);
		}

		@Override
		public StatementSource createRef(RDFFormat theInputFormat, File theFile, Resource theContext) {
			return new RDFFileReference(theFile.toPath(), theInputFormat, theContext, mParserConfig);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, InputStream theStream, Resource theContext) {
			return new OneTimeStreamStatementSource(theInputFormat, theStream, mParserConfig, theContext);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, ByteSource theInput, Resource theContext) throws IOException {
			// The buffered stream opened here is handed to the one-time source and not closed by
			// this method.
			return new OneTimeStreamStatementSource(theInputFormat, theInput.openBufferedStream(), mParserConfig, theContext);
		}
	}

	/**
	 * The size in bytes below which the reusable source creator reads file and byte source data into memory rather than
	 * reading it from disk.
	 */
	public static final long IN_MEMORY_LIMIT = 1024 * 1024;

	/**
	 * Creates a statement source creator that is designed to work with sources that may be iterated more than once.
	 *
	 * Files and byte sources smaller than {@link #IN_MEMORY_LIMIT} bytes are read into memory.  Iterators and streams
	 * are spooled to temporary files which are deleted when the source is closed.
	 *
	 * @return The creator
	 */
	public static ReusableStreamSourceCreator reusable() {
		// TriG is the format used to spool iterator data to temporary files.
		return reusable(RDFFormats.TRIG, ParserConfigs.defaults());
	}

	/**
	 * @see #reusable()
	 */
	public static ReusableStreamSourceCreator reusable(RDFFormat theFormat, Options theParserConfig) {
		return new ReusableStreamSourceCreator(theFormat, theParserConfig);
	}

	public static class ReusableStreamSourceCreator implements StatementSourceCreator {
		private final RDFFormat mOutputFormat;
		private final Options mParserConfig;

		ReusableStreamSourceCreator(RDFFormat theOutputFormat, Options theParserConfig) {
			mOutputFormat = theOutputFormat;
			mParserConfig = theParserConfig;
		}

		@Override
		public StatementSource create(StatementIterator theIter, Resource theContext) throws IOException {
			final Path aTemp = Files.createTempFile("statements", ".scr");
			copy(theIter, aTemp);
			// The spooled file was written in mOutputFormat, so it must be read back in that same
			// format. The file is owned by the source and deleted on close.
			return new StreamStatementSource(mOutputFormat, mParserConfig, Futures.<Path>immediateFuture(aTemp), theContext, true);
		}

		/**
		 * Writes every statement from the iterator to theDest and always closes the iterator. On
		 * any failure the partial file is deleted and the error is rethrown as an IOException.
		 */
		private void copy(StatementIterator theData, Path theDest) throws IOException {
			try (OutputStream aOutput = new BufferedOutputStream(Files.newOutputStream(theDest))) {

				try (StatementIterator iter = theData) {
					final RDFWriter aWriter = RDFWriters
						.to(aOutput, mOutputFormat)
						.get();
					aWriter.start();
					while (theData.hasNext()) {
						aWriter.handle(theData.next());
					}
					// end() completes the document before the enclosing try closes the output
					// stream.
					aWriter.end();
				}
			}
			catch (RDFHandlerException e) {
				// A failed delete is only logged, so the original copy failure is the error that
				// gets reported.
				try {
					Files.delete(theDest);
				}
				catch (IOException theE) {
					LOGGER.error("Unable to delete temporary file {}", theDest, theE);
				}
				throw new IOException("Could not create a copy of the iteration: " + e.getMessage(), e);
			}
			catch (Exception e) {
				try {
					Files.delete(theDest);
				}
				catch (IOException theE) {
					LOGGER.error("Unable to delete temporary file {}", theDest, theE);
				}
				throw new IOException("There was an error consuming the input iteration: " + e.getMessage(), e);
			}
		}

		@Override
		public StatementSource createRef(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			return new RDFFileReference(theFile.toPath(), theInputFormat, theContext, mParserConfig);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			// Files.size throws if the file does not exist, so a missing file fails here and never
			// reaches the exists check in the four-argument variant. The comparison is strict, so
			// with the 1024 * 1024 limit a file of exactly 1,048,576 bytes is read from disk,
			// while one of 1,048,575 bytes is parsed into memory.
			if (Files.size(theFile.toPath()) < IN_MEMORY_LIMIT) {
				return readIntoMemory(theInputFormat, MoreFiles.asByteSource(theFile.toPath()), theContext);
			}
			else {
				// Passes false, so a file owned by the caller is never deleted when the source is
				// closed.
				return create(theInputFormat, theFile, theContext, false);
			}
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext, boolean theDeleteOnClose) throws IOException {
			if (!theFile.exists()) {
				throw new FileNotFoundException(theFile.getAbsolutePath() + " does not exist, cannot create statement source");
			}
			final Future<Path> aFuture = Futures.<Path>immediateFuture(theFile.toPath());
			return new StreamStatementSource(theInputFormat, mParserConfig, aFuture, theContext, theDeleteOnClose);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, InputStream theStream, Resource theContext) throws IOException {
			final Path aTemp = Files.createTempFile("stream", ".scr");
			// REPLACE_EXISTING is required because createTempFile has already created the file,
			// and the copy would otherwise fail on it. The caller's stream is read to the end but
			// not closed here.
			try {
				Files.copy(theStream, aTemp, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e) {
				try {
					Files.delete(aTemp);
				}
				catch (IOException theE) {
					LOGGER.error("Unable to delete temporary file {}", aTemp, theE);
				}
				throw e;
			}
			// The bytes are copied unchanged, so the caller's input format still applies. The temp
			// file is deleted when the source is closed.
			return new StreamStatementSource(theInputFormat, mParserConfig, Futures.<Path>immediateFuture(aTemp), theContext, true);
		}

		@Override
		public StatementSource create(final RDFFormat theFormat, final ByteSource theInput, final Resource theContext) throws IOException {
			// When the size is not known without reading, or(false) sends the input down the
			// streaming path, so an unsized source is never loaded into memory.
			if (theInput.sizeIfKnown().transform(size -> size < IN_MEMORY_LIMIT).or(false)) {
				return readIntoMemory(theFormat, theInput, theContext);
			}
			else {
				return new AbstractStatementSource() {
					@Override
					public StatementIterator statements() {
						return new StreamStatementIterator(streams());
					}

					@Override
					public Resource getContext() {
						return theContext;
					}

					@Override
					public List<RDFStream> streams() {
						try {
							// Each call opens a new stream from the byte source, which is what
							// lets this source be iterated more than once. IOException is wrapped
							// because streams() cannot throw a checked exception.
							return RDFStreams.forStream(theInput.openStream())
							                 .format(theFormat)
							                 .context(theContext)
							                 .config(mParserConfig)
							                 .build();
						}
						catch (IOException e) {
							throw new UncheckedIOException(e);
						}
					}

					@Override
					public long estimatedCount() {
						// Returns -1 when the byte source cannot report its size cheaply.
						return theInput.sizeIfKnown().transform(size -> RDFStreams.estimatedCount(size, theFormat)).or(-1L);
					}
				};
			}
		}

		/**
		 * Parses the whole source into a list before returning, so the input stream is already
		 * closed by the time the source is used.
		 */
		private MemoryStatementSource readIntoMemory(final RDFFormat theFormat, final ByteSource theSource, final Resource theContext) throws IOException {
			try (final InputStream aInput = theSource.openBufferedStream()) {
				return new MemoryStatementSource(RDFStreams.forStream(aInput)
				                .format(theFormat)
				                .config(mParserConfig)
				                .parseInto(Lists.newArrayList()),

				                /*
				                 * The context is given to the source rather than to the parser
				                 */
				                theContext);
			}
		}
	}

	/**
	 * Builder class for constructing StatementSources.  To use, construct the builder class, set the appropriate parameters, then build the statement source.
	 */
	public static class StatementSourceBuilder {
		private final StatementSourceCreator creator;
		private File file;
		private InputStream stream;
		private ByteSource source;
		private RDFFormat format;
		private Resource context;

		public StatementSourceBuilder(final StatementSourceCreator creator) {
			this.creator = creator;
		}

		/**
		 * Sets the file to get the RDF from.
		 * @param file The file to read RDF from
		 * @return The builder
		 */
		public StatementSourceBuilder file(File file) {
			// File, stream and byte source are mutually exclusive. Setting the same input again
			// simply replaces it.
			Preconditions.checkState(stream == null, "Cannot set both file and stream at the same time");
			Preconditions.checkState(source == null, "Cannot set both file and byte source at the same time");

			this.file = file;
			return this;
		}

		/**
		 * Sets the stream to get the RDF from
		 * @param stream The stream to get the data from
		 * @return The builder
		 */
		public StatementSourceBuilder stream(InputStream stream) {
			Preconditions.checkState(file == null, "Cannot set both stream and file at the same time");
			Preconditions.checkState(source == null, "Cannot set both stream and byte source at the same time");

			this.stream = stream;
			return this;
		}

		/**
		 * Sets the source to get the RDF data from
		 * @param source The byte source
		 * @return The builder
		 */
		public StatementSourceBuilder source(ByteSource source) {
			Preconditions.checkState(file == null, "Cannot set both byte source and file at the same time");
			Preconditions.checkState(stream == null, "Cannot set both byte source and stream at the same time");

			this.source = source;
			return this;
		}

		/**
		 * Sets the format of the RDF data that is to be read.
		 * @param format The RDF format
		 * @return The builder
		 */
		public StatementSourceBuilder format(RDFFormat format) {
			this.format = format;
			return this;
		}

		/**
		 * Sets the context in which the RDF data should be interpreted
		 * @param context The context to interpret RDF data as
		 * @return The builder
		 */
		public StatementSourceBuilder context(Resource context) {
			this.context = context;
			return this;
		}

		/**
		 * Builds a statement source for the current state of the builder
		 *
		 * @return The statement source
		 * @throws IOException if the statement source cannot be created
		 */
		public StatementSource build() throws IOException {
			// At most one input can be set, so the order of these checks never chooses between
			// inputs.
			if (file != null) {
				// The three-argument form is used here, so the creator decides between memory and
				// disk and the file is never deleted on close.
				return creator.create(format, file, context);
			}
			else if (stream != null) {
				return creator.create(format, stream, context);
			}
			else {
				return creator.create(format, source, context);
			}
		}

		public File getFile() {
			return file;
		}

		public InputStream getStream() {
			return stream;
		}

		public ByteSource getSource() {
			return source;
		}

		public RDFFormat getFormat() {
			return format;
		}

		public Resource getContext() {
			return context;
		}
	}
}
