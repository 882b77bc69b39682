/*
 * Indexes three literal documents in an in-memory Lucene directory, commits, then runs one keyword
 * search and checks the hit count, order and scores.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.search.InternalSearchResult;
import com.selrobex.drasator.search.Waldo;
import com.drasator.stark.Values;

import java.util.List;

import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DocumentSearchIndexTest {

	@Test
	public void hitsAreRankedByScore() throws Exception {
		// RAMDirectory keeps the index in memory; try-with-resources closes the index after the
		// finally block has closed the connection.
		try (DocumentSearchIndex aIndex = DocumentSearchIndex.create(new RAMDirectory(), SearchLimit.UNLIMITED, Waldo.DEFAULT_ANALYZER_FACTORY, Options.empty())) {
			final DocumentSearchIndexConnection aConn = (DocumentSearchIndexConnection) aIndex.openConnection();
			try {
				aConn.begin();
				aConn.addDocument(WaldoFields.document(1, Values.literal("a report on the weather in the mountains")));
				aConn.addDocument(WaldoFields.document(2, Values.literal("mountains, mountains and more mountains")));
				aConn.addDocument(WaldoFields.document(3, Values.literal("a recipe for bread")));
				aConn.commit();

				// The search runs after the commit, on the three documents added above.
				final List<InternalSearchResult> aHits = aConn.searchable(Options.empty()).search("mountains", 0, 10);

				// Document 3 lacks the word, so only documents 1 and 2 match.
				assertEquals(2, aHits.size());
				// Document 2 repeats the word three times in a shorter text, so it outranks
				// document 1, which has it once.
				assertEquals(2, aHits.get(0).getId());
				assertEquals(1, aHits.get(1).getId());
				// Strictly greater, so equal scores would fail even with the hits in the right
				// order.
				assertTrue(aHits.get(0).getScore() > aHits.get(1).getScore());
			}
			finally {
				aConn.close();
			}
		}
	}
}
