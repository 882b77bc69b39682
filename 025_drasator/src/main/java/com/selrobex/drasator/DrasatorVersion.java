/*
 * Resolves the version string and release date once, during class initialization, from a
 * version.properties resource looked up for this class. Built-in defaults are kept when that
 * resource is absent or unreadable. about() then turns those two values and fixed project facts
 * into an RDF graph that describes the project, its release and its developers.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Resources2;
import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.openrdf.vocabulary.FOAF;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.util.EnhancedProperties;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.DOAP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Information about the current version of Drasator</p>
 *
 */
public final class DrasatorVersion {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorVersion.class);

	private DrasatorVersion() {
		throw new AssertionError();
	}

	/**
	 * Returns the current version of Drasator
	 */
	public static final String VERSION;

	/**
	 * Returns the release date of this version of Drasator
	 */
	public static final String RELEASE_DATE;

	static {
		// These defaults stay in effect unless the properties resource is found and read.
		String aVersion = "1.0.0";
		String aDate = "20100801";

		try {
			final URL aResource = Resources2.getResource(DrasatorVersion.class, "version.properties");

			// A missing resource leaves both defaults in place without raising any error.
			if (aResource != null) {
				final EnhancedProperties aProperties = new EnhancedProperties(Resources.newInputStreamSupplier(aResource).getInput());

				// Absent keys fall back one key at a time, so a file holding only project.version
				// keeps the default release date.
				aVersion = aProperties.getProperty("project.version", "1.0.0");
				aDate = aProperties.getProperty("project.release", aDate);
			}
		} catch (IOException e) {
			// A read failure is logged only at debug level and the defaults are kept, so class
			// initialization does not fail on a bad file.
			LOGGER.debug("Failed to parse the version file");
		}

		VERSION = aVersion;
		RELEASE_DATE = aDate;
	}

	/**
	 * Returns information about the current version of Drasator
	 *
	 * @return information about drasator
	 */
	public static Graph about() {
		// The creators are collected into a hash set, which drops duplicates and has no fixed
		// iteration order, so the developer nodes appear in the graph in an unspecified order.
		Set<Value> aCreators = Sets.newHashSet(Values.literal("Developer A"),
		                                    Values.literal("Developer B"),
		                                    Values.literal("Developer C"),
		                                    Values.literal("Developer D"),
		                                    Values.literal("Developer E"),
		                                    Values.literal("Developer F"),
		                                    Values.literal("Developer G"),
		                                    Values.literal("Developer H"),
		                                    Values.literal("Developer I"),
		                                    Values.literal("Developer J"),
		                                    Values.literal("Developer K"),
		                                    Values.literal("Developer L"));
		GraphBuilder aGraphBuilder = new GraphBuilder();

		final URI DRASATOR = Values.uri("tag:drasator");

		ResourceBuilder aProject = aGraphBuilder.instance(DOAP.PROJECT, DRASATOR);
		// Builds the project node with its label, description and links, plus a separate version
		// node holding the release date and revision, which is linked to the project as its
		// release.
		aProject.addLabel("drasator")
		       .addProperty(DOAP.HOMEPAGE, "http://www.example")
		       .addProperty(DOAP.DESCRIPTION, "Drasator handles the complexity and you get the power...in a graph database that uses RDF for data, SPARQL for queries, OWL for reasoning, and pure Java for the Enterprise.")
		       .addProperty(DOAP.MAILING_LIST, Values.uri("https://lists.example/forum/drasator"))
		       .addProperty(DOAP.RELEASE, aGraphBuilder.instance(DOAP.VERSION).addProperty(DOAP.CREATED, RELEASE_DATE).addProperty(Values.uri("http://usefulinc.com/ns/doap#revision"), VERSION));

		for (Value aCreator : aCreators) {
			// Each creator becomes its own Person node, labeled with the literal's string value
			// and attached to the project as a developer.
			aProject.addProperty(DOAP.DEVELOPER, aGraphBuilder.instance(FOAF.ontology().Person).addLabel(aCreator.stringValue()));
		}

		return aGraphBuilder.graph();
	}
}
