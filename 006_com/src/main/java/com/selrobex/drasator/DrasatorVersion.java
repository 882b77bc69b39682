/*
 * Fixes the version string and release date once, when the class is loaded, by reading
 * version.properties next to this class, with built-in defaults when it is absent. DrasatorLicense
 * checks the license against VERSION, and DrasatorSystemStatusProvider reports it. about() builds
 * a fresh RDF graph on each call, describing the project, its release and its developers with DOAP
 * and FOAF terms.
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
import java.io.InputStream;
import java.net.URL;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.DOAP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Stores the version of Drasator, as well as information about the people responsible for making Drasator.</p>
 *
 */
public final class DrasatorVersion {
    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorVersion.class);

	/**
	 * holds the current version of Drasator.
	 */
    public static final String VERSION;

	/**
	 * Holds the release date of current version of Drasator.
	 * This is read from version.properties (project.release) when that resource is available.
	 */
	public static final String RELEASE_DATE;

	 static {
		 String aVersion = "1.0.0";
		  String aDate = "20100801";
		 // If the resource is not found, or reading it fails, the defaults assigned above stay in
		 // place.
		 try {
			 final URL aResource = Resources2.getResource(DrasatorVersion.class, "version.properties");
			 if (aResource != null) {
				 final InputStream aStream = (InputStream) Resources.newInputStreamSupplier(aResource).getInput();
				 try {
					 final EnhancedProperties aProperties = new EnhancedProperties(aStream);
					 aVersion = aProperties.getProperty("project.version", "1.0.0");
					 aDate = aProperties.getProperty("project.release", aDate);
				 }
				 finally {
					 aStream.close();
				 }
			 }
		 } catch (IOException theE) {
			 // If only the close at the finally step fails, the values already read from the file
			 // are kept, because they were assigned before the exception.
			 LOGGER.debug("Failed to parse the version file");
		 }
		 // The final fields are assigned once, after the try, so they are definitely assigned on
		 // every path through the initializer.
		 VERSION = aVersion;
		 RELEASE_DATE = aDate;
	 }


    /**
     * Private constructor; prevent instantiation
     */
    private DrasatorVersion() {
        throw new AssertionError();
    }

    /**
     * Return a graph holding information about the Drasator versions and people responsible for producing Drasator.
     *
     * @return the graph of information about Drasator
     */
    public static Graph about() {
        // A hash set drops duplicate names, and its iteration order in the loop below is not
        // fixed, so developers may be added in any order.
        final Set<Value> aCreators = Sets.<Value>newHashSet(Values.literal("Alice Archer"),
                Values.literal("Bruno Becker"),
                Values.literal("Carla Castillo"),
                Values.literal("Dmitri Dorn"),
                Values.literal("Elena Ellis"),
                Values.literal("Farid Frost"),
                Values.literal("Greta Gale"),
                Values.literal("Hugo Hart"),
                Values.literal("Iris Ivey"),
                Values.literal("Jonas Jura"),
                Values.literal("Kara Knox"),
                Values.literal("Liam Lowe"));

        final GraphBuilder aGraphBuilder = new GraphBuilder();
        final URI DRASATOR = Values.uri("tag:drasator");
        // The project resource is named by the tag URI above; every property added below hangs off
        // it.
        final ResourceBuilder aProject = aGraphBuilder.instance(DOAP.PROJECT, DRASATOR);
        // The release is a separate DOAP.VERSION resource created without a URI. It carries
        // RELEASE_DATE and VERSION, and the revision property is built from a full URI string
        // rather than a DOAP constant.
        aProject
                .addLabel("drasator")
                .addProperty(DOAP.HOMEPAGE, "http://product.example")
                .addProperty(DOAP.DESCRIPTION, "Drasator handles the complexity and you get the power...in a graph database that uses RDF for data, SPARQL for queries, OWL for reasoning, and pure Java for the Enterprise.")
                .addProperty(DOAP.MAILING_LIST, Values.uri("https://lists.vendor.example/forum/product"))
				 .addProperty(DOAP.RELEASE,
					 aGraphBuilder.instance(DOAP.VERSION)
						 .addProperty(DOAP.CREATED, RELEASE_DATE)
						 .addProperty(Values.uri("http://usefulinc.com/ns/doap#revision"), VERSION))
        ;

        for (final Value aCreator : aCreators) {
            // Each name becomes a FOAF Person resource labelled with its string value and linked
            // to the project as a developer.
            aProject.addProperty(DOAP.DEVELOPER,
                    aGraphBuilder.instance(FOAF.ontology().Person).addLabel(aCreator.stringValue()));
        }

        return aGraphBuilder.graph();
    }
}
