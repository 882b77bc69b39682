package com.selrobex.drasator.search;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;

/**
 * Configuration properties for the search index.
 */
public final class SearchIndexOptions {

	/**
	 * Empty options, so every lookup falls back to the Option's own default.
	 */
	public static final Options DEFAULTS = Options.empty();

	/**
	 * Option for enabling/disabling leading wildcard search.
	 */
	public static final String PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED = "search.wildcard.search.enabled";

	/**
	 * The default number of results to return from a search
	 */
	public static final String PROPERTY_DEFAULT_LIMIT = "search.default.limit";

	/**
	 * A {@link Boolean} option indicating whether leading wildcard search should be enabled
	 */
	public static final Option<Boolean> LEADING_WILDCARD_SEARCH_ENABLED = Option.create(PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED, false);

	/**
	 * Defaults to -1, the same value as Searchable.NO_LIMIT, so searches are unbounded unless a
	 * limit is configured.
	 */
	public static final Option<Integer> DEFAULT_LIMIT = Option.create(PROPERTY_DEFAULT_LIMIT, -1);

	/**
	 * The name of the search index.
	 */
	public static final Option<String> NAME = Option.create("search.name");

	/**
	 * Automatically upgrade the search index if previous version is found.
	 */
	public static final Option<Boolean> AUTO_UPGRADE = Option.create("search.auto.upgrade", true);

	/**
	 * The RDF datatypes for literals that should be indexed.
	 */
	public static final Option<Collection<IRI>> INDEX_DATATYPES = Option.create("search.index.datatypes", ImmutableSet.of(Datatype.STRING.iri(), RDF.LANG_STRING));

	/**
	 * Boolean option, enabled unless set to false.
	 */
	public static final Option<Boolean> MMAP = Option.create("search.mmap", true);
}
