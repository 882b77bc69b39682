package com.selrobex.drasator;

import com.drasator.stark.Values;

import org.junit.Test;

/**
 * Stored queries written to RDF (StoredQueryIO.toRDF) as they are read back by fromRDF.
 */
public class StoredQueryIOTest {

	@Test(expected = IllegalArgumentException.class)
	public void schemaAnnotationIsRefusedOnWrite() {
		// read back, it would become the query's schema
		StoredQueryIO.toRDF(ImmutableStoredQuery.builder().name("q").database("db").creator("admin").query("select * {?s ?p ?o}")
		                                        .annotation(StoredQueryIO.Vocabulary.querySchema, Values.literal("other"))
		                                        .build());
	}
}
