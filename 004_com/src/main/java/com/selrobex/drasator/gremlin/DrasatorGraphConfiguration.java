package com.selrobex.drasator.gremlin;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Strings;
import com.drasator.stark.vocabs.RDFS;

import java.util.Optional;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * Utility for building up and reading the map of configuration properties that are needed by provider specific graph
 * implementations.
 */
public final class DrasatorGraphConfiguration {

	/**
	 * The default vertex cache size for the graph computer.
	 */
	private static final long DEFAULT_COMPUTER_VERTEX_CACHE_SIZE = 5000L;

	/** The default URI for labels*/
	private static final String DEFAULT_LABEL_IRI = RDFS.LABEL.toString();

	/**
	 * Size of the transaction vertex cache.
	 */
	public final static String TX_VERTEX_CACHE_SIZE = "drasator.tx.cache.size";

	/**
	 * What named graph shall we use?
	 */
	public final static String NAMED_GRAPH = "drasator.named_graph";

	/**
	 * The server to connect to.
	 */
	public final static String CONNECTION_STRING = "drasator.connection";

	/**
	 * The user for the connection.
	 */
	public final static String USER = "drasator.user";

	/**
	 * The password for the connection.
	 */
	public final static String PASSWORD = "drasator.password";

	/**
	 * How large of a vertex cache do we want to use when running the graph computer?
	 */
	public final static String COMPUTER_VERTEX_CACHE_SIZE = "drasator.computer.cache_size";

	/**
	 * Should reasoning be enabled?
	 */
	public final static String REASONING_ENABLED = "drasator.reasoning_enabled";

	/**
	 * Is there a base IRI we need to add/remove?
	 */
	public final static String BASE_IRI = "drasator.base_iri";

	/**
	 * What IRI is used for labels?
	 */
	public final static String LABEL_IRI = "drasator.label_iri";

	/**
	 * Is the cache enabled
	 */
	public final static String CACHE_ENABLED = "drasator.cache_enabled";

	/**
	 * No public constructor for this class.
	 */
	private DrasatorGraphConfiguration() {
		// Throwing even from the private constructor blocks reflective instantiation; use the
		// static builder() and reader(...) methods instead.
		throw new UnsupportedOperationException("This class is not instantiable.");
	}

	/**
	 * Builder for creating the configuration properties of a Drasator graph.
	 */
	public static class Builder {

		/**
		 * The instance initializer seeds defaults, so build() gives a usable configuration even if
		 * no setter is called: default-context graph, computer cache size 5000 and the rdfs:label
		 * IRI.
		 */
		private final Configuration mConfiguration = new BaseConfiguration() {
			{
				// Reader.graph() returns this value unchanged unless it is overwritten.
				setProperty(Graph.GRAPH, Contexts.DEFAULT.toString());
				setProperty(COMPUTER_VERTEX_CACHE_SIZE, DEFAULT_COMPUTER_VERTEX_CACHE_SIZE);
				setProperty(LABEL_IRI, DEFAULT_LABEL_IRI);
			}
		};

		/**
		 * Instances come only from DrasatorGraphConfiguration.builder().
		 */
		private Builder() {
		}

		/**
		 * Set the named graph for the connection.
		 *
		 * @param theNamedGraph the named graph URI
		 * @return this
		 */
		public Builder namedGraph(String theNamedGraph) {
			// A null or empty value is later read back as Optional.empty() by Reader.namedGraph().
			mConfiguration.setProperty(NAMED_GRAPH, theNamedGraph);
			return this;
		}

		/**
		 * Connection string to use for the connection.
		 *
		 * @param theConnString the connection string
		 * @return this
		 */
		public Builder connectionString(String theConnString) {
			mConfiguration.setProperty(CONNECTION_STRING, theConnString);
			return this;
		}

		/**
		 * Set the username and password for the connection.
		 *
		 * @param theUser the user.
		 * @param thePassword the password
		 * @return this
		 */
		public Builder credentials(String theUser, String thePassword) {
			// A later call replaces both values together.
			mConfiguration.setProperty(USER, theUser);
			mConfiguration.setProperty(PASSWORD, thePassword);
			return this;
		}

		/**
		 * Set whether the cache is enabled.
		 *
		 * @param theCacheFlag whether the cache is enabled
		 * @return this
		 */
		public Builder cache(boolean theCacheFlag) {
			mConfiguration.setProperty(CACHE_ENABLED, theCacheFlag);
			return this;
		}

		/**
		 * Should reasoning be enabled for the graph?
		 *
		 * @param theReasoningFlag whether reasoning is enabled
		 * @return this
		 */
		public Builder reasoning(boolean theReasoningFlag) {
			mConfiguration.setProperty(REASONING_ENABLED, theReasoningFlag);
			return this;
		}

		/**
		 * Set the maximum size for the vertex cache when using the
		 * graph computer.
		 *
		 * @param theCacheSize the cache size
		 * @return this
		 */
		public Builder computerVertexCacheSize(long theCacheSize) {
			// Stored as a long; Reader falls back to 5000 only when the key is absent.
			mConfiguration.setProperty(COMPUTER_VERTEX_CACHE_SIZE, theCacheSize);
			return this;
		}

		/**
		 * Base IRI that needs to be removed/added.
		 *
		 * @param theBaseIri the base IRI
		 * @return this
		 */
		public Builder baseIRI(String theBaseIri) {
			mConfiguration.setProperty(BASE_IRI, theBaseIri);
			return this;
		}

		/**
		 * IRI to use for labels.
		 *
		 * @param theLabelIri the label IRI
		 * @return this
		 */
		public Builder labelIRI(String theLabelIri) {
			mConfiguration.setProperty(LABEL_IRI, theLabelIri);
			return this;
		}

		/**
		 * Return the configuration built.
		 *
		 * @return the configuration
		 */
		public Configuration build() {
			// The live configuration is returned, not a copy, so setter calls made after build()
			// still change it.
			return mConfiguration;
		}

		/**
		 * @see org.apache.commons.configuration.ConfigurationUtils#toString(org.apache.commons.configuration.Configuration)
		 */
		@Override
		public String toString() {
			// The output lists every property, including the defaults seeded in the initializer.
			return ConfigurationUtils.toString(mConfiguration);
		}
	}

	/**
	 * Class for reading configuration information from a configuration object.
	 */
	public static class Reader {

		private final Configuration mConfigToRead;

		private Reader(Configuration theConfiguration) {
			// A reference is kept, not a copy; later changes to the configuration show up in later
			// reads.
			mConfigToRead = theConfiguration;
		}

		/**
		 * @return the entire configuration, that is being read.
		 */
		public Configuration configuration() {
			return mConfigToRead;
		}

		/**
		 * @return the graph implementation for which the configuration applies
		 */
		public String graph() {
			return mConfigToRead.getString(Graph.GRAPH);
		}

		/**
		 * If defined, the URI of the named graph that should be used.
		 *
		 * @return The named graph, if any was set.
		 */
		public Optional<String> namedGraph() {
			// Absent and empty values both map to Optional.empty().
			String aIriStr = mConfigToRead.getString(NAMED_GRAPH, null);
			return !Strings.isNullOrEmpty(aIriStr) ? Optional.of(aIriStr) : Optional.empty();
		}

		/**
		 * The connection string for the database.
		 *
		 * @return the connection string.
		 */
		public String connectionString() {
			return mConfigToRead.getString(CONNECTION_STRING);
		}

		/**
		 * Return the username/password for the connection.
		 *
		 * @return the credentials
		 */
		public Pair<String,String> credentials() {
			// TODO how do we deal with not having any credentials?
			return Pair.create(mConfigToRead.getString(USER, "admin"), mConfigToRead.getString(PASSWORD,"admin"));
		}

		/**
		 * Is the cache enabled?
		 *
		 * @return true if the cache is enabled
		 */
		public boolean cache() {
			// When the key is absent, the cache defaults to enabled, while reasoning below
			// defaults to disabled.
			return mConfigToRead.getBoolean(CACHE_ENABLED, true);
		}

		/**
		 * Should reasoning be enabled?
		 *
		 * @return true if reasoning is enabled
		 */
		public boolean reasoning() {
			return mConfigToRead.getBoolean(REASONING_ENABLED, false);
		}

		/**
		 * Number of elements (vertices, edges, vertex-properties)
		 * to cache in the vertex cache used by the computer.
		 *
		 * @return the cache size
		 */
		public long computerVertexCacheSize() {
			// The fallback covers configurations that were not created through Builder.
			return mConfigToRead.getLong(COMPUTER_VERTEX_CACHE_SIZE, DEFAULT_COMPUTER_VERTEX_CACHE_SIZE);
		}

		/**
		 * Does the graph implementation use a base IRI?
		 *
		 * @return the base IRI, if any was set
		 */
		public Optional<String> baseIRI() {
			String aBaseIri = mConfigToRead.getString(BASE_IRI);
			// An empty string counts as unset, the same as in namedGraph().
			return Strings.isNullOrEmpty(aBaseIri) ? Optional.empty() : Optional.of(aBaseIri);
		}

		/**
		 * Return the URI to use for labels
		 *
		 * @return the label IRI
		 */
		public String labelIRI() {
			// The fallback to rdfs:label covers configurations that were not created through
			// Builder.
			return mConfigToRead.getString(LABEL_IRI, DEFAULT_LABEL_IRI);
		}

	}

	/**
	 * Gets a builder instance.
	 *
	 * @return a new builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Gets a configuration reader on the given configuration object.
	 *
	 * @param theConfiguration the configuration to read
	 * @return a reader for the configuration
	 */
	public static Reader reader(Configuration theConfiguration) {
		return new Reader(theConfiguration);
	}

	/**
	 * Validates that the configuration for a database is valid, and throws an IllegalArgumentException if it isn't
	 *
	 * @param theConfiguration the configuration to validate
	 */
	public static void assertValidConfiguration(final Configuration theConfiguration) {
		if (theConfiguration == null) {
			// The null check comes first, so the key lookups below never see a null configuration.
			throw Graph.Exceptions.argumentCanNotBeNull("theConfiguration");
		} else {
			if (!theConfiguration.containsKey(CONNECTION_STRING) || Strings.isNullOrEmpty(theConfiguration.getString(CONNECTION_STRING))) {
				throw new IllegalArgumentException(String.format("Drasator configuration requires that the %s be set", CONNECTION_STRING));
			}

			if (!theConfiguration.containsKey(USER) && !Strings.isNullOrEmpty(theConfiguration.getString(USER))) {
				throw new IllegalArgumentException(String.format("Drasator configuration requires that the %s be set", USER));
			}

			if (!theConfiguration.containsKey(PASSWORD) && !Strings.isNullOrEmpty(theConfiguration.getString(PASSWORD))) {
				throw new IllegalArgumentException(String.format("Drasator configuration requires that the %s be set", PASSWORD));
			}
		}
	}
}
