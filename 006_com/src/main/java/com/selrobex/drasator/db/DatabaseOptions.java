package com.selrobex.drasator.db;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

import static com.selrobex.drasator.metadata.MetaProperty.config;
import static com.selrobex.drasator.metadata.MetaProperty.info;

/**
 * <p>Utility class of options related to the parameters of a database.  These are certain values which can be used to configure the
 * database before its creation.</p>
 *
 */
public final class DatabaseOptions implements MetaPropertyProvider {

    /**
     * Each key is the name handed to a property builder below. Keys must stay distinct within this
     * class, and changing one changes the name the property is known by.
     */
    private static final String OPTION_NAME = "database.name";

    private static final String OPTION_CREATOR = "database.creator";

    /**
     * Creation and modification times are built with info() rather than config(), and their
     * builders make no creatable() or writable() call.
     */
    private static final String OPTION_CREATION = "database.time.creation";

    private static final String OPTION_MODIFICATION = "database.time.modification";

    /**
     * Durable commits are off unless this is set to true.
     */
    private static final String OPTION_DURABLE = "transactions.durable";

    /**
     * ONLINE defaults to true, and its builder has no writable() call, unlike
     * TRANSACTIONS_DURABLE.
     */
    private static final String OPTION_ONLINE = "database.online";

    private static final String OPTION_ICV_ENABLED = "icv.enabled";

    private static final String OPTION_ICV_REASONING_TYPE = "icv.reasoning.type";

    /**
     * Both ICV active graphs and schema graphs default to ContextSets.DEFAULT_ONLY.
     */
    private static final String OPTION_ICV_ACTIVE_GRAPH = "icv.active.graphs";

    private static final String OPTION_ICV_CONSISTENCY = "icv.consistency.automatic";

    private static final String OPTION_TBOX = "reasoning.schema.graphs";

    private static final String OPTION_PUNNING = "reasoning.punning.enabled";

    private static final String OPTION_CONSISTENCY = "reasoning.consistency.automatic";

    private static final String OPTION_SEARCHABLE = "search.enabled";

    /**
     * NAMESPACES is one of only two properties marked writableWhileOnline. It is the only one with
     * its own byteIO, which encodes a set of namespaces. Its default is a tree set built from
     * Namespaces.DEFAULT when the class is loaded.
     */
    private static final String OPTION_NAMESPACES = "database.namespaces";

    /**
     * QUERY_TIMEOUT is built without a default value, unlike the boolean options.
     */
    private static final String OPTION_QUERY_TIMEOUT = "query.timeout";

    /**
     * ARCHETYPES defaults to an empty immutable list.
     */
    private static final String OPTION_ARCHETYPES = "database.archetypes";

    private static final String OPTION_STRICT_PARSING = "strict.parsing";

    /**
     * LAST_COMMITTED_TX below passes its key "transactions.last" inline rather than through a
     * constant here.
     */
    private static final String OPTION_PRESERVE_BNODE_IDS = "preserve.bnode.ids";

    /**
     * The option for whether or not to use strict parsing for this database.
     */
    public static final ConfigProperty<Boolean> STRICT_PARSING =
        config(OPTION_STRICT_PARSING, true).database().index().readable().creatable().build();

    /**
     * The option for whether or not to preserve blank node IDs for this database.
     */
    public static final ConfigProperty<Boolean> PRESERVE_BNODE_IDS =
        config(OPTION_PRESERVE_BNODE_IDS, true).database().index().readable().creatable().build();

    /**
     * Specifies the name of the database.
     */
    public static final ConfigProperty<String> NAME =
        config(OPTION_NAME, String.class).database().index().readable().creatable().build();

    /**
     * Specifies the user that created the database.
     */
    public static final InfoProperty<String> CREATOR =
        info(OPTION_CREATOR, String.class).database().readable().build();

    /**
     * Specifies the time the database was created.
     */
    public static final InfoProperty<DateTime> CREATION_TIME =
        info(OPTION_CREATION, DateTime.class).database().index().readable().build();

    /**
     * Specifies the time the database was last modified.
     */
    public static final InfoProperty<DateTime> MODIFICATION_TIME =
        info(OPTION_MODIFICATION, DateTime.class).database().index().readable().build();

    /**
     * Specifies whether transaction commits should be durable
     */
    public static final ConfigProperty<Boolean> TRANSACTIONS_DURABLE =
        config(OPTION_DURABLE, false).database().readable().writable().creatable().build();

    /**
     * Specifies whether the database is online or offline
     */
    public static final ConfigProperty<Boolean> ONLINE =
        config(OPTION_ONLINE, true).database().readable().creatable().build();

    /**
     * Whether ICV is enabled
     */
    public static final ConfigProperty<Boolean> ICV_ENABLED =
        config(OPTION_ICV_ENABLED, false).database().readable().writable().creatable().build();

    /**
     * Reasoning type for ICV.
     */
    public static final ConfigProperty<ReasoningType> ICV_REASONING_TYPE =
        config(OPTION_ICV_REASONING_TYPE, ReasoningType.NONE).database().readable().writable().creatable().build();

    /**
     * Set of active graphs for ICV
     */
    public static final ConfigProperty<Collection<URI>> ICV_ACTIVE_GRAPHS =
        config(OPTION_ICV_ACTIVE_GRAPH, URI.class, ContextSets.DEFAULT_ONLY).database().readable().creatable().build();

    /**
     * Whether ICV consistency checking is automatic
     */
    public static final ConfigProperty<Boolean> ICV_CONSISTENCY_AUTOMATIC =
        config(OPTION_ICV_CONSISTENCY, false).database().readable().creatable().build();

    /**
     * This is the graphs that contain Axioms
     */
    public static final ConfigProperty<Collection<URI>> SCHEMA_GRAPHS =
        config(OPTION_TBOX, URI.class, ContextSets.DEFAULT_ONLY).database().readable().writable().creatable().build();

    /**
     * Is punning enabled on the data
     */
    public static final ConfigProperty<Boolean> PUNNING_ENABLED =
        config(OPTION_PUNNING, false).database().readable().creatable().build();

    /**
     * Is automatic consistency checking enabled
     */
    public static final ConfigProperty<Boolean> CONSISTENCY_AUTOMATIC =
        config(OPTION_CONSISTENCY, false).database().readable().writable().creatable().build();

    /**
     * True if the DB is setup for search indexing
     */
    public static final ConfigProperty<Boolean> SEARCHABLE =
        config(OPTION_SEARCHABLE, false).database().readable().creatable().writable().build();

    /**
     * A set of all the namespaces.
     */
    public static final ConfigProperty<Collection<Namespace>> NAMESPACES =
        config(OPTION_NAMESPACES, Namespace.class, (Collection<Namespace>) Sets.newTreeSet(Namespaces.DEFAULT)).database().creatable().readable()
            .writableWhileOnline().nonsecure().byteIO(ByteIO.set(ByteIO.NAMESPACE)).build();

    /**
     * Default query timeout.
     */
    public static final ConfigProperty<Duration> QUERY_TIMEOUT =
        config(OPTION_QUERY_TIMEOUT, Duration.class).database().readable().creatable().writable().build();

    /**
     * Default archetype name list.
     */
    public static final ConfigProperty<Collection<String>> ARCHETYPES =
        config(OPTION_ARCHETYPES, String.class, (Collection<String>) ImmutableList.<String>of()).database().readable().creatable().writable().build();

    /**
     * Last transaction ID committed
     */
    public static final ConfigProperty<String> LAST_COMMITTED_TX =
        config("transactions.last", String.class)
            .database()
            .nonsecure()
            .creatable()
            .readable()
            .writable()
            .writableWhileOnline()
            .build();

    /**
     * The class only holds constants and static helpers.
     */
    private DatabaseOptions() {
        // Throwing here means even a reflective call to this constructor yields no instance.
        throw new AssertionError();
    }

    /**
     * Check if search is enabled.
     *
     * @param theOptions the metadata
     * @return true if the metadata is configured for search (e.g. 'search.enabled = true')
     */
    public static boolean isSearchable(Metadata theOptions) {
        // Gives the same result as calling is(SEARCHABLE) directly on the metadata.
        return theOptions.is(SEARCHABLE);
    }

    /**
     * The default offline timeout: 3 minutes in ms
     */
    public static final long DEFAULT_OFFLINE_TIMEOUT = TimeUnit.MINUTES.toMillis(3);
}
