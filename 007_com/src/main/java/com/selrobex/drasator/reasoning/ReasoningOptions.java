/*
 * Declares the per-database reasoning settings as public static ConfigProperty constants, each
 * built by one fluent MetaProperty.config(key, default) chain that sets scope, access flags,
 * category and help text and then calls build(). Most keys come from the private string constants
 * below, and two are written inline. The schema defaults come from DEFAULT_SCHEMA_GRAPH_IRI, and
 * the SCHEMAS option takes its text, graph and byte codecs from SchemaGraph. Fields are
 * initialized once, in declaration order, when the class loads. No instance can be created, so
 * callers only read the constants.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Duration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.GraphIO;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.OptionsCategory;
import com.selrobex.drasator.metadata.TextIO;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Set;

/**
 * <p>Options relating to the reasoning configuration of a given database.</p>
 *
 *
 */
public final class ReasoningOptions implements MetaPropertyProvider {

	/**
	 * Default named graph that contains OWL schema for reasoning.
	 */
	public static final IRI DEFAULT_SCHEMA_GRAPH_IRI = Values.iri("tag:drasator:api:context:schema");

	/**
	 * Each key constant is a String literal and so a compile-time constant, which Java inlines
	 * wherever it is used. Unlike the IRI above, its position relative to the properties that use
	 * it therefore does not affect initialization. The key is the name each option is known by, so
	 * renaming one changes that name for every caller.
	 */
	private static final String OPTION_SCHEMA = "reasoning.schema.graphs";

	private static final String OPTION_PUNNING = "reasoning.punning.enabled";

	private static final String OPTION_CONSISTENCY = "reasoning.consistency.automatic";

	/**
	 * The plural key for named-schema pairs is distinct from OPTION_SCHEMA, which is
	 * reasoning.schema.graphs and holds the default schema's graphs. The two strings share the
	 * reasoning.schema prefix, so keep them apart when editing either one.
	 */
	private static final String OPTION_SCHEMAS = "reasoning.schemas";

	/**
	 * Extends the reasoning.schemas prefix of the key above and backs SCHEMAS_MEMORY_COUNT.
	 */
	private static final String OPTION_SCHEMAS_MEMORY_COUNT = "reasoning.schemas.memory.count";

	/**
	 * Reuses the singular reasoning.schema prefix and backs SCHEMA_REASONING_TIMEOUT.
	 */
	private static final String OPTION_SCHEMA_TIMEOUT = "reasoning.schema.timeout";

	private static final String OPTION_REASONING_TYPE = "reasoning.type";

	private static final String OPTION_APPROXIMATE = "reasoning.approximate";

	private static final String OPTION_VIRTUAL = "reasoning.virtual.graph.enabled";

	private static final String OPTION_EAGER_CLASSIFY = "reasoning.classify.eager";

	/**
	 * This is the only key in this class outside the reasoning. prefix. It backs OPTIMIZE.
	 */
	private static final String OPTION_OPTIMIZE_REASONING = "optimize.reasoning";

	/**
	 * Backs PRECOMPUTE_NON_EMPTY_TERMS even though the key says predicates and the field says
	 * terms, so search by this constant to find its user.
	 */
	private static final String OPTION_PRECOMPUTE_NON_EMPTY_PREDICATES = "reasoning.precompute.non_empty.predicates";

	private static final String OPTION_DOMAIN_RANGE_OPTIMIZATION = "reasoning.domain.range.rule.optimization";

	private static final String OPTION_REWRITING_STRATEGY = "reasoning.rewriting";

	/**
	 * The REASONING_TYPE description quotes this key as the literal text reasoning.stride instead
	 * of through this constant, so a rename here must be copied into that text by hand.
	 */
	private static final String OPTION_STRIDE = "reasoning.stride";

	/**
	 * Re-exports the equality setting defined in DatabaseOptions. Both names refer to the same
	 * ConfigProperty object, so reads and writes through either one reach the same option. Its
	 * key, default and flags are set in DatabaseOptions, not here.
	 */
	public static final ConfigProperty<EqualityReasoningLevel> EQUALITY_REASONING = DatabaseOptions.EQUALITY_REASONING;

	/**
	 * Defaults to a one-element immutable set holding DEFAULT_SCHEMA_GRAPH_IRI. Static fields
	 * initialize in textual order and that IRI is not a compile-time constant, so it must stay
	 * declared above this field. If it were moved below, Set.of would receive null and class
	 * initialization would fail with a NullPointerException. This option and SCHEMAS are the only
	 * ones here marked nonsecure().
	 */
	public static final ConfigProperty<Collection<IRI>> SCHEMA_GRAPHS = MetaProperty.config(OPTION_SCHEMA, IRI.class, Set.of(DEFAULT_SCHEMA_GRAPH_IRI))
	                                                                                .database()
	                                                                                .readable()
	                                                                                .writableWhileOnline()
	                                                                                .creatable()
	                                                                                .category(OptionsCategory.REASONING)
	                                                                                .label("Schema Graphs")
	                                                                                .description("Determines which, if any, named graph or graphs contains the schema (ontology, \"TBox\") part of the " +
	                                                                                             "data. The legal value is a comma-separated list of named graph identifiers. The default value " +
	                                                                                             "is tag:drasator:api:context:schema.")
	                                                                                .nonsecure()
	                                                                                .build();

	/**
	 * Defaults to an empty ImmutableSet of SchemaGraph pairs. It is the only option here given
	 * explicit text, graph and byte codecs: each wraps SchemaGraph's element codec to handle a
	 * collection of pairs. As an example, the pairs s1=urn:a and s1=urn:b put two graphs into
	 * schema s1. The help text splices in OPTION_SCHEMA, so the text follows that key if it
	 * changes.
	 */
	public static final ConfigProperty<Collection<SchemaGraph>> SCHEMAS = MetaProperty.config(OPTION_SCHEMAS, SchemaGraph.class, ImmutableSet.of())
	                                                                                  .database()
	                                                                                  .readable()
	                                                                                  .creatable()
	                                                                                  .writableWhileOnline()
	                                                                                  .category(OptionsCategory.REASONING)
	                                                                                  .label("Reasoning Schemas")
	                                                                                  .description("Option to specify the schemas and the named graphs that constitute each schema. The value is a " +
	                                                                                               "comma-separated collection of schema=IRI pairs. There should be one pair for each named graph in a " +
	                                                                                               "schema. The graphs for the default schema are set via the " + OPTION_SCHEMA + " option.")
	                                                                                  .textIO(new TextIO.CollectionIO<>(SchemaGraph.TEXT_IO, false, false))
	                                                                                  .graphIO(new GraphIO.CollectionIO<>(SchemaGraph.GRAPH_IO, false))
	                                                                                  .byteIO(ByteIO.set(SchemaGraph.BYTE_IO))
	                                                                                  .nonsecure()
	                                                                                  .build();

	/**
	 * The key is written inline here instead of as a private constant. The default is false, and
	 * the option uses writable() instead of the writableWhileOnline() used by the schema-graph
	 * options above. Per its description, turning it on restricts what SCHEMA_GRAPHS and SCHEMAS
	 * may contain.
	 */
	public static final ConfigProperty<Boolean> ENABLE_SCHEMA_VERSIONING = MetaProperty.config(
	    "reasoning.schema.versioning.enabled",
	    false)
	                                                                                   .database()
	                                                                                   .readable()
	                                                                                   .creatable()
	                                                                                   .writable()
	                                                                                   .category(OptionsCategory.REASONING)
	                                                                                   .label("Track Schema Versions")
	                                                                                   .description("Determines if the reasoner will track changes to triples in schema graphs. " +
	                                                                                                "Enabling this option allows reasoner to invalidate its state only when one of " +
	                                                                                                "the schema graphs is updated. If this option is not enabled the reasoner will " +
	                                                                                                "invalidate its state whenever any named graph is updated which is wasteful " +
	                                                                                                "because the exact same state will be recomputed. " +
	                                                                                                "When this option is enabled schema graphs have to be regular named graph IRIs " +
	                                                                                                "and wildcard graphs cannot be used as schema graphs.")
	                                                                                   .build();

	/**
	 * The default is 5 and limits only how many schemas stay in memory at once, not how many
	 * SCHEMAS entries may be defined. For example, with eight schemas defined and the default
	 * kept, three of them are pulled in as queries need them.
	 */
	public static final ConfigProperty<Integer> SCHEMAS_MEMORY_COUNT = MetaProperty.config(OPTION_SCHEMAS_MEMORY_COUNT, 5)
	                                                                               .database()
	                                                                               .readable()
	                                                                               .creatable()
	                                                                               .writable()
	                                                                               .category(OptionsCategory.REASONING)
	                                                                               .label("Reasoning Schema Memory Count")
	                                                                               .description("Option to specify the number of schemas to keep in memory. There can be " +
	                                                                                            "more schemas defined in the database but only this many schemas will be kept " +
	                                                                                            "in memory and other schemas will be pulled into memory as queries are getting " +
	                                                                                            "answered. If this limit is too high, the amount of memory used for schemas will " +
	                                                                                            "increase and might cause memory problems. If it is too low then answering reasoning " +
	                                                                                            "queries might slow down.")
	                                                                               .build();

	/**
	 * Boolean flag that defaults to off and uses writable() instead of writableWhileOnline().
	 */
	public static final ConfigProperty<Boolean> PUNNING_ENABLED = MetaProperty.config(OPTION_PUNNING, false)
	                                                                          .database()
	                                                                          .readable()
	                                                                          .creatable()
	                                                                          .writable()
	                                                                          .category(OptionsCategory.REASONING)
	                                                                          .label("Punning")
	                                                                          .description("Enables punning; the ability for an IRI to represent both a class and an individual.")
	                                                                          .build();

	/**
	 * Defaults to off. The check it enables is skipped when the data has not changed since the
	 * last check, so turning it on costs little for data that rarely changes.
	 */
	public static final ConfigProperty<Boolean> CONSISTENCY_AUTOMATIC = MetaProperty.config(OPTION_CONSISTENCY, false)
	                                                                                .database()
	                                                                                .readable()
	                                                                                .writable()
	                                                                                .creatable()
	                                                                                .category(OptionsCategory.REASONING)
	                                                                                .label("Automatic Consistency")
	                                                                                .description("Enables automatic consistency checking as part of every query performed with reasoning enabled. "
	                                                                                             + "If the underlying database did not change since the last consistency check, the check will not be performed.")
	                                                                                .build();

	/**
	 * The default is parsed from the text 60s by Duration.valueOf, the same h, m, s or ms form
	 * that users supply. The explicit Duration type argument fixes the property's type at the
	 * config call. Like SCHEMA_GRAPHS and SCHEMAS, it is marked writableWhileOnline().
	 */
	public static final ConfigProperty<Duration> SCHEMA_REASONING_TIMEOUT = MetaProperty.<Duration>config(OPTION_SCHEMA_TIMEOUT, Duration.valueOf("60s"))
	                                                                                    .database()
	                                                                                    .readable()
	                                                                                    .creatable()
	                                                                                    .writableWhileOnline()
	                                                                                    .category(OptionsCategory.REASONING)
	                                                                                    .label("Schema Reasoning Timeout")
	                                                                                    .description("Timeout for schema reasoning. If schema reasoning cannot be completed in the specified time then " +
	                                                                                                 "only RDFS reasoning will be performed for the schema which might yield incomplete answers " +
	                                                                                                 "for the schema queries. The timeout values specified as test be a positive integer " +
	                                                                                                 "followed by either letter 'h' (for hours), letter 'm' (for minutes), letter 's' (for seconds), " +
	                                                                                                 "or letters 'ms' (for milliseconds). Examples: '1h' for 1 hour, '5m' for 5 minutes, " +
	                                                                                                 "'90s' for 90 seconds, '500ms' for 500 milliseconds.")
	                                                                                    .build();

	/**
	 * Defaults to ReasoningType.SL, which by its description combines the RDFS, QL, RL and EL
	 * axioms with user rules. The setting is ignored when STRIDE is on.
	 */
	public static final ConfigProperty<ReasoningType> REASONING_TYPE = MetaProperty.config(OPTION_REASONING_TYPE, ReasoningType.SL)
	                                                                               .creatable()
	                                                                               .readable()
	                                                                               .writable()
	                                                                               .database()
	                                                                               .category(OptionsCategory.REASONING)
	                                                                               .label("Reasoning Type")
	                                                                               .description("Specifies the reasoning type associated with the database, most corresponding to the OWL Profiles of the " +
	                                                                                            "same name. The following reasoning types are available: RDFS (OWL 2 axioms allowed in RDF Schema), " +
	                                                                                            "QL (OWL 2 QL axioms), RL (OWL 2 RL axioms), EL (OWL 2 EL axioms), SL (a combination of RDFS, QL, RL and EL axioms + user-defined rules) and " +
	                                                                                            "NONE (disables reasoning). Any axiom outside the selected type will be ignored by the reasoner. This option has " +
	                                                                                            "no effect if reasoning.stride is enabled. Support for DL reasoning type has been removed in version 9.0 and cannot be used ianymore.")
	                                                                               .build();

	/**
	 * Defaults to off. When it is on, an axiom outside the supported profile is approximated
	 * instead of ignored.
	 */
	public static final ConfigProperty<Boolean> APPROXIMATE = MetaProperty.config(OPTION_APPROXIMATE, false)
	                                                                      .creatable()
	                                                                      .readable()
	                                                                      .writable()
	                                                                      .database()
	                                                                      .category(OptionsCategory.REASONING)
	                                                                      .label("Approximate")
	                                                                      .description("Enables approximate reasoning. With this flag enabled Drasator will approximate an axiom that is outside the profile " + "Drasator "
	                                                                                   + "supports " + "and normally ignored. For example, an equivalent class axiom might be split into two subclass axioms and only one subclass axiom is used.")
	                                                                      .build();

	/**
	 * The only reasoning flag here that defaults to true and is also marked writableWhileOnline()
	 * apart from PRECOMPUTE_NON_EMPTY_TERMS and OPTIMIZE.
	 */
	public static final ConfigProperty<Boolean> VIRTUAL_GRAPH = MetaProperty.config(OPTION_VIRTUAL, true)
	                                                                        .creatable()
	                                                                        .readable()
	                                                                        .writableWhileOnline()
	                                                                        .database()
	                                                                        .category(OptionsCategory.REASONING)
	                                                                        .label("Virtual Graph")
	                                                                        .description("Flag to enable reasoning over virtual graphs and SERVICE clauses.")
	                                                                        .build();

	/**
	 * Defaults to on, so classification runs when the schema loads. Turning it off defers
	 * classification until it is needed, which helps when the schema changes often.
	 */
	public static final ConfigProperty<Boolean> EAGER_CLASSIFY = MetaProperty.config(OPTION_EAGER_CLASSIFY, true)
	                                                                         .creatable()
	                                                                         .readable()
	                                                                         .writable()
	                                                                         .database()
	                                                                         .category(OptionsCategory.REASONING)
	                                                                         .label("Eagerly Classify")
	                                                                         .description("Perform schema classification eagerly when the schema is loaded. Classifying eagerly ensures " +
	                                                                                      "subclass and equivalence queries between named classes can be answered with a simple lookup. However, if the " +
	                                                                                      "schema is changing frequently then this option can be turned off so classification is performed only if necessary.")
	                                                                         .build();

	/**
	 * Defaults to on and can be changed while online.
	 */
	public static final ConfigProperty<Boolean> PRECOMPUTE_NON_EMPTY_TERMS = MetaProperty.config(OPTION_PRECOMPUTE_NON_EMPTY_PREDICATES, true)
	                                                                                     .creatable()
	                                                                                     .readable()
	                                                                                     .writableWhileOnline()
	                                                                                     .database()
	                                                                                     .category(OptionsCategory.REASONING)
	                                                                                     .label("Precompute non-empty predicates")
	                                                                                     .description("If true, Drasator will pre-compute class and property names which have assertions in the data. " +
	                                                                                                  "That can speed-up reasoning but may slow things down when data changes often.")
	                                                                                     .build();

	/**
	 * This optimization defaults to on even though its description flags it as outside RDFS and
	 * OWL semantics. It applies only to properties that have exactly one domain, or exactly one
	 * range.
	 */
	public static final ConfigProperty<Boolean> DOMAIN_RANGE_OPTIMIZATION = MetaProperty.config(OPTION_DOMAIN_RANGE_OPTIMIZATION, true)
	                                                                                    .creatable()
	                                                                                    .readable()
	                                                                                    .writable()
	                                                                                    .database()
	                                                                                    .category(OptionsCategory.REASONING)
	                                                                                    .label("Domain/Range Optimization")
	                                                                                    .description("Enables optimization to remove redundant type assertions from queries or rule bodies when types " +
	                                                                                                 "can be inferred from schema.org domainIncludes/rangeIncludes or rdfs:domain/rdfs:range declarations on " +
	                                                                                                 "properties. This can improve reasoning performance by reducing the number of triple patterns in a query or a " +
	                                                                                                 "rule body. WARNING: This option is not conformant with RDFS and OWL semantics because schema.org vocabulary has " +
	                                                                                                 "no semantic interpretation. Enabling this option may cause reasoning queries to return more results if the data " +
	                                                                                                 "does not satisfy the domain/range declarations. If the data conforms to the domain/range declarations then the " +
	                                                                                                 "query results will not change due to this optimization. To ensure this, domain optimization only applies when a " +
	                                                                                                 "property has exactly one domain, and range optimization only applies when a property has exactly one range. ")
	                                                                                    .build();

	/**
	 * Defaults to RewritingStrategy.PER_SCOPE, which rewrites a scope's patterns together. The
	 * other choice named in the description, per pattern, rewrites each pattern on its own.
	 */
	public static final ConfigProperty<RewritingStrategy> REWRITING_STRATEGY = MetaProperty.config(OPTION_REWRITING_STRATEGY,
	                                                                                               RewritingStrategy.PER_SCOPE)
	                                                                                       .creatable()
	                                                                                       .readable()
	                                                                                       .writable()
	                                                                                       .database()
	                                                                                       .category(OptionsCategory.REASONING)
	                                                                                       .label("Rewriting query patterns together or individually")
	                                                                                       .description("Allows one to choose how query patterns are rewritten for reasoning: "
	                                                                                                    + "as a whole (per scope) or individually (per pattern).")
	                                                                                       .build();

	/**
	 * Defaults to true. It is the only option built here without a category, label or description.
	 */
	public static final ConfigProperty<Boolean> OPTIMIZE = MetaProperty.config(OPTION_OPTIMIZE_REASONING, true)
	                                                                   .creatable()
	                                                                   .readable()
	                                                                   .writableWhileOnline()
	                                                                   .database()
	                                                                   .build();

	/**
	 * Defaults to off. When it is on, REASONING_TYPE has no effect, as that option's description
	 * states.
	 */
	public static final ConfigProperty<Boolean> STRIDE = MetaProperty.config(OPTION_STRIDE, false)
	                                                                 .creatable()
	                                                                 .readable()
	                                                                 .writable()
	                                                                 .database()
	                                                                 .category(OptionsCategory.REASONING)
	                                                                 .label("Use the Stride reasoner (alpha)")
	                                                                 .description("If enabled, Drasator will use the new Stride reasoner based on Datalog. "
	                                                                              + "Some functionality could be unstable or missing.")
	                                                                 .build();

	/**
	 * The key is written inline. The default is 10000 triple patterns, so with that default a
	 * rewrite reaching 10001 patterns is canceled and the query fails.
	 */
	public static final ConfigProperty<Integer> REWRITE_LIMIT = MetaProperty.config("reasoning.rewrite.limit", 10000)
	                                                                        .creatable()
	                                                                        .readable()
	                                                                        .writableWhileOnline()
	                                                                        .database()
	                                                                        .category(OptionsCategory.REASONING)
	                                                                        .label("Rewriting limit for the Stride reasoner")
	                                                                        .description("The maximum number of triple patterns that is allowed in a rewritten reasoning query. "
	                                                                                     + "If the number of triple patterns in the rewritten query exceeds this limit the rewriting will be "
	                                                                                     + "canceled and query execution will fail.")
	                                                                        .build();

	/**
	 * Private constructor instantiation not supported
	 */
	private ReasoningOptions() {
		// Throwing here, on top of the private access, stops any caller, including reflection,
		// from creating an instance.
		throw new AssertionError();
	}

}
