package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.AutoCloser;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFHandlers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility methods related to {@link RDFStream} instances.
 */
public final class RDFStreams {

	/**
	 * Estimate of how many bytes per statement, for progress calculation only
	 * You might fine tune this number based on the input you normally load
	 */
	public static long BYTE_PER_STATEMENT = 80;

	private RDFStreams() {
		// This class only holds static helpers and cannot be instantiated.
		throw new AssertionError();
	}

	/*
	 * Builders
	 */

	/**
	 * Returns an {@link RDFStreamBuilder} for a single file
	 */
	public static RDFStreamBuilder forFile(Path theFile) {
		return forFiles(ImmutableList.of(theFile));
	}

	/**
	 * Returns an {@link RDFStreamBuilder} for a list of files
	 * If the {@link Path} is a directory, RDFStream is created for each file in the directory.
	 */
	public static RDFStreamBuilder forFiles(Path... theFiles) {
		return forFiles(Arrays.asList(theFiles));
	}

	public static RDFStreamBuilder forFiles(Collection<Path> theFiles) {
		return new RDFStreamBuilder(theFiles);
	}

	/**
	 * Returns an {@link RDFStreamBuilder} for an {@link InputStream}
	 */
	public static RDFStreamBuilder forStream(InputStream theStream) {
		return new RDFStreamBuilder(theStream);
	}

	/**
	 * Returns an {@link RDFStream} for an {@link Iterable} of {@link Statement statement}s
	 */
	public static RDFStream forStatements(Iterable<Statement> theStatements, Resource theContext) {
		// The size is known only for a Collection; -1 marks it as unknown.
		int aSize = theStatements instanceof Collection ? ((Collection) theStatements).size() : -1;
		return new IterationStream(theStatements.iterator(), theContext, aSize);
	}

	/**
	 * Returns an {@link RDFStream} for an {@link Iterator} of {@link Statement statement}s
	 */
	public static RDFStream forStatements(Iterator<Statement> theStatements, Resource theContext) {
		return new IterationStream(theStatements, theContext, -1);
	}

	/*
	 * Statistics
	 */

	/**
	 * Returns true if at least one stream has a {@link RDFStream#hasContext() context}
	 */
	public static boolean hasContext(Iterable<RDFStream> theStreams) {
		return Iterables.any(theStreams, HAS_CONTEXT);
	}

	/**
	 * Returns the sum of {@link RDFStream#length() length}s for available streams, 0 otherwise;
	 */
	public static long length(Iterable<RDFStream> theStreams) {
		long aLength = 0;
		for (RDFStream aStream : theStreams) {
			aLength += aStream.length();
		}
		return aLength;
	}

	/**
	 * A very rough estimate of triples in the streams. The number could be far off because of the compression.
	 */
	public static long estimatedCount(Iterable<RDFStream> theStreams) {
		long aLength = 0;
		for (RDFStream aStream : theStreams) {
			aLength += aStream.estimatedCount();
		}
		return aLength;
	}

	/*
	 * Misc
	 */

	/**
	 * Format the exception to a human-readable &amp; consistent manner
	 */
	public static String formatParseException(RDFStream theStream, Exception theError) {
		String aMessage = theError.getMessage() != null ? theError.getMessage() : theError.toString();

		if (theError instanceof NoSuchFileException) {
			aMessage = String.format("No such file or directory: %s", ((NoSuchFileException) theError).getFile());
		}

		// EMPTY is matched by identity, and so is null; either gives the bare message. Otherwise
		// the stream name is prefixed, as in "data.ttl: message".
		return theStream == null || theStream == EMPTY ? aMessage : (theStream.getName() + ": " + aMessage);
	}

	private static final Predicate<RDFStream> HAS_CONTEXT = new Predicate<RDFStream>() {
		@Override
		public boolean apply(RDFStream theStream) {
			return theStream.hasContext();
		}
	};

	/**
	 * Instance for an empty stream
	 */
	public static final RDFStream EMPTY = new RDFStreamBase();

	/**
	 * Each stream's parse drives the handler itself, so a stream that calls start and end does so
	 * once per stream, not once overall as in RDFStreamBuilder.parse. Streams are not closed here.
	 */
	public static void parse(List<RDFStream> theStreams, RDFHandler theHandler) throws InvalidRDF, IOException {
		for (RDFStream aRDFStream : theStreams) {
			aRDFStream.parse(theHandler);
		}
	}

	public static Set<Statement> parse(List<RDFStream> theStreams) throws InvalidRDF, IOException {
		// The result is a set, so statements repeated within or across streams appear once.
		CollectingRDFHandler<Set<Statement>> aHandler = RDFHandlers.toSet();

		parse(theStreams, aHandler);

		return aHandler.result();
	}

	/*
	 * Internal implementations.
	 */

	private static class IterationStream implements RDFStream {

		private final Iterator<Statement> mStatements;

		private final Resource mContext;

		/**
		 * Total number of statements
		 * Fake for the unknown. A count greater than the total statements will result in the total being reported
		 */
		private final int mTotalCount;

		private final boolean mCountUnknown;

		/**
		 * Position of where we are in the stream
		 */
		private int mCurrentCount;

		public IterationStream(Iterator<Statement> theStatements, Resource theContext, int theSize) {
			mStatements = theStatements;
			// The default graph is normalised to null, as in the file streams.
			mContext = theContext == Values.DEFAULT_GRAPH ? null : theContext;

			mCountUnknown = theSize < 0;
			// An unknown size uses 100 as a placeholder total so progress has a denominator. With
			// 250 statements, bytesRead caps at 100 × 80 = 8,000, equal to length.
			mTotalCount = mCountUnknown ? 100 : theSize;
			mCurrentCount = 0;
		}

		@Override
		public void close() throws IOException {
			try {
				// Only an iterator that is AutoCloseable holds anything to release.
				if (mStatements instanceof AutoCloseable) {
					AutoCloser.close((AutoCloseable) mStatements);
				}
			}
			catch (Throwable e) {
				// IOException and unchecked throwables are rethrown as they are; any other checked
				// exception is wrapped.
				Throwables.propagateIfPossible(e, IOException.class);
				throw new IOException(e);
			}
		}

		@Override
		public void parse(RDFHandler theHandler) throws IOException, InvalidRDF {
			try {
				theHandler.start();

				while (mStatements.hasNext()) {
					// The iterator is consumed once, so a second parse delivers only start and
					// end.
					mCurrentCount++;
					theHandler.handle(mStatements.next());
				}

				// Forces bytesRead to equal length after a full pass, even when the placeholder
				// total was smaller or larger than the real count.
				mCurrentCount = mTotalCount;

				theHandler.end();
			}
			catch (Throwable e) {
				Throwables.propagateIfPossible(e, IOException.class);
				Throwables.propagateIfInstanceOf(e, InvalidRDF.class);
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public boolean hasContext() {
			// This is true even when mContext is null.
			return true;
		}

		@Override
		public String getName() {
			return String.format("Memory stream (%s triples)", mCountUnknown ? "?" : mTotalCount);
		}

		@Override
		public Resource getContext() {
			return mContext;
		}

		@Override
		public long bytesRead() {
			// The int is widened to long before multiplying, so large counts do not overflow.
			return Math.min(mCurrentCount, mTotalCount) * BYTE_PER_STATEMENT;
		}

		@Override
		public long length() {
			return mTotalCount * BYTE_PER_STATEMENT;
		}

		@Override
		public long estimatedCount() {
			return mTotalCount;
		}
	}
}
