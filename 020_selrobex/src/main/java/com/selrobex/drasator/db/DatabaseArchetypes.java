package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserOptions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Additional auxiliary value components for creating and utilizing database archetypes
 */
public class DatabaseArchetypes {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseArchetypes.class);

	/**
	 * The name of the database archetype properties resource
	 */
	public static final String FILE_PROPERTIES = "archetype.properties";

	/**
	 * The name of the database archetype namespaces resource
	 */
	public static final String FILE_NAMESPACES = "namespaces.ttl";

	/**
	 * The name of the database archetype schema resources directory
	 */
	public static final String DIR_SCHEMA = "schema";

	/**
	 * The name of the database archetype constraint resources directory
	 */
	public static final String DIR_CONSTRAINT = "constraints";

	/**
	 * An option to identify the IRI of an archetype
	 */
	public static final Option<IRI> OPTION_IRI = Option.create("iri");

	/**
	 * An option to determine whether constraints will be loaded into the default graph with the data or an explicit constraint graph with the schema
	 */
	public static final Option<Boolean> OPTION_CONSTRAINTS_INLINE = Option.create("constraints.inline", true);

	/**
	 * An option to identify the name of the constraint graph
	 */
	public static final Option<IRI> OPTION_CONSTRAINTS_GRAPH = Option.create("constraints.graph");

	/**
	 * An option to determine whether the schema will be loaded into the default graph with the data or an explicit schema graph with the schema
	 */
	public static final Option<Boolean> OPTION_SCHEMA_INLINE = Option.create("schema.inline", true);

	/**
	 * An option to identify the name of the schema graph
	 */
	public static final Option<IRI> OPTION_SCHEMA_GRAPH = Option.create("schema.graph");

	/**
	 * The directory from which to read resource-based archetypes.
	 */
	private static Path DIR = null;

	/**
	 * The archetypes registered on the classpath (META-INF/services), by short name
	 */
	private static final Map<String, DatabaseArchetype> ARCHETYPES = Maps.newHashMap();

	static {
		for (DatabaseArchetype aArchetype : ServiceLoaders.instancesOf(DatabaseArchetype.class)) {
			if (ARCHETYPES.putIfAbsent(aArchetype.getShortName(), aArchetype) != null) {
				LOGGER.error("Database archetype already registered: {}", aArchetype.getShortName());
			}
		}
	}

	/**
	 * Static members only; never instantiated.
	 */
	private DatabaseArchetypes() {
	}

	/**
	 * Set the directory from which to read resource-based archetypes. Subdirectories must
	 * - use archetype short name, i.e. "myarch",
	 * - have resource {@link #FILE_PROPERTIES} with properties "iri" and optionally
	 * "constraints.inline"; see {@link DatabaseArchetypes#OPTION_IRI}
	 * - have subdirectories {@link #DIR_SCHEMA} and {@link #DIR_CONSTRAINT} where additional
	 * schema and constraint resources are placed (optional)
	 * - have resource {@link #FILE_NAMESPACES}, usually with a line like
	 * {@code @prefix archetype: <http://example.com/> .} where "archetype" and
	 * "http://example.com/" are replaced by the archetype short name and the archetype's IRI
	 * prefix.
	 *
	 * @param theDirectory the directory containing the archetype subdirectories
	 */
	public static synchronized void setDirectory(Path theDirectory) {
		// Synchronized together with get, so a lookup always sees the latest directory. Passing
		// null turns off resource-based archetypes.
		DIR = theDirectory;
	}

	/**
	 * Returns a database archetype based on the name of an archetype supplied in a directory set via {@link #setDirectory}.
	 *
	 * @param theArchetypeName The name of the archetype directory resource.
	 * @return The hydrated {@link DatabaseArchetype}, or null if DIR is not defined or a directory of the supplied name does not exist in DIR.
	 */
	public static synchronized DatabaseArchetype get(String theArchetypeName) {
		// Registered archetypes come first; the directory is read only for other names.
		DatabaseArchetype anArchetype = ARCHETYPES.get(theArchetypeName);
		if (anArchetype != null) {
			return anArchetype;
		}
		// A missing directory setting or a missing archetype subdirectory gives null, not an
		// error. Read failures surface as UncheckedIOException.
		if (DIR != null) {
			Path aDirectory = DIR.resolve(theArchetypeName);
			if (Files.exists(aDirectory)) {
				try {
					anArchetype = DatabaseArchetypes.read(aDirectory);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return anArchetype;
	}

	/**
	 * Read the files in the directory and parse them as an archetype.
	 *
	 * @param theDirectory the archetype directory
	 * @throws IOException if the archetype properties cannot be read
	 */
	private static DatabaseArchetype read(final Path theDirectory) throws IOException {
		// The subdirectory name becomes the archetype short name. It is also the prefix searched
		// for when no IRI option is given.
		String archetypeName = theDirectory.getFileName().toString();
		final Options options = readOptions(theDirectory);

		// Namespaces are read first because they are supplied as known prefixes when parsing the
		// schema and constraints. The add call below relies on this list accepting additions.
		List<Namespace> namespaces = parseNamespaces(theDirectory.resolve(FILE_NAMESPACES));

		Set<Statement> schema = parseStreams(theDirectory.resolve(DIR_SCHEMA), namespaces);
		Set<Statement> constraints = parseStreams(theDirectory.resolve(DIR_CONSTRAINT), namespaces);

		// The check runs only when constraints are loaded inline and at least one constraint
		// statement exists. It only logs and never rejects the archetype.
		if (options.is(OPTION_CONSTRAINTS_INLINE) && !constraints.isEmpty()) {
			// warn when inline constraints contain no SHACL shapes, since OWL constraints cannot be loaded inline

			final boolean noSHACL = FluentIterable.from(constraints)
			                                      .transform(Statement::object)
			                                      .filter(IRI.class::isInstance)
			                                      .filter(val -> val.toString().equals("http://www.w3.org/ns/shacl#Shape") || val.toString()
			                                                                                                                  .equals("http://www.w3.org/ns/shacl#NodeShape"))
			                                      .isEmpty();

			if (noSHACL) {
				LOGGER.warn("The option 'constraints.inline' is true but no SHACL constraints defined for the archetype " + archetypeName + ". Note that OWL constraints cannot be loaded inline.");
			}
		}

		// An "iri" property takes precedence. Otherwise the first namespace whose prefix equals
		// the directory name supplies the IRI, and having neither is a RuntimeException.
		IRI iri = options.get(OPTION_IRI);
		if (iri == null) {
			iri = namespaces.stream().filter(ns -> ns.prefix().equals(archetypeName)).map(Namespace::iri).map(Values::iri).findFirst().orElseThrow(() -> new RuntimeException("No IRI defined for the archetype " + archetypeName));
		}
		else {
			// This binding is added even if the namespaces file already binds the same prefix. If
			// the two IRIs differ, both bindings remain.
			namespaces.add(Values.namespace(archetypeName, iri.toString()));
		}

		return new DatabaseArchetypeBase(archetypeName, iri, schema, constraints, namespaces, options);
	}

	/**
	 * Returns the list of namespaces defined in the specified file.
	 */
	private static List<Namespace> parseNamespaces(final Path theFile) {
		try {
			// The namespaces file is parsed with no predefined prefixes. A missing file yields no
			// streams.
			return RDFStreams.parseNamespaces(getStreams(theFile, ImmutableList.of()));
		}
		catch (Exception e) {
			// The parent of the namespaces file is the archetype directory, so the message names
			// the archetype.
			throw new DrasatorException("Cannot parse namespaces file " + theFile + " for archetype " + theFile.getParent().getFileName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Parse and return the set of statements from all RDF streams found in the specified directory with the specified prefixes.
	 */
	private static Set<Statement> parseStreams(final Path theDirectory, final List<Namespace> theNamespaces) {
		try {
			// A missing directory yields no streams. Because the result is a set, a triple
			// repeated across files is kept once.
			return RDFStreams.parse(getStreams(theDirectory, theNamespaces));
		}
		catch (Exception e) {
			throw new DrasatorException("Cannot parse " + theDirectory + " for archetype " + theDirectory.getParent().getFileName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns a list of RDF streams for all RDF files found in the specified directory, bound to the specified prefixes.
	 */
	private static List<RDFStream> getStreams(final Path theDirectory, final List<Namespace> theNamespaces) {
		// Archetype prefixes are listed ahead of Namespaces.DEFAULT in the parser configuration.
		return Files.notExists(theDirectory)
		       ? Collections.emptyList()
		       : RDFStreams.forFile(theDirectory).config(ParserOptions.namespaces(Iterables.concat(theNamespaces, Namespaces.DEFAULT))).build();
	}

	/**
	 * Returns the database creation options defined in the archetype properties file
	 *
	 * @param theDirectory the archetype directory
	 * @return the set of creation options
	 * @throws IOException if there are any {@link IOException io errors}
	 */
	private static Options readOptions(final Path theDirectory) throws IOException {
		Properties props = readProperties(theDirectory);

		// Starts empty. Only keys present in the properties file are set here.
		Options options = Options.create();

		// Add the creation options
		setOption(options, OPTION_IRI, props, Values::iri);
		// Boolean.valueOf gives true only for "true" in any case. Any other text, including "yes"
		// or an empty value, gives false.
		setOption(options, OPTION_CONSTRAINTS_INLINE, props, Boolean::valueOf);
		setOption(options, OPTION_CONSTRAINTS_GRAPH, props, Values::iri);
		setOption(options, OPTION_SCHEMA_INLINE, props, Boolean::valueOf);
		setOption(options, OPTION_SCHEMA_GRAPH, props, Values::iri);

		return options;
	}

	/**
	 * @param theDirectory the archetype directory
	 * @return the properties from the archetype properties file
	 * @throws IOException if there are any {@link IOException io errors}
	 */
	private static Properties readProperties(final Path theDirectory) throws IOException {
		final Path aPropPath = theDirectory.resolve(FILE_PROPERTIES);
		// A missing properties file is treated as empty, so the IRI must then come from the
		// namespaces file.
		return Files.exists(aPropPath) ? Files2.loadProperties(aPropPath) : new Properties();
	}

	/**
	 * If theProperties contains theOption's key, then parse its value and set the option value in theOptions.
	 *
	 * @param theOptions    the options to update
	 * @param theOption     the option to set
	 * @param theProperties the properties to read the value from
	 * @param theParser     a parser to convert the string property into the option's value
	 * @param <T>           the type of value associated with the option
	 */
	private static <T> void setOption(final Options theOptions, Option<T> theOption, Properties theProperties, Function<String, T> theParser) {
		String name = theOption.getName();
		// A key that is present with an empty value is still passed to the parser.
		if (theProperties.containsKey(name)) {
			String value = theProperties.getProperty(name);
			T parsed = theParser.apply(value);
			theOptions.set(theOption, parsed);
		}
	}
}
