/*
 * Tests the default move, list, update and rename of StoredQueries over a map-backed store that
 * gives only clear, add, get, remove and iteration. Each test starts from a fixture with q1 under
 * a/b, q2 under a and q3 under c, or builds its own store.
 */
package com.selrobex.drasator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of moving and renaming stored queries (StoredQueries' defaults over get/add/remove).
 */
public class StoredQueriesTest {

	/** Stored queries kept by name in a map: only the primitives, the rest comes from StoredQueries. */
	private static class MapStoredQueries implements StoredQueries {
		/**
		 * A TreeMap keyed by name, so iteration runs in name order, which listIncludesSubPaths
		 * relies on for q1 before q2.
		 */
		private final Map<String, StoredQuery> mQueries = new TreeMap<>();

		@Override
		public void clear() {
			mQueries.clear();
		}

		@Override
		public void add(final StoredQuery theQuery) {
			// putIfAbsent returns the query already held, so a duplicate name throws and leaves
			// the first query in place.
			if (mQueries.putIfAbsent(theQuery.getName(), theQuery) != null) {
				throw new DrasatorException("exists: " + theQuery.getName());
			}
		}

		@Override
		public StoredQuery get(final String theName) {
			return mQueries.get(theName);
		}

		@Override
		public void remove(final String theName) {
			mQueries.remove(theName);
		}

		@Override
		public Iterator<StoredQuery> iterator() {
			// Iterates a copy, because the defaults may add or remove while iterating and the
			// TreeMap's own iterator is fail-fast.
			return new ArrayList<>(mQueries.values()).iterator();
		}
	}

	private static StoredQuery query(final String theName, final String... thePath) {
		return ImmutableStoredQuery.builder().name(theName).path(List.of(thePath)).database("db").creator("admin")
		                           .query("select * {?s ?p ?o}").build();
	}

	private static MapStoredQueries queries() {
		final MapStoredQueries aQueries = new MapStoredQueries();
		aQueries.add(query("q1", "a", "b"));
		aQueries.add(query("q2", "a"));
		aQueries.add(query("q3", "c"));
		return aQueries;
	}

	@Test
	public void moveOfAQueryKeepsItsNameUnderTheNewPath() {
		final MapStoredQueries aQueries = queries();
		// The source is a path ending in the query's name: a/b/q1 moves to x/y and keeps the name
		// q1.
		aQueries.move("a/b/q1", "x/y");
		assertEquals(List.of("x", "y"), aQueries.get("q1").getPath());
		assertEquals(List.of("a"), aQueries.get("q2").getPath());
	}

	@Test
	public void moveOfADirectoryMovesTheQueriesUnderIt() {
		final MapStoredQueries aQueries = queries();
		// A directory move swaps the prefix: a/b becomes z/b, a becomes z, and c is left alone.
		aQueries.move("a", "z");
		assertEquals(List.of("z", "b"), aQueries.get("q1").getPath());
		assertEquals(List.of("z"), aQueries.get("q2").getPath());
		assertEquals(List.of("c"), aQueries.get("q3").getPath());
	}

	@Test(expected = DrasatorException.class)
	public void moveOfNothingFails() {
		// No query or directory is at this path, so the move throws.
		queries().move("nowhere", "z");
	}

	@Test
	public void listIncludesSubPaths() {
		final List<String> aNames = new ArrayList<>();
		queries().list(Optional.of("a")).forEach(q -> aNames.add(q.getName()));
		assertEquals(List.of("q1", "q2"), aNames);
	}

	@Test
	public void failedUpdateKeepsTheOldQuery() {
		// Refuses any add whose path contains "bad", which makes update's re-add fail.
		final MapStoredQueries aQueries = new MapStoredQueries() {
			@Override
			public void add(final StoredQuery theQuery) {
				if (theQuery.getPath().contains("bad")) {
					throw new DrasatorException("refused");
				}
				super.add(theQuery);
			}
		};
		aQueries.add(query("q1", "a"));
		try {
			aQueries.update(query("q1", "bad"));
		}
		catch (DrasatorException e) {
			// expected
		}
		// The failed update still leaves q1 at its old path.
		assertEquals(List.of("a"), aQueries.get("q1").getPath());
	}

	@Test
	public void renameReplacesTheName() {
		final MapStoredQueries aQueries = queries();
		// The old name is gone and the path c carries over to q4.
		aQueries.rename("q3", "q4");
		assertTrue(aQueries.get("q3") == null);
		assertEquals(List.of("c"), aQueries.get("q4").getPath());
	}
}
