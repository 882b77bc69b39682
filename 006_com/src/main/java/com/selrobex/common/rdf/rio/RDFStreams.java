package com.selrobex.common.rdf.rio;

import com.selrobex.common.openrdf.util.GraphBuildingRDFHandler;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * Utility class for creating {@link RDFStream streams}
 */
public final class RDFStreams {

	/** We can't be instantiated */
	private RDFStreams() {
		// Also prevents instantiation through reflection.
		throw new AssertionError();
	}

	/**
	 * Create a new RDF stream for the file.
	 *
	 * @param theFile the file
	 * @return the stream
	 */
	public static RDFStreamBuilder forFile(File theFile) {
		// The file is wrapped in a one-element list.
		return forFiles(ImmutableList.of(theFile));
	}

	/**
	 * Create a new RDF stream for the files
	 *
	 * @param theFiles the files
	 * @return the stream
	 */
	public static RDFStreamBuilder forFiles(File... theFiles) {
		return forFiles(Arrays.asList(theFiles));
	}

	/**
	 * Create a new RDF stream for the files
	 *
	 * @param theFiles the files
	 * @return the stream
	 */
	public static RDFStreamBuilder forFiles(Iterable<File> theFiles) {
		return new RDFStreamBuilder(theFiles);
	}

	/**
	 * Create a new RDF stream for the input stream
	 *
	 * @param theStream the stream
	 * @return the stream
	 */
	public static RDFStreamBuilder forStream(InputStream theStream) {
		return new RDFStreamBuilder(theStream);
	}

	/**
	 * Return true if an iterable of streams has any stream with a context
	 *
	 * @param theStreams the streams
	 * @return true if one or more have a context
	 */
	public static boolean hasContext(Iterable<RDFStream> theStreams) {
		// Returns false for an empty iterable.
		return Iterables.any(theStreams, HAS_CONTEXT);
	}

	/**
	 * Predicate for testing if the stream has a context
	 */
	private static final Predicate<RDFStream> HAS_CONTEXT = new Predicate<RDFStream>() {
		@Override
		public boolean apply(RDFStream theStream) {
			return theStream.hasContext();
		}
	};

	/**
	 * A value which can be used to represent a stream which should not be parsed
	 */
	public static final RDFStream EMPTY = new RDFStreamBase();

	/**
	 * Streams are parsed one after another into the same handler, in list order. The first
	 * exception stops the loop, and later streams are not parsed.
	 */
	public static void parse(List<RDFStream> theStreams, RDFHandler theHandler)
			throws RDFParseException, IOException, RDFHandlerException{
		for (RDFStream aRDFStream : theStreams) {
			aRDFStream.parse(theHandler);
		}
	}

	/**
	 * All statements from every stream are gathered into one graph.
	 */
	public static Graph parse(List<RDFStream> theStreams)
			throws RDFParseException, IOException, RDFHandlerException{
		GraphBuildingRDFHandler aHandler = new GraphBuildingRDFHandler();
		parse(theStreams, aHandler);
		return aHandler.getGraph();
	}
}
