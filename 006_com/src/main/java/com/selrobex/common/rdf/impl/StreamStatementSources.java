package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.rio.NoCacheNQuadsParser;
import com.selrobex.common.rdf.rio.NoCacheNTriplesParser;
import com.selrobex.common.rdf.rio.NoCacheRDFXMLParser;
import com.selrobex.common.rdf.rio.NoCacheTriGParser;
import com.selrobex.common.rdf.rio.NoCacheTriXParser;
import com.selrobex.common.rdf.rio.NoCacheTurtleParser;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.rdf.rio.parser.TurtleParser;
import com.selrobex.common.util.concurrent.Executors2;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.InputSupplier;
import com.google.common.util.concurrent.ForwardingFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.BasicParserSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Utility class for generating different types of {@link com.selrobex.common.rdf.StatementSource} based on various underlying
 * data sources.</p>
 *
 *
 */
public final class StreamStatementSources {

	private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementSources.class);

	/**
	 * Executor used to copy streams and iterations to disk.
	 */
	private static final ExecutorService EXEC = MoreExecutors.getExitingExecutorService(Executors2.cachedThreadPoolBuilder()
			.maxPoolSize(128)
			.callerRuns()
			.keepAlive(10L, TimeUnit.SECONDS)
			.threadFactory(new ThreadFactoryBuilder()
								   .setPriority(Thread.NORM_PRIORITY)
								   .setDaemon(true)
								   .setNameFormat("StatementSources.Executor-%d")
								   .build())
			.build());

	/**
	 * This registry is kept apart from the global Rio registry, so the non-caching parsers are
	 * only picked up through the lookup in createParser.
	 */
	private static final RDFParserRegistry NO_CACHE_PARSER_REGISTRY = new RDFParserRegistry();

	static {
		// Interrupts any copies still running at JVM shutdown.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				EXEC.shutdownNow();
			}
		});

		// Parsers which do not cache blank nodes, so that blank node labels are preserved, even if the
		// RDF data may contain "duplicate" label values
		NO_CACHE_PARSER_REGISTRY.add(NoCacheTurtleParser.FACTORY);
		NO_CACHE_PARSER_REGISTRY.add(NoCacheTurtleParser.N3_FACTORY);
		NO_CACHE_PARSER_REGISTRY.add(NoCacheRDFXMLParser.FACTORY);
		NO_CACHE_PARSER_REGISTRY.add(NoCacheNTriplesParser.FACTORY);
		NO_CACHE_PARSER_REGISTRY.add(NoCacheTriGParser.FACTORY);
		NO_CACHE_PARSER_REGISTRY.add(NoCacheTriXParser.FACTORY);
		NO_CACHE_PARSER_REGISTRY.add(NoCacheNQuadsParser.FACTORY);
	}
	private StreamStatementSources() {
		// Guards against instantiation, including through reflection.
		throw new AssertionError("No exceptions");
	}

	/**
	 * Create a new parser for the specified RDFFormat which doesn't cache NodeIDs.
	 *
	 * @param theFormat the format of the parser to create
	 * @param theParserConfig the configuration of the parser
	 *
	 * @return the created RDFParser.
	 */
	public static RDFParser createParser(RDFFormat theFormat, ParserConfig theParserConfig) {
		// Compressed formats are unwrapped to their base format, since parsers are registered only
		// for plain formats.
		RDFFormat aFormat = RDFCompressedFormat.getBaseFormat(theFormat);
		boolean aPreserveBNodeIDs = theParserConfig.get(BasicParserSettings.PRESERVE_BNODE_IDS);

		// Look up a non-caching parser if blank node IDs must be preserved.
		RDFParser aParser = null;

		// An absent property counts as "true"; any value other than "true" (case-insensitive)
		// turns the custom Turtle parser off.
		boolean useDrasatorParser = System.getProperty("use.drasator.parser", "true").equalsIgnoreCase("true");
		// Turtle and N3 go to this parser whether or not blank node IDs must be preserved, so the
		// non-caching registry is only consulted for other formats or when the property disables
		// this branch.
		if (useDrasatorParser && (aFormat == RDFFormat.TURTLE || aFormat == RDFFormat.N3)) {
			aParser = new TurtleParser();
		}
		else if (aPreserveBNodeIDs) {
			RDFParserFactory aFactory = NO_CACHE_PARSER_REGISTRY.get(aFormat);
			if (aFactory != null) {
				aParser = aFactory.getParser();
			}
		}

		// Falls back to the standard Rio parser when no non-caching factory is registered for the
		// format, or when preservation was not requested.
		if (aParser == null) {
			aParser = Rio.createParser(aFormat);
		}

		aParser.setValueFactory(DrasatorValueFactory.instance());
		aParser.setParserConfig(theParserConfig);

		return aParser;
	}

	/**
	 * Retrieve a creator of {@link StatementSource}s that support multiple iterations.
	 *
	 * @return the creator
	 */
	public static ReusableStreamSourceCreator reusable() {
		// TriG is the default because it can carry named graphs, so contexts survive the round
		// trip through the cache.
		return reusable(RDFFormat.TRIG, new ParserConfig());
	}

	/**
	 * Retrieve a creator of {@link StatementSource}s that support multiple iterations.
	 *
	 * @param theFormat the desired format of the output sources
	 *
	 * @return the creator
	 */
	public static ReusableStreamSourceCreator reusable(RDFFormat theFormat, ParserConfig theParserConfig) {
		return reusable(EXEC, theFormat, theParserConfig);
	}

	/**
	 * Retrieve a creator of {@link StatementSource}s that support multiple iterations.
	 *
	 * @param theExecutorService the executor to use for copying data to disk
	 * @param theFormat          the desired format of the output sources
	 *
	 * @return the creator
	 */
	public static ReusableStreamSourceCreator reusable(ExecutorService theExecutorService, RDFFormat theFormat, ParserConfig theParserConfig) {
		return new ReusableStreamSourceCreator(theExecutorService, theFormat, theParserConfig);
	}

	/**
	 * Retrieve a creator of {@link StatementSource}s that only support a single iteration, which do not cache data.
	 */
	public static StatementSourceCreator oneTime() {
		return new OneTimeSourceCreator(new ParserConfig());
	}

	public static StatementSourceCreator oneTime(ParserConfig theParserConfig) {
		return new OneTimeSourceCreator(theParserConfig);
	}

	/**
	 * <p>Creator of StatementSources.</p>
	 *
	 */
	public interface StatementSourceCreator {

		StatementSource create(StatementIteration<? extends Exception> theIter, Resource theResource) throws IOException;

		StatementSource create(RDFFormat theInputFormat, File theFile, Resource theResource) throws IOException;

		StatementSource create(RDFFormat theInputFormat, File theFile, Resource theResource, boolean theDeleteOnClose) throws IOException;

		StatementSource create(RDFFormat theInputFormat, InputStream theStream, Resource theResource) throws IOException;

		StatementSource create(RDFFormat theInputFormat, InputSupplier<? extends InputStream> theInput, Resource theResource) throws IOException;

		StatementSource createRef(RDFFormat theInputFormat, File theFile, Resource theResource) throws IOException;
	}

	/**
	 * <p>Implementation of StatementSourceCreator that only supports one-time streaming and does not cache data.</p>
	 */
	private static final class OneTimeSourceCreator implements StatementSourceCreator {

		private final ParserConfig mParserConfig;

		private OneTimeSourceCreator(ParserConfig theParserConfig) {
			mParserConfig = theParserConfig;
		}

		/**{@inheritDoc}*/
		@Override
		public StatementSource create(StatementIteration<? extends Exception> theIter, Resource theContext) throws IOException {
			return new IterationStatementSource(theIter, theContext);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			return create(theInputFormat, theFile, theContext, false);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext, boolean theDeleteOnClose) throws IOException {
			SettableFuture<File> aFuture = SettableFuture.create();
			aFuture.set(theFile);
			return new StreamStatementSource(theInputFormat, mParserConfig, aFuture, theContext, theDeleteOnClose);
		}

		@Override
		public StatementSource createRef(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			return new RDFFileReference(theFile, theInputFormat, theContext, mParserConfig);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, InputStream theStream, Resource theContext) throws IOException {
			return new OneTimeStreamStatementSource(theInputFormat, theStream, mParserConfig, theContext);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, InputSupplier<? extends InputStream> theInput, Resource theContext) throws IOException {
			// The stream is opened once, right away, so the returned source can only be iterated a
			// single time.
			return new OneTimeStreamStatementSource(theInputFormat, theInput.getInput(), mParserConfig, theContext);
		}
	}

	/**
	 * <p>Implementation of StatementSourceCreator that will generate StatementSources which support multiple
	 * iterations over the statements of the source to read.  This implementation will cache the contents of the
	 * source.</p>
	 *
	 */
	public static class ReusableStreamSourceCreator implements StatementSourceCreator {

		private final ExecutorService mExecutorService;
		private final RDFFormat mOutputFormat;
		private final ParserConfig mParserConfig;

		/**
		 * Create a new ReusableStreamSourceCreator.
		 *
		 * @param theExecutorService the executor service to use for doing IO
		 * @param theOutputFormat the default format of the caches iteration
		 */
		public ReusableStreamSourceCreator(ExecutorService theExecutorService, RDFFormat theOutputFormat, ParserConfig theParserConfig) {
			mExecutorService = theExecutorService;
			mOutputFormat = theOutputFormat;
			mParserConfig = theParserConfig;
		}

		/**{@inheritDoc}*/
		@Override
		public StatementSource create(StatementIteration<? extends Exception> theIter, Resource theContext) throws IOException {
			final CopyIter aCopyIter = new CopyIter(theIter, mOutputFormat);
			final Future<File> aActualFuture = mExecutorService.submit(aCopyIter);
			Future<File> aFuture = new ForwardingFuture<File>() {
				@Override
				protected Future<File> delegate() {
					return aActualFuture;
				}

				/**{@inheritDoc}*/
				@Override
				public boolean cancel(boolean mayInterruptIfRunning) {
					aCopyIter.cancel();
					return !aActualFuture.isDone();
				}
			};

			// The temp file is owned by the source, so it is deleted on close.
			return new StreamStatementSource(mOutputFormat, mParserConfig, aFuture, theContext, true);
		}

		/**{@inheritDoc}*/
		@Override
		public StatementSource createRef(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			return new RDFFileReference(theFile, theInputFormat, theContext, mParserConfig);
		}

		/**{@inheritDoc}*/
		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			// Defaults to false so that a caller's own file is never deleted on close.
			return create(theInputFormat, theFile, theContext, false);
		}

		/**{@inheritDoc}*/
		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext, boolean theDeleteOnClose) throws IOException {
			SettableFuture<File> aFuture = SettableFuture.create();
			aFuture.set(theFile);
			return new StreamStatementSource(theInputFormat, mParserConfig, aFuture, theContext, theDeleteOnClose);
		}

		/**{@inheritDoc}*/
		@Override
		public StatementSource create(RDFFormat theInputFormat, InputStream theStream, Resource theContext) throws IOException {
			// The temp file is created on the calling thread, so a failure to create it is thrown
			// from create rather than through the future.
			Future<File> aFuture = mExecutorService.submit(new Copy(File.createTempFile("data", ".scr"), theStream));

			// Parsing uses the input format, because the copy is byte for byte.
			return new StreamStatementSource(theInputFormat, mParserConfig, aFuture, theContext, true);
		}

		/**{@inheritDoc}*/
		@Override
		public StatementSource create(final RDFFormat theFormat, final InputSupplier<? extends InputStream> theInput, final Resource theContext) throws IOException {
			return new StatementSource() {
				@Override
				public StatementIteration<IOException> iteration() throws IOException {
					// Each iteration opens a fresh stream from the supplier, so nothing is cached
					// and close has nothing to release.
					return new StreamStatementIteration(RDFStreams.forStream(theInput.getInput())
														.format(theFormat)
														.context(theContext)
														.config(mParserConfig)
														.build());
				}

				/**{@inheritDoc}*/
				@Override
				public Resource getContext() {
					return theContext;
				}

				/**{@inheritDoc}*/
				@Override
				public void close() {

				}
			};
		}
	}

	/**
	 * <p>Copy a stream to a file.</p>
	 *
	 */
	private static final class Copy implements Callable<File> {

		private final InputStream mInputStream;

		private final File mFile;

		private Copy(File theFile, InputStream theTheStream) {
			mFile = theFile;
			mInputStream = theTheStream;
		}

		/**{@inheritDoc}*/
		@Override
		public File call() throws Exception {
			// The input stream is registered too, so the copy takes ownership of it and closes it
			// even if copying fails.
			Closer aCloser = Closer.create();

			aCloser.register(mInputStream);
			FileOutputStream aOutputStream = aCloser.register(new FileOutputStream(mFile));

			try {
				ByteStreams.copy(mInputStream, aOutputStream);

				return mFile;
			}
			finally {
				aCloser.close();
			}
		}
	}

	/**
	 * <p>Copy a statement iteration and any associated context into a file.</p>
	 *
	 */
	private static final class CopyIter implements Callable<File> {

		private final StatementIteration<? extends Exception> mIter;

		private final RDFFormat mOutputFormat;

		private final File mFile;

		// set from the cancelling thread, read by the copying thread
		private volatile boolean mCanceled = false;

		private CopyIter(StatementIteration theIter, RDFFormat theOutputFormat) throws IOException {
			mIter = theIter;
			mOutputFormat = theOutputFormat;
			// Created in the constructor so that an IOException reaches the caller of create
			// rather than the future.
			mFile = File.createTempFile("data", ".scr");
		}

		public void cancel() {
			mCanceled = true;
		}

		/**{@inheritDoc}*/
		@Override
		public File call() throws Exception {
			OutputStream aOutput = new FileOutputStream(mFile);
			RDFWriter aWriter = Rio.createWriter(mOutputFormat, aOutput);
			try {
				aWriter.startRDF();

				// The flag is checked before each statement, so cancellation takes effect between
				// statements and never inside a write.
				while (!mCanceled && mIter.hasNext()) {
					aWriter.handleStatement(mIter.next());
				}

				aWriter.endRDF();
			}
			catch (RDFHandlerException e) {
				if (!mFile.delete()) {
					mFile.deleteOnExit();
				}

				throw new IOException("Could not create a copy of the iteration", e);
			}
			catch (Exception e) {
				if (!mFile.delete()) {
					mFile.deleteOnExit();
				}

				throw new IOException("There was an error consuming the input iteration", e);
			}
			finally {
				// The output is closed before the iteration. An error while closing the iteration
				// is only logged, so it cannot replace the result or an exception already thrown.
				aOutput.close();
				try {
					mIter.close();
				} 
				catch (Exception e) {
					LOGGER.info("There was an error closing an iteration after caching its results: ", e);
				}
			}

			return mFile;
		}
	}
}
