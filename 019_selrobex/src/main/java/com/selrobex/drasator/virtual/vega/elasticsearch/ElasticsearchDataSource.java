/*
 * Connects to an Elasticsearch cluster over REST and exposes its indexes to Calcite as tables
 * under one root schema. When the source is available, the constructor builds a RestClient from
 * the whitespace-separated URLs and optional basic credentials, then registers an
 * ElasticsearchSchema over either the configured index list or the cluster's own index listing. If
 * setup fails after the client is built, the client is closed before the error is rethrown. An
 * unavailable source holds no client and no schema. The nested factory builds available sources
 * and falls back to unavailable ones when construction fails under the conditions it checks.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.ElasticsearchSchema;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.Frameworks;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchDataSource extends AbstractDataSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchDataSource.class);

	/**
	 * Client connected to elasticsearch cluster.
	 */
	private final RestClient mRestClient;

	/**
	 * schema used by current data source to expose dataset indexes as
	 * tables that can be queried by vega.
	 */
	private final SchemaPlus mRootSchema;

	/**
	 * Creates a new instance of {@link ElasticsearchDataSource}
	 */
	private ElasticsearchDataSource(final String theName,
	                                final Properties theOptions,
	                                final boolean theSharable,
	                                final boolean theAvailable) {

		super(theName, theOptions, theSharable, theAvailable);

		// Only an available source contacts the cluster; the else branch leaves both fields null,
		// so getRootSchema and getConnection return null for it.
		if (theAvailable) {
			final String connectionString = theOptions.getProperty(ElasticsearchOptions.REST_URLS);
			// The value is trimmed before splitting on runs of whitespace, so URLs separated by a
			// space and a newline, with trailing blanks, give exactly two hosts and no empty
			// entry.
			final HttpHost[] hosts = Arrays.stream(connectionString.trim().split("\\s+"))
			                               .map(HttpHost::create)
			                               .toArray(HttpHost[]::new);
			final RestClientBuilder builder = RestClient.builder(hosts);
			final String username = theOptions.getProperty(ElasticsearchOptions.USERNAME);
			final String password = theOptions.getProperty(ElasticsearchOptions.PASSWORD);

			// Rejects a username without a password, or the reverse, before any client setting
			// uses them, so past this call both are set or both are null.
			validateCredentials(username, password);

			if (username != null) {
				final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(AuthScope.ANY,
				                                   new UsernamePasswordCredentials(username, password));

				// Every request of the built client uses these credentials, for any host and
				// realm, since the provider is scoped to AuthScope.ANY.
				builder.setHttpClientConfigCallback(httpClientBuilder ->
					 httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
			}

			this.mRestClient = builder.build();

			try {
				// Each unique-key entry is split at its first dot into index and field:
				// "orders.id" gives ("orders", "id"), "a.b.c" gives ("a", "b.c"), and a name with
				// no dot gives ("", name).
				final Map<String, Set<Set<String>>> uniqueKeys =
					DataSourceOptions.getUniqueKeySets(theOptions,
					                                   s -> s.contains(".") ? Pair.create(s.substring(0, s.indexOf('.')), s.substring(s.indexOf('.') + 1))
					                                                        : Pair.create("", s));
				// Passing false creates a Calcite root schema without the built-in metadata
				// schema, so its only sub-schema is the one added below.
				this.mRootSchema = Frameworks.createRootSchema(false);
				final String indexesProp = theOptions.getProperty(ElasticsearchOptions.INDEXES);
				final Iterable<String> indexStrings;
				// With no configured list, the cluster is asked for its indexes, which is a
				// network call made during construction.
				if (indexesProp == null) {
					indexStrings = listIndexesFromElastic();
				}
				else {
					// Entries are not trimmed, so "a, b" yields "a" and " b"; the Set built next
					// drops repeated names.
					indexStrings = Splitter.on(",").split(indexesProp);
				}

				final Set<String> indexes = Sets.newHashSet(indexStrings);
				// Every index goes into a single sub-schema named "_DEFAULT_", so getSchemas
				// yields just that one name.
				mRootSchema.add("_DEFAULT_",
				                new ElasticsearchSchema(mRestClient, new ObjectMapper(), indexes, uniqueKeys));
			}
			catch (RuntimeException e) {
				// Closes the client already built, attaching any close failure to e as suppressed,
				// so a failed construction leaves no open connection behind.
				AutoCloser.closeSuppressedBy(e, mRestClient);
				throw e;
			}
		}
		else {
			this.mRestClient = null;
			this.mRootSchema = null;
		}
	}

	/**
	 * Credentials are all-or-nothing: exactly one of the two being null is rejected, naming the
	 * missing property.
	 */
	private void validateCredentials(final String username, final String password) {
		if (username == null && password != null) {
			throw new IllegalArgumentException("Missing value for elasticsearch.username property");
		}

		if (username != null && password == null) {
			throw new IllegalArgumentException("Missing value for elasticsearch.password property");
		}
	}

	private Set<String> listIndexesFromElastic() {
		final String endpoint = "/_cat/indices?h=index";
		final Request request = new Request("GET", endpoint);

		try {
			final Response response = mRestClient.performRequest(request);
			// With h=index the cat API returns one index name per line; names starting with
			// ".kibana" are dropped, and the reader is closed whether or not reading succeeds.
			try (final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
				return reader.lines()
				             .filter(index -> !index.startsWith(".kibana"))
				             .collect(Collectors.toSet());
			}
		}
		catch (IOException e) {
			// Wrapped unchecked so the constructor's RuntimeException handler closes the client
			// and the factory can mark the source unavailable.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns root schema used by the data source.
	 */
	SchemaPlus getRootSchema() {
		return mRootSchema;
	}

	/**
	 * Retuns list of available sub-schemas.
	 */
	Iterable<String> getSchemas() {
		return mRootSchema.getSubSchemaNames();
	}

	@Override
	public void close() throws Exception {
		// The superclass is closed first, then the client, which is null only for unavailable
		// sources.
		super.close();
		// unavailable data sources have no client
		if (mRestClient != null) {
			mRestClient.close();
		}
	}

	public RestClient getConnection() {
		return getConnection(RestClient.class);
	}

	@Override
	public <T> T getConnection(final Class<T> clazz) {
		// Returns null for an unavailable source; a class that RestClient cannot be cast to throws
		// ClassCastException.
		return clazz.cast(mRestClient);
	}

	@Override
	public IRI getType() {
		return Vocab.TYPE;
	}

	/**
	 * Factory responsible to create {@link ElasticsearchDataSource} instances.
	 */
	public static class ElasticsearchDataSourceFactory implements DataSourceFactory {

		@Inject
		public ElasticsearchDataSourceFactory() {
		}

		@Override
		public IRI loadsEntitiesOfType() {
			return Vocab.TYPE;
		}

		@Override
		public boolean canCreate(final Properties theOptions) {
			// Only the presence of the URL key is checked; a bad URL or missing credential
			// surfaces later in create.
			return theOptions.containsKey(ElasticsearchOptions.REST_URLS);
		}
		public static ElasticsearchDataSource createUnavailable(final DataSourceFactory.Prototype theProto,
		                                                        final RuntimeException theEx) {
			// The constructor called with available false reads no options and builds no client,
			// so this fallback cannot fail for the same reason as the original attempt.
			LOGGER.warn("Failed to initialize Elasticsearch data source " + theProto.name + ". Marking unavailable.", theEx);

			return new ElasticsearchDataSource(theProto.name,
			                                   theProto.options,
			                                   theProto.sharable,
			                                   false);
		}

		@Override
		public ElasticsearchDataSource create(final String theName,
		                                      final Properties theOptions,
		                                      final boolean theSharable) {
			try {
				return new ElasticsearchDataSource(theName, theOptions, theSharable, true);
			}
			catch (RuntimeException ex) {
				// Without the allow-unavailable option, any construction failure, including an
				// unreachable cluster during index listing, reaches the caller.
				if (VirtualGraphOptions.isAllowUnavailable(theOptions)) {
					return createUnavailable(new DataSourceFactory.Prototype(theName,theSharable, false, theOptions), ex);
				}
				else {
					throw ex;
				}
			}
		}

		@Override
		public ElasticsearchDataSource fromRdf(final IRI theEntityName,
		                                       final StatementsIndex theStatementsIndex,
		                                       final Set<ToRdf> theDeps) {
			// Takes no dependencies, and any construction failure here always yields an
			// unavailable source, whatever the options say.
			Preconditions.checkArgument(theDeps.isEmpty());
			final DataSourceFactory.Prototype proto = DataSourceFactory.Prototype.fromRdf(theEntityName, theStatementsIndex);
			try {
				return new ElasticsearchDataSource(proto.name, proto.options, proto.sharable, proto.available);
			}
			catch (RuntimeException e) {
				return createUnavailable(proto, e);
			}
		}
	}

	public static class Vocab {
		public static final String NS = "http://system.vendor.example/registry/elasticsearchDataSource/";

		public static final IRI TYPE = Values.iri("http://system.vendor.example/registry/", "ElasticsearchDataSource");

	}
}
