/*
 * Defines the property keys of a Drasator graph and gives two views over an Apache Commons
 * Configuration: a Builder that writes them and a Reader that reads them back with fallback
 * values. A caller gets a Builder from builder(), chains setters, calls build(), can check the
 * result with assertValidConfiguration, and reads it through reader(). The two views share only
 * the key constants and the defaults for vertex cache size and label IRI, so changing a default
 * changes both the seeded value and the read fallback. The outer class cannot be instantiated.
 */
package com.selrobex.drasator.gremlin;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Strings;

import java.util.Optional;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.openrdf.model.vocabulary.RDFS;

/**
 * 
 * Provides strongly typed handling of all the possible configuration settings that can be made  
 * 
 *
 */
public final class DrasatorGraphConfiguration {
	
	/**
	 * Serves both as the value the Builder seeds and as the Reader's fallback when the key is
	 * absent.
	 */
	private static final long DEFAULT_COMPUTER_VERTEX_CACHE_SIZE = 5000L;
	private static final String DEFAULT_LABEL_IRI = RDFS.LABEL.toString();
	
	public static final String TX_VERTEX_CACHE_SIZE = "drasator.tx.cache.size";
	
	public static final String NAMED_GRAPH = "drasator.named_graph";
	public static final String CONNECTION_STRING = "drasator.connection";
	public static final String USER = "drasator.user";
	public static final String PASSWORD = "drasator.password";
	public static final String COMPUTER_VERTEX_CACHE_SIZE = "drasator.computer.cache_size";
	public static final String REASONING_ENABLED = "drasator.reasoning_enabled";
	public static final String BASE_IRI = "drasator.base_iri";
	public static final String LABEL_IRI ="drasator.label_iri";
	public static final String CACHE_ENABLED ="drasator.cache_enabled";
	
	
	/**
	 * Every setter writes into one Configuration and returns this for chaining; setProperty
	 * replaces any earlier value, so calling a setter twice keeps only the last value.
	 */
	public static class Builder {
		
		// start off with the default stuff in a base configuration we hide away...
		private final Configuration mConfiguration = new BaseConfiguration() {{
			// The Builder has no setter for this key, so a configuration it builds always carries
			// the default context here.
			setProperty(Graph.GRAPH, Contexts.DEFAULT.stringValue());
			setProperty(COMPUTER_VERTEX_CACHE_SIZE, DEFAULT_COMPUTER_VERTEX_CACHE_SIZE);
			setProperty(LABEL_IRI, DEFAULT_LABEL_IRI);
		}};
		
		/**
		 * Only reachable through DrasatorGraphConfiguration.builder().
		 */
		private Builder() {
			
		}
		
		
		public Builder namedGraph(String theNamedGraph) {
			mConfiguration.setProperty(NAMED_GRAPH, theNamedGraph);
			return this;
		}
		
		public Builder connectionString(String theConnString) {
			mConfiguration.setProperty(CONNECTION_STRING, theConnString);
			return this;
		}
		
		public Builder credentials(String theUser, String thePassword) {
			mConfiguration.setProperty(USER, theUser);
			mConfiguration.setProperty(PASSWORD, thePassword);
			
			return this;
		}

		public Builder cache(boolean theCacheFlag) {
		    mConfiguration.setProperty(CACHE_ENABLED, theCacheFlag);

		    return this;
		}

		public Builder reasoning(boolean theReasoningFlag) {
		    mConfiguration.setProperty(REASONING_ENABLED, theReasoningFlag);

		    return this;
		}

		public Builder computerVertexCacheSize(long theCacheSize) {
			mConfiguration.setProperty(COMPUTER_VERTEX_CACHE_SIZE, theCacheSize);
			
			return this;
		}
		
		public Builder baseIRI(String theBaseIri){
		    mConfiguration.setProperty(BASE_IRI,theBaseIri);
			return this;
		}

		public Builder labelIRI(String theLabelIri){
			mConfiguration.setProperty(LABEL_IRI,theLabelIri);
			return this;
		}

		/**
		 * Returns the Builder's own instance rather than a copy, so setter calls made after
		 * build() also change the configuration already handed out.
		 */
		public Configuration build() {
			return mConfiguration;
		}
		
		@Override
		public String toString() {
			// Prints every stored key and value, the password included.
			return ConfigurationUtils.toString(mConfiguration);
		}
		
	}

	/**
	 * Keeps a reference to any Configuration, not only ones the Builder made, and reads it on each
	 * call, so later changes to it show up in the accessors.
	 */
	public static class Reader {
		
		private final Configuration mConfigToRead;
		
		private Reader(final Configuration theConfiguration) {
			mConfigToRead = theConfiguration;
		}
		
		public Configuration configuration() {
			return mConfigToRead;
		}
		
		public String graph() {
			// No fallback here: getString returns null when the key is missing, which only happens
			// for configurations not made by the Builder.
			return mConfigToRead.getString(Graph.GRAPH);
		}
		
		public Optional<String> namedGraph() {
			// Null and empty both give Optional.empty(); for example a stored "" reads as no named
			// graph.
			String iriStr = mConfigToRead.getString(NAMED_GRAPH, null);
			return !Strings.isNullOrEmpty(iriStr) ? Optional.of(iriStr) : Optional.empty();
		}

		public String connectionString() {
			return mConfigToRead.getString(CONNECTION_STRING);
		}
		
		public Pair<String, String> credentials() {
			// Each of USER and PASSWORD falls back to its fixed default on its own when absent.
			return Pair.create(mConfigToRead.getString(USER, "admin"), mConfigToRead.getString(PASSWORD, "admin"));
		}
		
		public boolean cache() {
		    // Defaults to true, which is why DrasatorGraphFactory opens the cached graph when the
		    // flag is missing.
		    return mConfigToRead.getBoolean(CACHE_ENABLED, true);
		}

		public boolean reasoning() {
		    return mConfigToRead.getBoolean(REASONING_ENABLED, false);
		}
		

		public long computerVertexCacheSize() {
			return mConfigToRead.getLong(COMPUTER_VERTEX_CACHE_SIZE, DEFAULT_COMPUTER_VERTEX_CACHE_SIZE);
		}
		
		public Optional<String> baseIRI() {
			String baseIri = mConfigToRead.getString(BASE_IRI);
			return Strings.isNullOrEmpty(baseIri) ? Optional.empty() : Optional.of(baseIri);
		}

		public String labelIRI() {
			// The fallback matters only for configurations built outside the Builder, which always
			// seeds this key.
			return mConfigToRead.getString(LABEL_IRI, DEFAULT_LABEL_IRI);
		}
		
	}
	
	private DrasatorGraphConfiguration() {
		throw new UnsupportedOperationException("This class is not instantiable.");
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static Reader reader(final Configuration theConfiguration) {
		return new Reader(theConfiguration);
	}
	
	/**
	 * Checks run in order and the first failing one throws, so a null configuration is reported
	 * before any missing key.
	 */
	public static void assertValidConfiguration(final Configuration theConfiguration) {
		if (theConfiguration == null) {
			throw Graph.Exceptions.argumentCanNotBeNull("theConfiguration");
		} else if (!theConfiguration.containsKey(CONNECTION_STRING) || Strings.isNullOrEmpty(theConfiguration.getString(CONNECTION_STRING))) {
			throw new IllegalArgumentException(String.format("Drasator configuration requires that the %s be set", CONNECTION_STRING));
		} else if (!theConfiguration.containsKey(USER) && !Strings.isNullOrEmpty(theConfiguration.getString(USER))) {
			throw new IllegalArgumentException(String.format("Drasator configuration requires that the %s be set", USER));
		} else if (!theConfiguration.containsKey(PASSWORD) && !Strings.isNullOrEmpty(theConfiguration.getString(PASSWORD))) {
			throw new IllegalArgumentException(String.format("Drasator configuration requires that the %s be set", PASSWORD));
		}
	}
	


}
