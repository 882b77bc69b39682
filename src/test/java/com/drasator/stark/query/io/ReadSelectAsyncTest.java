/*
 * Writes select results as JSON into a byte array and feeds them to readSelectAsync, which reads
 * them on the pool while the caller iterates. The tests check three things: rows come back in
 * order and the end callback runs once; a truncated response surfaces as the exception the
 * caller's mapper builds; and the end callback still runs after such a failure.
 */
package com.drasator.stark.query.io;

import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.SelectQueryResultImpl;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The HTTP client reads select results while the server still sends them ({@link QueryResultParsers#readSelectAsync}).
 */
public class ReadSelectAsyncTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own pool. shutdownNow after the
	 * test interrupts any reader still running.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	@After
	public void shutdown() {
		mExecutor.shutdownNow();
	}

	private static byte[] json(final int theRows) {
		final List<BindingSet> aRows = new ArrayList<>();
		for (int i = 0; i < theRows; i++) {
			// Row i binds s to urn:s{i} and o to "o{i}", so the order can be checked from the
			// subjects alone.
			aRows.add(BindingSets.of("s", Values.iri("urn:s" + i), "o", Values.literal("o" + i)));
		}
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		QueryResultWriters.write(new SelectQueryResultImpl(ImmutableList.of("s", "o"), aRows), aOut, QueryResultFormats.JSON);
		return aOut.toByteArray();
	}

	@Test
	public void readsEverySolutionInOrderAcrossBatchesAndEndsOnce() {
		final AtomicInteger aEnds = new AtomicInteger();
		final List<String> aSubjects = new ArrayList<>();
		// The end callback counts its calls, and the mapper wraps failures in a RuntimeException.
		try (SelectQueryResult aResult = QueryResultParsers.readSelectAsync(new ByteArrayInputStream(json(5)), mExecutor, QueryResultFormats.JSON, 2,
		                                                                     new DummyCancellationPoint(), aEnds::incrementAndGet, RuntimeException::new)) {
			assertEquals(Arrays.asList("s", "o"), aResult.variables());
			aResult.forEachRemaining(theRow -> aSubjects.add(theRow.value("s").get().toString()));
		}
		assertEquals(Arrays.asList("urn:s0", "urn:s1", "urn:s2", "urn:s3", "urn:s4"), aSubjects);
		// After iteration and the close by try-with-resources, the end callback has run exactly
		// once.
		assertEquals(1, aEnds.get());
	}

	@Test
	public void aBrokenResponseIsThrownAsTheClientMapsIt() {
		final byte[] aJson = json(3);
		// Dropping the last 20 bytes leaves the JSON unterminated, so parsing must fail partway
		// through.
		final byte[] aCut = Arrays.copyOf(aJson, aJson.length - 20);

		try (SelectQueryResult aResult = QueryResultParsers.readSelectAsync(new ByteArrayInputStream(aCut), mExecutor, QueryResultFormats.JSON, 1,
		                                                                     new DummyCancellationPoint(), () -> {}, e -> new IllegalStateException("server error", e))) {
			while (aResult.hasNext()) {
				aResult.next();
			}
			// fail throws an AssertionError, which the catch below does not take, so a read that
			// ends normally fails the test.
			fail("a cut response must not read as complete");
		}
		catch (IllegalStateException e) {
			assertEquals("server error", e.getMessage());
		}
	}

	@Test
	public void aBrokenResponseIsStillReleased() {
		final AtomicInteger aEnds = new AtomicInteger();
		final byte[] aJson = json(3);
		try (SelectQueryResult aResult = QueryResultParsers.readSelectAsync(new ByteArrayInputStream(Arrays.copyOf(aJson, aJson.length - 20)), mExecutor, QueryResultFormats.JSON, 1,
		                                                                     new DummyCancellationPoint(), aEnds::incrementAndGet, IllegalStateException::new)) {
			while (aResult.hasNext()) {
				aResult.next();
			}
			fail("a cut response must not read as complete");
		}
		catch (IllegalStateException e) {
			// The catch runs after try-with-resources has closed the result, so this count
			// includes any call made by close. Exactly one call is expected.
			assertEquals(1, aEnds.get());
		}
	}
}
