/*
 * Constants here are the RDF terms a test suite file is written with: TEST types each test,
 * DEFAULTS names the block of suite-wide settings, INCLUDE points to a child suite file, and the
 * remaining IRIs are predicates for single test settings.
 */
package com.selrobex.drasator.api.test;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * RDF vocabulary for Test files / instances
 */

public final class TestVocab {

	/**
	 * Each IRI below spells out this prefix in full instead of building on NS, so changing NS
	 * alone would not move them.
	 */
	public static final String NS = "tag:drasator:api:test:";

	public static final IRI TEST = Values.iri("tag:drasator:api:test:Test");

	/**
	 * Used as a subject rather than a predicate: the suite's default settings are written as
	 * statements about it.
	 */
	public static final IRI DEFAULTS = Values.iri("tag:drasator:api:test:defaults");

	public static final IRI SERVER = Values.iri("tag:drasator:api:test:server");

	public static final IRI DATABASE = Values.iri("tag:drasator:api:test:database");

    public static final IRI REASONING = Values.iri("tag:drasator:api:test:reasoning");

    /**
     * Its object is a string literal holding the child suite file's path relative to the including
     * suite's directory.
     */
    public static final IRI INCLUDE = Values.iri("tag:drasator:api:test:include");

	public static final IRI QUERY_FILE = Values.iri("tag:drasator:api:test:queryFile");

    public static final IRI QUERY_STRING = Values.iri("tag:drasator:api:test:queryString");

    public static final IRI QUERY_STORED = Values.iri("tag:drasator:api:test:queryStored");

    public static final IRI RESULT_FILE = Values.iri("tag:drasator:api:test:resultFile");

    public static final IRI RESULT_COUNT = Values.iri("tag:drasator:api:test:resultCount");

    public static final IRI RESULT_ORDERED = Values.iri("tag:drasator:api:test:resultOrdered");

	public static final IRI EXPECTED_TIME = Values.iri("tag:drasator:api:test:expectedTime");

	public static final IRI FAILURE_THRESHOLD = Values.iri("tag:drasator:api:test:failureThreshold");

	public static final IRI WARMUPS = Values.iri("tag:drasator:api:test:warmups");

	public static final IRI RUNS = Values.iri("tag:drasator:api:test:runs");

	public static final IRI IGNORE = Values.iri("tag:drasator:api:test:ignore");
}
