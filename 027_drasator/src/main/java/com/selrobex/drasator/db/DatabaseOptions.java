/*
 * Declares the database-level settings as typed property descriptors, each made by passing a
 * string key, and either a value type or a default, to MetaProperty's config or info builder and
 * then chaining flags before build(). Actual values live in a Metadata object, and callers read
 * one by handing it the matching descriptor, as isSearchable does. The flag chains differ from one
 * option to the next: for example, ONLINE and NAME lack writable(), and NAMESPACES alone uses
 * writableWhileOnline() and nonsecure(). The class is never instantiated; every member is static,
 * even though it implements MetaPropertyProvider.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

/**
 * Configuration options for databases.  Includes metadata options like {@link #NAME} and
 * {@link #CREATION_TIME}, as well as database-specific configuration options like {@link #NAMESPACES} and
 * {@link #ONLINE}.
 */
public final class DatabaseOptions implements MetaPropertyProvider {

	/**
	 * Key behind NAME; that property is built from the value type String.class with no default
	 * value, unlike the Boolean options below, which pass their default directly.
	 */
	private static final String OPTION_NAME = "database.name";

	/**
	 * Key behind CREATION_TIME, which is built as an info property rather than a config one, and
	 * whose chain has neither creatable() nor writable().
	 */
	private static final String OPTION_CREATION = "database.time.creation";

	/**
	 * Key behind MODIFICATION_TIME, built with the same info chain as the creation time: database,
	 * index and readable flags only.
	 */
	private static final String OPTION_MODIFICATION = "database.time.modification";

	/**
	 * Key behind TRANSACTIONS_DURABLE, which defaults to false and is readable, writable and
	 * creatable but, unlike NAME, is not flagged with index().
	 */
	private static final String OPTION_DURABLE = "transactions.durable";

	/**
	 * Key behind ONLINE, which defaults to true; its chain omits writable(), so it differs from
	 * the durability flag above even though both are database Booleans.
	 */
	private static final String OPTION_ONLINE="database.online";

	/**
	 * Key behind ICV_ENABLED, a Boolean defaulting to false that is readable, writable and
	 * creatable.
	 */
	private static final String OPTION_ICV_ENABLED = "icv.enabled";

	/**
	 * Key behind ICV_REASONING_TYPE, whose default is ReasoningType.NONE, so the property's type
	 * is taken from that enum constant.
	 */
	private static final String OPTION_ICV_REASONING_TYPE = "icv.reasoning.type";

	/**
	 * Key behind ICV_ACTIVE_GRAPHS, a collection property built from the element type URI.class
	 * plus the default ContextSets.DEFAULT_ONLY; its chain has no writable().
	 */
	private static final String OPTION_ICV_ACTIVE_GRAPH = "icv.active.graphs";

	/**
	 * Key behind ICV_CONSISTENCY_AUTOMATIC, which defaults to false and is only readable and
	 * creatable, whereas the reasoning counterpart CONSISTENCY_AUTOMATIC is also writable.
	 */
	private static final String OPTION_ICV_CONSISTENCY = "icv.consistency.automatic";

	/**
	 * Key behind SCHEMA_GRAPHS, shaped like the ICV graph list (URI elements, default
	 * ContextSets.DEFAULT_ONLY) but additionally flagged writable().
	 */
	private static final String OPTION_TBOX = "reasoning.schema.graphs";

	/**
	 * Key behind PUNNING_ENABLED, a Boolean defaulting to false, readable and creatable but not
	 * writable.
	 */
	private static final String OPTION_PUNNING = "reasoning.punning.enabled";

	/**
	 * Key behind CONSISTENCY_AUTOMATIC, defaulting to false; note the key begins with "reasoning."
	 * while the ICV variant uses "icv.", so the two are stored separately.
	 */
	private static final String OPTION_CONSISTENCY = "reasoning.consistency.automatic";

	/**
	 * Key behind SEARCHABLE, the Boolean read by isSearchable; its declared default is false.
	 */
	private static final String OPTION_SEARCHABLE = "search.enabled";

	/**
	 * Key behind NAMESPACES, whose default is a new ArrayList seeded with Namespaces.DEFAULT
	 * rather than an immutable list, and whose declaration carries an unchecked-warning
	 * suppression for the generic collection type.
	 */
	private static final String OPTION_NAMESPACES = "database.namespaces";

	/**
	 * Key behind QUERY_TIMEOUT, built from the value type Duration.class with no default value
	 * passed.
	 */
	private static final String OPTION_QUERY_TIMEOUT = "query.timeout";

	/**
	 * Key behind ARCHETYPES, a collection of plain strings.
	 */
	private static final String OPTION_ARCHETYPES = "database.archetypes";

	/**
	 * Human-friendly name for the database.
	 */
	public static final ConfigProperty<String> NAME = MetaProperty.config(OPTION_NAME, String.class)
                                                                     .database()
                                                                     .index()
                                                                     .readable()
                                                                     .creatable()
                                                                     .build();

	/**
	 * Display the date/time when the database was created.
	 */
	public static final InfoProperty<DateTime> CREATION_TIME = MetaProperty.info(OPTION_CREATION, DateTime.class)
			                                                               .database()
                                                                           .index()
                                                                           .readable()
                                                                           .build();

	/**
	 * Display the date/time when the database was last modified.
	 */
	public static final InfoProperty<DateTime> MODIFICATION_TIME = MetaProperty.info(OPTION_MODIFICATION, DateTime.class)
                                                                                 .database()
                                                                                 .index()
                                                                                 .readable()
                                                                                 .build();

	/**
	 * Flag to indicate whether or not the database is durable.
	 */
	public static final ConfigProperty<Boolean> TRANSACTIONS_DURABLE = MetaProperty.config(OPTION_DURABLE, false)
                                                                                     .database()
                                                                                     .readable()
                                                                                     .writable()
                                                                                     .creatable()
                                                                                     .build();

	/**
	 * Flag to indicate whether or not the database is online.
	 */
	public static final ConfigProperty<Boolean> ONLINE = MetaProperty.config(OPTION_ONLINE, true)
                                                                           .database()
                                                                           .readable()
                                                                           .creatable()
                                                                           .build();

	/**
	 * Flag to indicate whether integrity constraint validation is turned on for the database.
	 */
	public static final ConfigProperty<Boolean> ICV_ENABLED = MetaProperty.config(OPTION_ICV_ENABLED, false)
			                                                              .database()
                                                                          .readable()
                                                                          .writable()
                                                                          .creatable()
                                                                          .build();

	/**
	 * The reasoning type to use for integrity constraint validation.
	 *
	 * @see com.selrobex.drasator.reasoning.api.ReasoningType
	 */
	public static final ConfigProperty<ReasoningType> ICV_REASONING_TYPE = MetaProperty.config(OPTION_ICV_REASONING_TYPE, ReasoningType.NONE)
                                                                                          .database()
                                                                                          .readable()
                                                                                          .writable()
                                                                                          .creatable()
                                                                                          .build();

	/**
	 * The list of named graph URIs used for integrity constraint validation.
	 */
	public static final ConfigProperty<Collection<URI>> ICV_ACTIVE_GRAPHS = MetaProperty.config(OPTION_ICV_ACTIVE_GRAPH, URI.class, ContextSets.DEFAULT_ONLY)
			                                                                                .database()
                                                                                            .readable()
                                                                                            .creatable()
                                                                                            .build();

	/**
	 * Whether integrity contraint validation consistency is automatic or only on demand via the API.
	 */
	public static final ConfigProperty<Boolean> ICV_CONSISTENCY_AUTOMATIC = MetaProperty.config(OPTION_ICV_CONSISTENCY, false)
			                                                                                .database()
                                                                                            .readable()
                                                                                            .creatable()
                                                                                            .build();

	/**
	 * The list of named graphs URIs used for ontologies when reasoning is enabled for the database.
	 */
	public static final ConfigProperty<Collection<URI>> SCHEMA_GRAPHS = MetaProperty.config(OPTION_TBOX, URI.class, ContextSets.DEFAULT_ONLY)
                                                                                        .database()
                                                                                        .readable()
                                                                                        .writable()
                                                                                        .creatable()
                                                                                        .build();

	/**
	 * Flag to indicate whether reasoning is permitted to infer punned URIs.
	 */
	public static final ConfigProperty<Boolean> PUNNING_ENABLED = MetaProperty.config(OPTION_PUNNING, false)
			                                                                     .database()
                                                                                 .readable()
                                                                                 .creatable()
                                                                                 .build();

	/**
	 * Whether reasoning consistency is automatic or only on demand via the API.
	 */
	public static final ConfigProperty<Boolean> CONSISTENCY_AUTOMATIC =  MetaProperty.config(OPTION_CONSISTENCY, false)
			                                                                                .database()
                                                                                            .readable()
                                                                                            .writable()
                                                                                            .creatable()
                                                                                            .build();

	/**
	 * Whether searchability is turned on or not for the database.
	 */
	public static final ConfigProperty<Boolean> SEARCHABLE = MetaProperty.config(OPTION_SEARCHABLE, false)
                                                                               .database()
                                                                               .readable()
                                                                               .creatable()
                                                                               .writable()
                                                                               .build();

	/**
	 * The list of namespaces that should be defined for the database.
	 *
	 * @see org.openrdf.model.Namespace
	 */
	@SuppressWarnings("unchecked")
	public static final ConfigProperty<Collection<Namespace>> NAMESPACES = MetaProperty.config(OPTION_NAMESPACES, Namespace.class, Lists.<Namespace>newArrayList(Namespaces.DEFAULT))
			                                                                                    .database()
                                                                                                .readable()
                                                                                                .writableWhileOnline()
                                                                                                .nonsecure()
                                                                                                .build();

	/**
	 * The default query timeout for queries issued against the database.
	 */
	public static final ConfigProperty<Duration> QUERY_TIMEOUT = MetaProperty.config(OPTION_QUERY_TIMEOUT, Duration.class)
                                                                                   .database()
                                                                                   .readable()
                                                                                   .creatable()
                                                                                   .writable()
                                                                                   .build();

	/**
	 * Collection of strings whose default is an empty ImmutableList, so with nothing configured
	 * the list has zero entries; readable, creatable and writable, with no index() flag.
	 */
	public static final ConfigProperty<Collection<String>> ARCHETYPES = MetaProperty.config(OPTION_ARCHETYPES, String.class, ImmutableList.<String>of())
															                                       .database()
                                                                                   .readable()
                                                                                   .creatable()
                                                                                   .writable()
                                                                                   .build();

	/**
	 * Three minutes expressed in milliseconds: TimeUnit.MINUTES.toMillis(3) is 3 × 60 × 1000 =
	 * 180000. It is a plain long, not a MetaProperty, so it is not stored in Metadata.
	 */
	public static final long DEFAULT_OFFLINE_TIMEOUT = TimeUnit.MINUTES.toMillis(3);

	/**
	 * Private so that no code outside the class can create an instance; every field and method
	 * here is static.
	 */
	private DatabaseOptions() {
		// Throwing rather than returning means any call that does reach the constructor, such as
		// one made through reflection or from inside the class, fails at once instead of producing
		// an instance.
		throw new AssertionError();
	}

	/**
	 * Return whether or not the database is searchable
	 */
	public static boolean isSearchable(Metadata theOptions) {
		// Delegates to Metadata.is with the SEARCHABLE descriptor, so the result is whatever the
		// given Metadata yields for the "search.enabled" key; the method adds no logic of its own.
		return theOptions.is(SEARCHABLE);
	}
}
