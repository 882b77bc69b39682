/*
 * Declares the database configuration properties that control reasoning, each as a public static
 * constant built through one MetaProperty.config builder chain from a key string and a default
 * value, usually with the "Reasoning" category, a label and a description. The key strings sit in
 * private constants at the top, and each is used by exactly one property below. EQUALITY_REASONING
 * is not built here but re-exported from DatabaseOptions. The private constructor throws, so the
 * class is only a holder for these constants.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Duration;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.GraphIO;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.TextIO;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * The options to control reasoning in Drasator.
 */
public final class ReasoningOptions implements MetaPropertyProvider {

    /**
     * Each key below is used by exactly one property further down. Renaming a key changes the name
     * under which that setting is stored and looked up, so existing configurations that use the
     * old text would no longer match. Note that OPTION_SCHEMA ("reasoning.schema.graphs") and
     * OPTION_SCHEMAS ("reasoning.schemas") differ by one letter in the constant name but name
     * different settings.
     */
    private static final String OPTION_SCHEMA = "reasoning.schema.graphs";
    private static final String OPTION_PUNNING = "reasoning.punning.enabled";
    private static final String OPTION_CONSISTENCY = "reasoning.consistency.automatic";
    private static final String OPTION_SCHEMAS = "reasoning.schemas";
    private static final String OPTION_SCHEMAS_MEMORY_COUNT = "reasoning.schemas.memory.count";
    private static final String OPTION_SCHEMA_TIMEOUT = "reasoning.schema.timeout";
    private static final String OPTION_REASONING_TYPE = "reasoning.type";
    private static final String OPTION_APPROXIMATE = "reasoning.approximate";
    private static final String OPTION_VIRTUAL = "reasoning.virtual.graph.enabled";
    private static final String OPTION_EAGER_CLASSIFY = "reasoning.classify.eager";
    /**
     * This key is the only one here that does not begin with "reasoning.".
     */
    private static final String OPTION_OPTIMIZE_REASONING = "optimize.reasoning";
    private static final String OPTION_PRECOMPUTE_NON_EMPTY_PREDICATES = "reasoning.precompute.non_empty.predicates";
    /**
     * The text is the same as ReasoningHints.Rewriting.NAME, but the two are separate literals, so
     * changing one does not change the other.
     */
    private static final String OPTION_REWRITING_STRATEGY = "reasoning.rewriting";

    /**
     * This is the very same object as DatabaseOptions.EQUALITY_REASONING, exposed under this class
     * as well, so both names refer to one property with one key and one default.
     */
    public static final ConfigProperty<EqualityReasoningLevel> EQUALITY_REASONING = DatabaseOptions.EQUALITY_REASONING;

    /**
     * The named graph or graphs that contain the schema part of the data.
     * @see {@link ContextSets}
     */
    public static final ConfigProperty<Collection<IRI>> SCHEMA_GRAPHS = MetaProperty.config(OPTION_SCHEMA, IRI.class, ContextSets.LOCAL)
        .database()
        .readable()
        .writableWhileOnline()
        .creatable()
        .category("Reasoning")
        .label("Schema Graphs")
        .description("Determines which, if any, named graph or graphs contains the schema (ontology, \"TBox\") part of the data. The legal value is a " +
                "comma-separated list of named graph identifiers, including (optionally) the special names, tag:drasator:api:context:default and " +
                "tag:drasator:api:context:local, which represent the default graph and the union of all local (non-virtual) named graphs and the default " +
                "graph, respectively. In the context of database configurations only, Drasator will recognize default and * as short forms of those URIs, respectively.")
        .nonsecure()
        .build();

    /**
     * The default is an empty immutable set, so no named schemas exist until configured. Per the
     * description, each schema=IRI pair names one graph, so a schema spread over three graphs
     * takes three pairs. Text, graph and byte conversion are each built by wrapping the matching
     * codec of SchemaGraph in a collection form. The graphs of the default schema are not listed
     * here but come from SCHEMA_GRAPHS.
     */
    public static final ConfigProperty<Collection<SchemaGraph>> SCHEMAS = MetaProperty.config(OPTION_SCHEMAS, SchemaGraph.class, ImmutableSet.<SchemaGraph>of())
        .database()
        .readable()
        .creatable()
        .writableWhileOnline()
        .category("Reasoning")
        .label("Reasoning Schemas")
        .description("Option to specify the schemas and the named graphs that constitute each schema. The value is a comma-separated "
                     + "collection of schema=IRI pairs. There should be one pair for each named graph in a schema. The graphs for the default "
                     + "schema are set via the reasoning.schema.graphs option.")
        .textIO(new TextIO.CollectionIO<>(SchemaGraph.TEXT_IO, false, false))
        .graphIO(new GraphIO.CollectionIO<>(SchemaGraph.GRAPH_IO, false))
        .byteIO(ByteIO.set(SchemaGraph.BYTE_IO))
        .nonsecure()
        .build();

    /**
     * Defaults to 5 schemas held in memory at once. Per the description, any further schemas are
     * loaded as queries need them, so raising the value trades memory for speed. No lower or upper
     * bound is enforced in this declaration, so zero or negative values are not rejected here.
     */
    public static final ConfigProperty<Integer> SCHEMAS_MEMORY_COUNT = MetaProperty.config(OPTION_SCHEMAS_MEMORY_COUNT, 5)
        .database()
        .readable()
        .creatable()
        .writable()
        .category("Reasoning")
        .label("Reasoning Schema Memory Count")
        .description("Option to specify the number of schemas to keep in memory. There can be more schemas defined in the database but only this many schemas will "
                     + "be kept in memory and other schemas will be pulled into memory as queries are getting answered. If this limit is too high, the amount of memory "
                     + "used for schemas will increase and might cause memory problems. If it is too low then answering reasoning queries might slow down.")
        .build();

    /**
     * Enables punning, letting an IRI represent both a class and an individual.
     */
    public static final ConfigProperty<Boolean> PUNNING_ENABLED = MetaProperty.config(OPTION_PUNNING, false)
        .database()
        .readable()
        .creatable()
        .writable()
        .category("Reasoning")
        .label("Punning")
        .description("Enables punning; the ability for an IRI to represent both a class and an individual.")
        .build();

    /**
     * Enable or disable automatic consistency checks during queries.
     */
    public static final ConfigProperty<Boolean> CONSISTENCY_AUTOMATIC = MetaProperty.config(OPTION_CONSISTENCY, false)
        .database()
        .readable()
        .writable()
        .creatable()
        .category("Reasoning")
        .label("Automatic Consistency")
        .description("Enables automatic consistency checking as part of every query performed with reasoning enabled. If the underlying database " +
                     "did not change since the last consistency check, the check will not be performed.")
        .build();

    /**
     * The default is built with Duration.valueOf("60s"), the same text format the description
     * documents, such as "5m" or "500ms". When the time runs out, the description says only RDFS
     * reasoning is done for the schema, so schema query answers may be incomplete rather than
     * failing.
     */
    public static final ConfigProperty<Duration> SCHEMA_REASONING_TIMEOUT = MetaProperty.config(OPTION_SCHEMA_TIMEOUT, Duration.valueOf("60s"))
        .database()
        .readable()
        .creatable()
        .writableWhileOnline()
        .category("Reasoning")
        .label("Schema Reasoning Timeout")
        .description("Timeout for schema reasoning. If schema reasoning cannot be completed in the specified time then only RDFS reasoning will " +
                     "be performed for the schema which might yield incomplete answers for the schema queries. The timeout values specified as test " +
                     "be a positive integer followed by either letter 'h' (for hours), letter 'm' (for minutes), letter 's' (for seconds), or letters " +
                     "'ms' (for milliseconds). Examples: '1h' for 1 hour, '5m' for 5 minutes, '90s' for 90 seconds, '500ms' for 500 milliseconds.")
        .build();

    /**
     * Type of reasoning used.
     */
    public static final ConfigProperty<ReasoningType> REASONING_TYPE = MetaProperty.config(OPTION_REASONING_TYPE, ReasoningType.SL)
            .creatable()
            .readable()
            .writable()
            .database()
            .category("Reasoning")
            .label("Reasoning Type")
            .description("Specifies the reasoning type associated with the database, most corresponding to the OWL Profiles of the same name. The following reasoning " +
                    "types are available: RDFS (OWL 2 axioms allowed in RDF Schema), QL (OWL 2 QL axioms), RL (OWL 2 RL axioms), EL (OWL 2 EL axioms), DL (OWL 2 DL axioms), " +
                    "SL (a combination of RDFS, QL, RL and EL axioms + user-defined rules) and NONE (disables reasoning). Any axiom outside the selected type will be " +
                    "ignored by the reasoner.")
            .build();

    /**
     * Flag to indicate if reasoning should be done approximately, i.e. an axiom outside the selected reasoning type may be split
     * into parts and only the parts that fit into the selected reasoning type are used.
     */
    public static final ConfigProperty<Boolean> APPROXIMATE = MetaProperty.config(OPTION_APPROXIMATE, false)
            .creatable()
            .readable()
            .writable()
            .database()
            .category("Reasoning")
            .label("Approximate")
            .description("Enables approximate reasoning. With this flag enabled Drasator will approximate an axiom that is outside the profile Drasator " +
                         "supports and normally ignored. For example, an equivalent class axiom might be split into two subclass axioms and only one " +
                         "subclass axiom is used.")
            .build();

    /**
     * Flag to enable/disable reasoning over virtual graphs and service clauses.
     */
    public static final ConfigProperty<Boolean> VIRTUAL_GRAPH= MetaProperty.config(OPTION_VIRTUAL, true)
            .creatable()
            .readable()
            .writableWhileOnline()
            .database()
            .category("Reasoning")
            .label("Virtual Graph")
            .description("Flag to enable reasoning over virtual graphs and SERVICE clauses.")
            .build();

    /**
     * Defaults to true. Per the description, eager classification lets subclass and equivalence
     * checks between named classes be plain lookups. Turning it off defers the work to when it is
     * needed, which suits a schema that changes often.
     */
    public static final ConfigProperty<Boolean> EAGER_CLASSIFY = MetaProperty.config(OPTION_EAGER_CLASSIFY, true)
            .creatable()
            .readable()
            .writable()
            .database()
            .category("Reasoning")
            .label("Eagerly Classify")                                                               
            .description("Perform schema classification eagerly when the schema is loaded. Classifying eagerly ensures subclass and " +
                         "equivalence queries between named classes can be answered with a simple lookup. However, if the schema is " +
                         "changing frequently then this option can be turned off so classification is performed only if necessary.")
            .build();
 
    /**
     * The constant's name says terms while its key and label say predicates. The description
     * covers both class and property names. It defaults to true and can be changed while the
     * database is online.
     */
    public static final ConfigProperty<Boolean> PRECOMPUTE_NON_EMPTY_TERMS = MetaProperty.config(OPTION_PRECOMPUTE_NON_EMPTY_PREDICATES, true)
            .creatable()
            .readable()
            .writableWhileOnline()
            .database()
            .category("Reasoning")
            .label("Precompute non-empty predicates")
            .description("If true, Drasator will pre-compute class and property names which have assertions in the data. That can speed-up " +
                         "reasoning but may slow things down when data changes often.")
            .build();

    /**
     * Defaults to PER_SCOPE, which rewrites the query patterns of a scope together. The same
     * RewritingStrategy enum is the value type of the "reasoning.rewriting" query hint in
     * ReasoningHints.
     */
    public static final ConfigProperty<RewritingStrategy> REWRITING_STRATEGY = MetaProperty.config(OPTION_REWRITING_STRATEGY, RewritingStrategy.PER_SCOPE)
            .creatable()
            .readable()
            .writable()
            .database()
            .category("Reasoning")
            .label("Rewriting query patterns together or individually")
            .description("Allows one to choose how query patterns are rewritten for reasoning: as a whole (per scope) or individually (per pattern).")
            .build();

    /**
     * Unlike the other properties built in this class, this one sets no category, label or
     * description. It has only its key, a default of true and access flags.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE = MetaProperty.config(OPTION_OPTIMIZE_REASONING, true)
            .creatable()
            .readable()
            .writableWhileOnline()
            .database()
            .build();
    
    /**
     * Utility class.
     */
    private ReasoningOptions() {
        // Throwing here, rather than just keeping the constructor private, also makes
        // instantiation through reflection fail.
        throw new AssertionError();
    }
}
