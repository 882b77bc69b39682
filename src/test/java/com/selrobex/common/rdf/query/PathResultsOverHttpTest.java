/*
 * Checks that path results survive being written as tuples and parsed back as paths. A list of
 * paths is wrapped as a path result, turned into a tuple result and written to bytes as JSON.
 * Those bytes are then parsed asynchronously on a single-thread executor, and the tuples are
 * turned back into paths. The two sides are compared hop by hop: each path is reduced to its start
 * node followed by the end node of each edge. A fresh path result is built for the comparison
 * because writing consumed the first one.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultParsers;
import com.drasator.stark.query.io.QueryResultWriters;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Path query results go from server to client as tuples ({@link PathsAsTupleQueryResult}) and are read back as paths
 * ({@link TuplesAsPathQueryResult}).
 */
public class PathResultsOverHttpTest {

	private static Edge edge(final String theStart, final String theEnd) {
		// Each edge is one binding set with a "start" and an "end" variable, and both are IRIs.
		return new ImmutableEdge("start", "end", BindingSets.of("start", Values.iri(theStart), "end", Values.iri(theEnd)));
	}

	/**
	 * Turns each path into its start node followed by every edge's end, so urn:a→urn:b→urn:c
	 * becomes [urn:a, urn:b, urn:c].
	 */
	private static List<List<Value>> hops(final PathQueryResult thePaths) {
		final List<List<Value>> aHops = new ArrayList<>();
		thePaths.forEachRemaining(thePath -> {
			final List<Value> aNodes = new ArrayList<>();
			aNodes.add(thePath.getStart());
			thePath.getEdges().forEach(theEdge -> aNodes.add(theEdge.getEnd()));
			aHops.add(aNodes);
		});
		return aHops;
	}

	/**
	 * Wraps the paths with "start" as start variable, "end" as end variable and both as the full
	 * variable list; the close action does nothing.
	 */
	private static PathQueryResult paths(final List<Path> thePaths) {
		return new IteratorAsPathQueryResult(CloseableIterator.toCloseable(thePaths.iterator()), ImmutableList.of("start"), ImmutableList.of("end"),
		                                     ImmutableList.of("start", "end"), () -> {});
	}

	@Test
	public void pathsWrittenByTheServerAreReadBackByTheClient() throws Exception {
		final List<Path> aPaths = ImmutableList.of(new ImmutablePath(ImmutableList.of(edge("urn:a", "urn:b"), edge("urn:b", "urn:c"))),
		                                           new ImmutablePath(ImmutableList.of(edge("urn:a", "urn:d"))));

		final ExecutorService aExecutor = Executors.newSingleThreadExecutor();
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		// The tuple result is consumed as it is written, so the paths have to be rebuilt for the
		// comparison.
		QueryResultWriters.write(new PathsAsTupleQueryResult(paths(aPaths)), aOut, QueryResultFormats.JSON);

		// The parser reads the JSON on aExecutor; the try-with-resources closes the parsed result
		// once the comparison is done.
		try (PathQueryResult aRead = new TuplesAsPathQueryResult(
				QueryResultParsers.readSelectAsync(new ByteArrayInputStream(aOut.toByteArray()), aExecutor,
				                                   QueryResultFormats.JSON, 1024, new DummyCancellationPoint(), () -> {}, RuntimeException::new))) {
			// The expected side is [[a,b,c],[a,d]], taken from a fresh wrapper over the same
			// paths.
			assertEquals(hops(paths(aPaths)), hops(aRead));
		}
		finally {
			// shutdownNow runs in finally, so the parser thread is stopped even when the assertion
			// fails.
			aExecutor.shutdownNow();
		}
	}
}
