/*
 * Loads a database archetype from a subdirectory of a shared archetypes directory set once through
 * a static field. An archetype directory may hold a properties file, a namespaces Turtle file and
 * schema and constraints locations; any of them may be absent. The namespaces are parsed first and
 * then passed to the schema and constraint parsers, so prefixes they declare can be used there.
 * Lookup and directory setting are synchronized on the class, so a lookup never sees the directory
 * change halfway.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserOptions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads database archetypes from a directory on disk.
 *
 */
public class DatabaseArchetypes {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseArchetypes.class);

    public static final String FILE_PROPERTIES = "archetype.properties";
    public static final String FILE_NAMESPACES = "namespaces.ttl";
    public static final String DIR_SCHEMA = "schema";
    public static final String DIR_CONSTRAINT = "constraints";

    public static final Option<IRI> OPTION_IRI = Option.create("iri");
    public static final Option<Boolean> OPTION_CONSTRAINTS_INLINE = Option.create("constraints.inline", true);
    public static final Option<IRI> OPTION_CONSTRAINTS_GRAPH = Option.create("constraints.graph");
    public static final Option<Boolean> OPTION_SCHEMA_INLINE = Option.create("schema.inline", true);
    public static final Option<IRI> OPTION_SCHEMA_GRAPH = Option.create("schema.graph");

    /**
     * Archetypes directory on disk
     */
    private static Path DIR = null;

    /**
     * Cannot instantiate this class
     */
    private DatabaseArchetypes() {
    }

    /**
     * Set the directory for all archetypes.
     */
    public static synchronized void setDirectory(final Path dir) {
        DIR = dir;
    }

    /**
     * Get the {@link DatabaseArchetype} with a given name.
     *
     * @param name The name of the {@link DatabaseArchetype}.
     * @return The {@link DatabaseArchetype} matching this name or <code>null</code> if there is none.
     */
    public static synchronized DatabaseArchetype get(final String name) {

        // Stays null when no directory is set or the named subdirectory does not exist.
        DatabaseArchetype archetype = null;
        if (DIR != null) {
            final Path dir = DIR.resolve(name);
            final Path base = DIR.toAbsolutePath().normalize();
            // Normalized paths must keep the resolved directory under the base, so a name such as
            // ../other, which leaves the base, gives null instead of reading outside it.
            if (dir.toAbsolutePath().normalize().startsWith(base) && Files.exists(dir)) {
                try {
                    archetype = read(dir);
                } catch (IOException e) {
                    // Read failures surface as unchecked exceptions, so callers of get need no
                    // throws clause.
                    throw new UncheckedIOException(e);
                }
            }
        }

        return archetype;
    }

    private static DatabaseArchetype read(final Path dir) throws IOException {

        final String name = dir.getFileName().toString();
        final Options options = readOptions(dir);

        final List<Namespace> namespaces = parseNamespaces(dir.resolve(FILE_NAMESPACES));
        final Set<Statement> schema = parseStreams(dir.resolve(DIR_SCHEMA), namespaces);
        final Set<Statement> constraints = parseStreams(dir.resolve(DIR_CONSTRAINT), namespaces);
        // Warns only; the archetype still loads. The check looks for any IRI object equal to the
        // SHACL Shape or NodeShape class among the constraint statements.
        if (options.is(OPTION_CONSTRAINTS_INLINE) && !constraints.isEmpty()) {
            final boolean noSHACL = FluentIterable.from(constraints)
                .transform(statement -> statement.object())
                .filter(IRI.class)
                .filter(value -> value.toString().equals("http://www.w3.org/ns/shacl#Shape") || value.toString().equals("http://www.w3.org/ns/shacl#NodeShape"))
                .isEmpty();
            if (noSHACL) {
                LOGGER.warn("The option 'constraints.inline' is true but no SHACL constraints defined for the archetype " + name + ". Note that OWL constraints cannot be loaded inline.");
            }
        }

        IRI iri = options.get(OPTION_IRI);
        // With no iri property, the namespace whose prefix equals the directory name supplies the
        // IRI; for directory foo, a namespace with prefix foo is required or loading fails.
        if (iri == null) {
            // if the archetype doesn't define an IRI, we use the namespace whose prefix is the archetype name
            iri = namespaces.stream()
                .filter(ns -> ns.prefix().equals(name))
                .map(Namespace::iri)
                .map(Values::iri)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No IRI defined for the archetype " + name));
        } else {
            // With an explicit IRI, the archetype name is added as a prefix for it so the two
            // cases end with the same prefix available.
            namespaces.add(Values.namespace(name, iri.toString()));
        }

        return new DatabaseArchetypeBase(name, iri, schema, constraints, namespaces, options);
    }


    private static List<Namespace> parseNamespaces(Path file) {
        try {
            // Parsed with only the default namespaces, since no archetype prefixes exist yet.
            return RDFStreams.parseNamespaces(getStreams(file, ImmutableList.of()));
        } catch (Exception e) {
            throw new DrasatorException("Cannot parse namespaces file " + file + " for archetype " + file.getParent().getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static Set<Statement> parseStreams(Path file, List<Namespace> namespaces) {
        try {
            return RDFStreams.parse(getStreams(file, namespaces));
        } catch (Exception e) {
            throw new DrasatorException("Cannot parse " + file + " for archetype " + file.getParent().getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static List<RDFStream> getStreams(Path file, List<Namespace> namespaces) {
        // A missing file or directory gives no streams rather than an error. Archetype namespaces
        // are listed before the defaults.
        return Files.notExists(file)
            ? Collections.emptyList()
            : RDFStreams.forFile(file).config(ParserOptions.namespaces(Iterables.concat(namespaces, Namespaces.DEFAULT))).build();
    }

    private static Options readOptions(Path dir) throws IOException {

        final Properties properties = readProperties(dir);
        final Options options = Options.create();
        setOption(options, OPTION_IRI, properties, Values::iri);
        // Boolean::new yields true only for "true" in any letter case; any other text, such as
        // yes, gives false.
        setOption(options, OPTION_CONSTRAINTS_INLINE, properties, Boolean::new);
        setOption(options, OPTION_CONSTRAINTS_GRAPH, properties, Values::iri);
        setOption(options, OPTION_SCHEMA_INLINE, properties, Boolean::new);
        setOption(options, OPTION_SCHEMA_GRAPH, properties, Values::iri);

        return options;
    }

    private static Properties readProperties(Path dir) throws IOException {

        final Path file = dir.resolve(FILE_PROPERTIES);
        final Properties properties = Files.exists(file)
            ? Files2.loadProperties(file)
            : new Properties();

        return properties;
    }

    private static <T> void setOption(Options options, Option<T> option, Properties properties, Function<String, T> parser) {

        final String name = option.getName();
        // Options absent from the properties stay unset, so each option's own default applies,
        // which is true for both inline flags.
        if (properties.containsKey(name)) {
            final String value = properties.getProperty(name);
            final T parsed = parser.apply(value);
            options.set(option, parsed);
        }
    }
}
