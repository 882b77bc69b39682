/*
 * Defines the per-database option descriptors as typed constants, each built with MetaProperty and
 * keyed by a dotted option name. Config properties carry defaults and builder flags, while info
 * properties only report values. Callers pass a constant to Metadata, as isSearchable does, so the
 * key, value type and default for each option live in one place.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

public final class DatabaseOptions implements MetaPropertyProvider {

	/**
	 * These strings are the keys the descriptors are built with, so renaming one changes that
	 * option's key.
	 */
	private static final String OPTION_NAME                     = "database.name";
	private static final String OPTION_CREATOR                  = "database.creator";
	private static final String OPTION_CREATION                 = "database.time.creation";
	private static final String OPTION_MODIFICATION             = "database.time.modification";
	private static final String OPTION_DURABLE                  = "transactions.durable";
	private static final String OPTION_ONLINE                   = "database.online";
	private static final String OPTION_ICV_ENABLED              = "icv.enabled";
	private static final String OPTION_ICV_REASONING_TYPE       = "icv.reasoning.type";
	private static final String OPTION_ICV_ACTIVE_GRAPH         = "icv.active.graphs";
	private static final String OPTION_ICV_CONSISTENCY          = "icv.consistency.automatic";
	private static final String OPTION_TBOX                     = "reasoning.schema.graphs";
	private static final String OPTION_PUNNING                  = "reasoning.punning.enabled";
	private static final String OPTION_CONSISTENCY              = "reasoning.consistency.automatic";
	private static final String OPTION_SCHEMA_TIMEOUT           = "reasoning.schema.timeout";
	private static final String OPTION_SEARCHABLE               = "search.enabled";
	private static final String OPTION_NAMESPACES               = "database.namespaces";
	private static final String OPTION_QUERY_TIMEOUT            = "query.timeout";
	private static final String OPTION_ARCHETYPES               = "database.archetypes";
	private static final String OPTION_STRICT_PARSING           = "strict.parsing";
	private static final String OPTION_PRESERVE_BNODE_IDS       = "preserve.bnode.ids";

	/**
	 * A Boolean default lets the generic type be inferred from it. These two options, together
	 * with NAME, CREATION_TIME and MODIFICATION_TIME, are the only properties built with index().
	 */
	public static final ConfigProperty<Boolean> STRICT_PARSING = MetaProperty.config(OPTION_STRICT_PARSING, true).database().index().readable().creatable().build();
	public static final ConfigProperty<Boolean> PRESERVE_BNODE_IDS = MetaProperty.config(OPTION_PRESERVE_BNODE_IDS, true).database().index().readable().creatable().build();

	/**
	 * Only a value class is given here, so no default value is passed.
	 */
	public static final ConfigProperty<String> NAME = MetaProperty.config(OPTION_NAME, String.class).database().index().readable().creatable().build();

	public static final InfoProperty<String> CREATOR = MetaProperty.info(OPTION_CREATOR, String.class).database().readable().build();

	public static final InfoProperty<DateTime> CREATION_TIME = MetaProperty.info(OPTION_CREATION, DateTime.class).database().index().readable().build();

	public static final InfoProperty<DateTime> MODIFICATION_TIME = MetaProperty.info(OPTION_MODIFICATION, DateTime.class).database().index().readable().build();

	/**
	 * The options built with writable() are TRANSACTIONS_DURABLE, ICV_ENABLED, ICV_REASONING_TYPE,
	 * CONSISTENCY_AUTOMATIC, SEARCHABLE, QUERY_TIMEOUT, ARCHETYPES and LAST_COMMITTED_TX. ONLINE,
	 * PUNNING_ENABLED, ICV_ACTIVE_GRAPHS and ICV_CONSISTENCY_AUTOMATIC get neither writable() nor
	 * writableWhileOnline().
	 */
	public static final ConfigProperty<Boolean> TRANSACTIONS_DURABLE = MetaProperty.config(OPTION_DURABLE, false).database().readable().writable().creatable().build();

	public static final ConfigProperty<Boolean> ONLINE = MetaProperty.config(OPTION_ONLINE, true).database().readable().creatable().build();

	public static final ConfigProperty<Boolean> ICV_ENABLED = MetaProperty.config(OPTION_ICV_ENABLED, false).database().readable().writable().creatable().build();

	public static final ConfigProperty<ReasoningType> ICV_REASONING_TYPE = MetaProperty.config(OPTION_ICV_REASONING_TYPE, ReasoningType.NONE).database().readable().writable().creatable().build();

	/**
	 * Collection options take an element class and a default collection, and here the default is
	 * the immutable set holding only Contexts.DEFAULT.
	 */
	public static final ConfigProperty<Collection<URI>> ICV_ACTIVE_GRAPHS = MetaProperty.config(OPTION_ICV_ACTIVE_GRAPH, URI.class, ContextSets.DEFAULT_ONLY).database().readable().creatable().build();

	public static final ConfigProperty<Boolean> ICV_CONSISTENCY_AUTOMATIC = MetaProperty.config(OPTION_ICV_CONSISTENCY, false).database().readable().creatable().build();

	/**
	 * SCHEMA_GRAPHS, NAMESPACES, SCHEMA_REASONING_TIMEOUT and LAST_COMMITTED_TX are the properties
	 * built with writableWhileOnline().
	 */
	public static final ConfigProperty<Collection<URI>> SCHEMA_GRAPHS = MetaProperty.config(OPTION_TBOX, URI.class, ContextSets.DEFAULT_ONLY).database().readable().writableWhileOnline().creatable().build();

	public static final ConfigProperty<Boolean> PUNNING_ENABLED = MetaProperty.config(OPTION_PUNNING, false).database().readable().creatable().build();

	public static final ConfigProperty<Boolean> CONSISTENCY_AUTOMATIC = MetaProperty.config(OPTION_CONSISTENCY, false).database().readable().writable().creatable().build();

	public static final ConfigProperty<Boolean> SEARCHABLE = MetaProperty.config(OPTION_SEARCHABLE, false).database().readable().creatable().writable().build();

	/**
	 * The default is a new TreeSet copied from Namespaces.DEFAULT, so it is sorted by the
	 * namespaces' natural order. This option also gets a set-of-namespace ByteIO and, like
	 * LAST_COMMITTED_TX, is built with nonsecure().
	 */
	public static final ConfigProperty<Collection<Namespace>> NAMESPACES = MetaProperty.config(OPTION_NAMESPACES, Namespace.class, Sets.newTreeSet(Namespaces.DEFAULT)).database().creatable().readable().writableWhileOnline().nonsecure().byteIO(ByteIO.set(ByteIO.NAMESPACE)).build();

	/**
	 * Built from the value class alone, with no default duration passed.
	 */
	public static final ConfigProperty<Duration> QUERY_TIMEOUT = MetaProperty.config(OPTION_QUERY_TIMEOUT, Duration.class).database().readable().creatable().writable().build();

	/**
	 * The default is parsed from the text 60s by Duration.valueOf when this class initializes.
	 */
	public static final ConfigProperty<Duration> SCHEMA_REASONING_TIMEOUT = MetaProperty.config(OPTION_SCHEMA_TIMEOUT, Duration.valueOf("60s")).database().readable().creatable().writableWhileOnline().build();

	public static final ConfigProperty<Collection<String>> ARCHETYPES = MetaProperty.config(OPTION_ARCHETYPES, String.class, ImmutableList.<String>of()).database().readable().creatable().writable().build();

	/**
	 * The key is written inline rather than taken from the private key constants, and this is the
	 * only property built with both writable() and writableWhileOnline().
	 */
	public static final ConfigProperty<String> LAST_COMMITTED_TX = MetaProperty.config("transactions.last", String.class).database().nonsecure().creatable().readable().writable().writableWhileOnline().build();

	/**
	 * Three minutes expressed in milliseconds: 3 × 60 × 1000 = 180000.
	 */
	public final static long DEFAULT_OFFLINE_TIMEOUT = TimeUnit.MINUTES.toMillis(3);

	/**
	 * Delegates to Metadata.is with the SEARCHABLE descriptor, whose default is false.
	 */
	public static boolean isSearchable(final Metadata theOptions) {
		return theOptions.is(SEARCHABLE);
	}

	/**
	 * Throwing here stops instantiation even through reflection, so the class stays a holder of
	 * constants and one static method.
	 */
	private DatabaseOptions()  {
		throw new AssertionError();
	}
}
