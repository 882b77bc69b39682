package com.selrobex.drasator.virtual.vega.elasticsearch;

/**
 * Property keys read by ElasticsearchDataSource. REST_URLS being present is also what lets the
 * factory create a source. INDEXES entries are not trimmed.
 */
public class ElasticsearchOptions {

	/**
	 * Whitespace separated list of urls for the nodes in the cluster
	 * that the data source should connect to.
	 */
	public static final String REST_URLS = "elasticsearch.rest.urls";

	/**
	 * Comma separated list of indexes available in the targeted
	 * elasticsearch cluster. If specified, the data source will
	 * pick them directly instead of listing all of the available
	 * indexes.
	 */
	public static final String INDEXES = "elasticsearch.indexes";

	/**
	 * Optional username used to authenticate against the target cluster.
	 */
	public static final String USERNAME = "elasticsearch.username";

	/**
	 * Optional password for a given username.
	 */
	public static final String PASSWORD = "elasticsearch.password";
}
