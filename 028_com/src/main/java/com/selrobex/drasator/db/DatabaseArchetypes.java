/*
 * Keeps a static registry of database archetypes keyed by short name, filled once at class load
 * from service-loader instances and extended lazily from an optional directory. get checks the
 * registry first; on a miss, if a directory is set and holds a subdirectory named after the
 * request, read builds an archetype from it and the result is cached. read turns
 * archetype.properties into Options, parses namespaces.ttl, parses the schema and constraints
 * paths with those namespaces, then resolves the archetype IRI. get and setDirectory are
 * synchronized on the class, guarding the shared map and directory.
 */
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

public class DatabaseArchetypes {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseArchetypes.class);

    public static final String FILE_PROPERTIES = "archetype.properties";
    public static final String FILE_NAMESPACES = "namespaces.ttl";
    public static final String DIR_SCHEMA = "schema";
    public static final String DIR_CONSTRAINT = "constraints";

    public static final Option<IRI> OPTION_IRI =
            Option.create("iri");

    /**
     * Defaults to true when a directory-loaded archetype's properties leave it unset, unlike the
     * interface's default getOptions, which sets both inline options to false.
     */
    public static final Option<Boolean> OPTION_CONSTRAINTS_INLINE =
            Option.create("constraints.inline", true);

    public static final Option<IRI> OPTION_CONSTRAINTS_GRAPH =
            Option.create("constraints.graph");

    public static final Option<Boolean> OPTION_SCHEMA_INLINE =
            Option.create("schema.inline", true);

    public static final Option<IRI> OPTION_SCHEMA_GRAPH =
            Option.create("schema.graph");


    /**
     * The directory where archetypes are stored. Each subdirectory contains one archetype.
     * This can be configured via {@link #setDirectory(Path)} method.
     */
    private static Path DIR = null;

    /**
     * The registered database archetypes
     */
    private static final Map<String, DatabaseArchetype> ARCHETYPES;

    static {
        ARCHETYPES = Maps.newHashMap();

        LOGGER.debug("Database archetype init");

        // Register all archetypes from the classpath
        for (DatabaseArchetype aDatabaseArchetype : ServiceLoaders.instancesOf(DatabaseArchetype.class)) {
            // The name is read outside the try so that the catch message can still include it.
            final String aName = aDatabaseArchetype.getShortName();
            try {
                LOGGER.debug("Registering archetype {} {}", aName, aDatabaseArchetype.getURI());
                // A duplicate name is only logged; the put below still runs, so the instance
                // loaded later replaces the earlier one.
                if (ARCHETYPES.containsKey(aName)) {
                    LOGGER.error("Database archetype already registered: {}", aName);
                }
                ARCHETYPES.put(aName, aDatabaseArchetype);
            } catch (Exception e) {
                LOGGER.error("Cannot register database archetype " + aName + " " + aDatabaseArchetype.getURI(), e);
            }
        }
    }

    private DatabaseArchetypes() {
    }

    public static synchronized void setDirectory(Path theDir) {
        DIR = theDir;
    }

    /**
     * Find and return the archetype
     *
     * @param theName name of the archetype
     * @return the archetype definition
     */
    public static synchronized DatabaseArchetype get(final String theName) {
        DatabaseArchetype aResult = ARCHETYPES.get(theName);

        // Registered archetypes always win over a same-named directory; an unknown name with no
        // matching directory returns null.
        if (aResult == null && DIR != null) {
            Path aArchetypeDir = DIR.resolve(theName);

            if (Files.exists(aArchetypeDir)) {
                try {
                    // If read throws a parse or IRI error, it propagates unchecked and nothing is
                    // cached, so the next call retries.
                    aResult = read(aArchetypeDir);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Caching means later calls skip the disk, and a later setDirectory does not evict
                // archetypes already read from the old directory.
                ARCHETYPES.put(theName, aResult);
            }
        }

        return aResult;
    }

    private static DatabaseArchetype read(Path archetypeDir) throws IOException {
        // The directory name becomes both the short name and the expected namespace prefix, e.g.
        // DIR/foo yields "foo".
        String archetypeName = archetypeDir.getFileName().toString();

        Options options = readOptions(archetypeDir);

        List<Namespace> namespaces = parseNamespaces(archetypeDir.resolve(FILE_NAMESPACES));

        Set<Statement> schema =
                DatabaseArchetypes.parseStreams(archetypeDir.resolve(DatabaseArchetypes.DIR_SCHEMA), namespaces);

        // Schema and constraints are both parsed with the archetype's own namespaces, so their
        // files can use its prefixes.
        Set<Statement> constraints =
                DatabaseArchetypes.parseStreams(archetypeDir.resolve(DatabaseArchetypes.DIR_CONSTRAINT),
                                                namespaces);


        // Only warns: it scans the objects of constraint statements for the two SHACL shape IRIs,
        // so a constraints set holding only OWL axioms triggers the warning yet is still kept.
        if (options.is(OPTION_CONSTRAINTS_INLINE) && !constraints.isEmpty()) {
            boolean noSHACL = FluentIterable.from(constraints)
                                            .transform(Statement::object)
                                            .filter(IRI.class)
                                            .filter(o -> o.toString().equals("http://www.w3.org/ns/shacl#Shape") ||
                                                         o.toString().equals("http://www.w3.org/ns/shacl#NodeShape"))
                                            .isEmpty();

            if (noSHACL) {
                // Gracious if option is true but no SHACL constraints defined
                LOGGER.warn("The option 'constraints.inline' is true but no SHACL constraints defined for the " +
                         "archetype " + archetypeName + ". Note that OWL constraints cannot be loaded inline.");
            }
        }


        IRI archetypeIRI = options.get(OPTION_IRI);

        // Without an iri property, the first namespace whose prefix equals the directory name
        // supplies the IRI, e.g. prefix foo in namespaces.ttl for directory foo; no match throws.
        if (archetypeIRI == null) {
            archetypeIRI = namespaces.stream()
                                     .filter(ns -> ns.prefix().equals(archetypeName))
                                     .map(Namespace::iri)
                                     .map(Values::iri)
                                     .findFirst()
                                     .orElseThrow(() -> new RuntimeException("No IRI defined for the archetype " + archetypeName));
        } else {
            // An explicit iri also becomes a namespace with the archetype name as prefix,
            // mirroring what DatabaseArchetypeBase does by default.
            namespaces.add(Values.namespace(archetypeName, archetypeIRI.toString()));
        }

        return new DatabaseArchetypeBase(archetypeName, archetypeIRI, schema, constraints, namespaces, options);
    }

    /**
     * Any failure is rewrapped with the file and the archetype directory name, the file's parent,
     * to aid diagnosis.
     */
    private static List<Namespace> parseNamespaces(final Path file) {
        try {
            return RDFStreams.parseNamespaces(getStreams(file, ImmutableList.of()));
        } catch (Exception e) {
            throw new DrasatorException("Cannot parse namespaces file " + file +
                                       " for archetype " + file.getParent().getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static Set<Statement> parseStreams(final Path file, List<Namespace> namespaces) {
        try {
            return RDFStreams.parse(getStreams(file, namespaces));
        } catch (Exception e) {
            throw new DrasatorException("Cannot parse " + file +
                                       " for archetype " + file.getParent().getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static List<RDFStream> getStreams(final Path file, List<Namespace> namespaces) {
        // A missing path yields an empty stream list rather than an error; when streams exist, the
        // archetype's namespaces come ahead of Namespaces.DEFAULT.
        return Files.notExists(file) ? Collections.emptyList() :
               RDFStreams.forFile(file)
                         .config(ParserOptions.namespaces(Iterables.concat(namespaces, Namespaces.DEFAULT)))
                         .build();
    }

    private static Options readOptions(Path archetypeDir) throws IOException {
        Properties properties = readProperties(archetypeDir);

        Options options = Options.create();

        // Only keys present in the properties are set; an absent iri is expected to read back as
        // null, which read checks.
        setOption(options, OPTION_IRI, properties, Values::iri);

        // Boolean(String) gives true only for "true" in any case, so a value such as "yes" turns
        // the option off.
        setOption(options, OPTION_CONSTRAINTS_INLINE, properties, Boolean::new);

        setOption(options, OPTION_CONSTRAINTS_GRAPH, properties, Values::iri);

        setOption(options, OPTION_SCHEMA_INLINE, properties, Boolean::new);

        setOption(options, OPTION_SCHEMA_GRAPH, properties, Values::iri);

        return options;
    }

    private static Properties readProperties(Path archetypeDir) throws IOException {
        Path propertiesFile = archetypeDir.resolve(FILE_PROPERTIES);
        // A missing properties file gives empty Properties, leaving every option unset.
        return Files.exists(propertiesFile) ? Files2.loadProperties(propertiesFile) : new Properties();
    }

    private static <T> void setOption(Options options, Option<T> option, Properties properties,
                                      Function<String, T> converter) {
        String key = option.getName();
        // containsKey is checked first so absent keys never reach the converter and never override
        // an option's default.
        if (properties.containsKey(key)) {
            String optionValue = properties.getProperty(key);
            T value = converter.apply(optionValue);
            options.set(option, value);
        }
    }
}
