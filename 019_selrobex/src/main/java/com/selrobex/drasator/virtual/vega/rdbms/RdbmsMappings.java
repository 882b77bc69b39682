/*
 * Turns a mappings string for a relational source into a set of TriplesMap objects plus the
 * namespaces they use. An empty string makes it generate mappings from the tables of the named
 * sub-schemas; otherwise the "mappings.syntax" option selects SMS2, DRASATOR or R2RML parsing. The
 * static entry points build an instance that holds the builder context, a factory for
 * TriplesMapsParser and a SQL-to-RelNode function, and the longer overload lets callers inject the
 * last two. DRASATOR and R2RML statements, and generated maps serialized back to RDF, all pass
 * through a fresh TriplesMapsParser, while SMS2 builds TriplesMap objects directly from each
 * mapping's SQL source query.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.virtual.api.DrasatorMappings;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.calcite.RelSqlParser;
import com.selrobex.drasator.virtual.vega.mapping.MappingGenerator;
import com.selrobex.drasator.virtual.vega.mapping.MappingTermMapBuilder;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMapsParser;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlers;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.MalformedQuery;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.commons.io.IOUtils;

public class RdbmsMappings {
    private final RelBuilderContext    mRelBldCtx;
    /**
     * A supplier rather than a single parser: each parse path calls get() and works with its own
     * TriplesMapsParser.
     */
    private final Supplier<TriplesMapsParser> mTriplesMapsParserFactory;
    private final Function<String, RelNode>   mSqlParser;
    /**
     * Used only when generating mappings; parsed mappings take percent encoding from the parser
     * the factory creates.
     */
    private final boolean mPercentEncode;

    private RdbmsMappings(final RelBuilderContext theRelBldCtx,
                          final Supplier<TriplesMapsParser> theTriplesMapsParserFactory,
                          final Function<String, RelNode> theSqlParser,
                          final boolean thePercentEncode){
        mRelBldCtx = theRelBldCtx;
        mTriplesMapsParserFactory = theTriplesMapsParserFactory;
        mSqlParser = theSqlParser;
        mPercentEncode = thePercentEncode;
    }

    /**
     * Wires the default collaborators from the options. "allow.ref.object.map.left.join" is
     * compared case-insensitively, so "TRUE" enables it and any other value, or no value, leaves
     * it off. Each factory call creates a new TriplesMapsParser, and each SQL string is parsed by
     * a new RelSqlParser.
     */
    public static Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(final RelBuilderContext theRelBldCtx,
                                                                            final SchemaPlus theRootSchema,
                                                                            final Iterable<String> theStorageNames,
                                                                            final Properties theOptions,
                                                                            final String theMappings) {
        final boolean allowLeftJoin = theOptions.getProperty("allow.ref.object.map.left.join", "false")
                                                .equalsIgnoreCase("true");
        final Supplier<TriplesMapsParser> triplesMapsParserFactory = () -> new TriplesMapsParser(
            theRelBldCtx, VirtualGraphOptions.isPercentEncode(theOptions), allowLeftJoin
        );
        final Function<String, RelNode> sqlParser = (q) -> new RelSqlParser(theRelBldCtx).parseToRelNode(q);
        return parseOrGenerateMappings(theRelBldCtx, theRootSchema, theStorageNames, theOptions, theMappings,
                                       triplesMapsParserFactory, sqlParser);
    }

    /**
     * Overload for callers that supply their own parser factory and SQL parser; percent encoding
     * is still read from the options.
     */
    public static Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(final RelBuilderContext theRelBldCtx,
                                                                            final SchemaPlus theRootSchema,
                                                                            final Iterable<String> theStorageNames,
                                                                            final Properties theOptions,
                                                                            final String theMappings,
                                                                            final Supplier<TriplesMapsParser> theTriplesMapsParserFactory,
                                                                            final Function<String, RelNode> theSqlParser) {
        final RdbmsMappings rdbmsMappings = new RdbmsMappings(theRelBldCtx,
                                                              theTriplesMapsParserFactory,
                                                              theSqlParser,
                                                              VirtualGraphOptions.isPercentEncode(theOptions));
        return rdbmsMappings.parseOrGenerateMappings(theRootSchema, theStorageNames, theOptions, theMappings);
    }

    private Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(final SchemaPlus theRootSchema,
                                                                      final Iterable<String> theStorageNames,
                                                                      final Properties theOptions,
                                                                      final String theMappings) {
        // theMappings must be non-null. The empty string is the signal to generate mappings
        // instead of parsing them.
        if (theMappings.isEmpty()) {
            // Generated mappings always get Namespaces.DEFAULT, and the options object is not
            // given a namespaces entry on this path.
            return Pair.create(Namespaces.DEFAULT, generateMappings(theRootSchema, theStorageNames, theOptions));
        }

        // When "mappings.syntax" is absent the syntax defaults to R2RML.
        final VirtualGraphMappingSyntax mappingSyntax = VirtualGraphMappingSyntax.get(
                theOptions.getProperty("mappings.syntax",
                                       VirtualGraphMappingSyntax.R2RML.toString())
        );

        try {
            final Namespaces namespaces;
            final Set<Statement> rawTriplesMaps;
            switch (mappingSyntax) {
                case SMS2:
                    // SMS2 returns straight away, so it never reaches setNamespacesOption or the
                    // TriplesMapsParser below.
                    return parseSms2Mappings(theMappings);
                case DRASATOR: {
                    final Pair<Namespaces, Set<Statement>> pair = DrasatorMappings.read(
                        new StringReader(theMappings), RDFFormats.TURTLE
                    );
                    namespaces = pair.first();
                    rawTriplesMaps = pair.second();
                    break;
                }
                case R2RML: {
                    // The RDF serialization comes from "mappings.format" and defaults to Turtle's
                    // format name.
                    final Pair<Namespaces, Set<Statement>> pair = readR2rmlMappings(
                        theMappings, theOptions.getProperty("mappings.format",
                                                            RDFFormats.TURTLE.name())
                    );
                    namespaces = pair.first();
                    rawTriplesMaps = pair.second();
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported mapping syntax: " + mappingSyntax);
            }

            // Writes the parsed namespaces into the caller's options object. This only happens for
            // DRASATOR and R2RML.
            VirtualGraphOptions.setNamespacesOption(theOptions, namespaces);

            // The raw statements are turned into TriplesMap objects by a parser newly obtained
            // from the factory.
            return Pair.create(namespaces, mTriplesMapsParserFactory.get().parse(rawTriplesMaps));
        }
        catch (IOException ioE) {
            // An IOException that propagateIfPossible does not rethrow is wrapped in a
            // DrasatorException below.
            Throwables.propagateIfPossible(ioE, DrasatorException.class);
            throw new DrasatorException(ioE);
        }
    }

    /**
     * Resolves the format by name; an unknown name raises IllegalArgumentException naming it, and
     * a known format without a parser raises one with no message. The string is encoded as UTF-8,
     * parsed into an in-memory graph, and the graph's namespaces and statements are returned
     * together.
     */
    private static Pair<Namespaces, Set<Statement>> readR2rmlMappings(final String theMappings, final String theFormat)
            throws IOException {
        final RDFFormat format = RDFFormats.forName(theFormat)
                                           .orElseThrow(() -> new IllegalArgumentException("Unrecognized mapping format: " + theFormat));
        final RDFParser rdfParser = RDFParsers.forFormat(format).orElseThrow(IllegalArgumentException::new);
        final RDFHandlers.GraphBuilder graphBuilder = RDFHandlers.toGraph();
        final InputStream stream = IOUtils.toInputStream(theMappings, StandardCharsets.UTF_8);
        rdfParser.parse(stream, graphBuilder);
        return Pair.create(graphBuilder.namespaces(), graphBuilder.graph());
    }

    /**
     * Parses SMS2 text using "tag:drasator:api:" as the base. The source-model check runs over
     * every mapping before any SQL is parsed, so one non-SQL mapping rejects the whole input with
     * MalformedQuery.
     */
    private Pair<Namespaces, Set<TriplesMap>> parseSms2Mappings(final String theMappings) {
        final Pair<Namespaces, List<DatasourceMapping>> parseResult = new QueryParserImpl().parseDatasourceMappings(theMappings,
                                                                                                                    "tag:drasator:api:");
        final Namespaces namespaces = parseResult.first();
        final List<DatasourceMapping> rawMappings = parseResult.second();

        rawMappings.stream().map(DatasourceMapping::getSourceModel).filter(Functional.negate(DatasourceMapping.Model.SQL::equals))
                   .findFirst()
                   .ifPresent(x -> {
                       throw new MalformedQuery("SMS2 mappings for relational databases must use SQL sources");
                   });

        // Each mapping yields one TriplesMap per subject, and these are merged into a single set.
        final Set<TriplesMap> triplesMaps = rawMappings.stream().map(this::buildTriplesMapsFromSms2Mapping).flatMap(Collection::stream).collect(Collectors.toSet());

        return Pair.create(namespaces, triplesMaps);
    }

    /**
     * Parses the mapping's SQL into a RelNode and names each output column by its field name. Any
     * runtime failure while parsing or reading the row type is rethrown as
     * IllegalArgumentException wrapping the cause.
     */
    private Set<TriplesMap> buildTriplesMapsFromSms2Mapping(final DatasourceMapping theMapping) {
        final RelNode relNode;
        final Map<String, FieldRef> projectedFields;
        try {
            final String sourceQuery = theMapping.getSourceQuery();
            relNode = mSqlParser.apply(sourceQuery);
            final List<RelDataTypeField> fields = relNode.getRowType().getFieldList();
            projectedFields = fields.stream().map(f -> Pair.create(f.getName(), FieldRef.of0(f)))
                                    .collect(Pair.toMap());
        }
        catch (RuntimeException e) {
            throw new IllegalArgumentException(e);
        }

        final PlanVarInfo.Builder varInfo = theMapping.getVarInfo();

        // Registers every projected column that varInfo does not yet know (getVarId returns -1) as
        // a variable. For example, with "id" already known and a query projecting id and name,
        // only "name" is added, so term maps can refer to any column by name.
        projectedFields.keySet().stream().filter(varName -> varInfo.getVarId(varName) == -1).forEach(varInfo::addVar);

        // Calcite's getField with caseSensitive false, so "NAME" also finds a column called
        // "name"; it returns null when nothing matches.
        final Function<String, RelDataTypeField> getFieldByName = fieldName -> relNode.getRowType().getField(fieldName, false, false);
        // Variable ids are resolved through the matching column: the lookup fails with "Unknown
        // variable" when no column matches, and otherwise uses the column's own spelling of the
        // name. Bind expressions come from the mapping, and field references fail with "Unknown
        // field" when the column is absent.
        final MappingTermMapBuilder<String> tmBuilder = new MappingTermMapBuilder<>(
            mRelBldCtx,
            relNode,
            varInfo::getName,
            varInfo::getName,
            varName -> varInfo.getVarId(Preconditions.checkNotNull(getFieldByName.apply(varName), "Unknown variable: %s", varName).getName()),
            theMapping.getBinds()::get,
            (varName, fieldName) -> FieldRef.of0(Preconditions.checkNotNull(getFieldByName.apply(fieldName), "Unknown field: %s", fieldName))
        );

        // Builds one TriplesMap per subject in getProjScansBySubj. Each scan adds a
        // predicate-to-object pair of term maps, and because HashMultimap is a set multimap,
        // repeated pairs collapse. The query uses the builder's RelNode as read after that
        // subject's term maps are built, with an empty map.
        return theMapping.getProjScansBySubj().entrySet().stream()
                       .map(Functional.mapEntryBiFunction(
                                (subj, scans) -> {
                                    try {
                                        final PrimitiveTermMap subjTm = tmBuilder.buildTermMap(subj);
                                        final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> poms = HashMultimap.create();
                                        scans.stream().map(sc -> Pair.create(sc.getPredicate(), sc.getObject()))
                                             .map(p -> Pair.create(tmBuilder.buildTermMap(p.first()),
                                                                   tmBuilder.buildTermMap(p.second())))
                                             .forEach(Pair.pairBiConsumer(poms::put));
                                        return new TriplesMap(new SimpleRelQuery(mRelBldCtx, tmBuilder.getRelNode(), ImmutableMap.of()),
                                                              subjTm, poms);
                                    }
                                    catch (Exception e) {
                                        // Any failure while building term maps is rethrown as
                                        // DrasatorException.
                                        throw new DrasatorException(e);
                                    }
                                }
                            ))
                       .collect(Collectors.toSet());
    }

    /**
     * Generates triples maps from the schemas named in theStorageNames, each resolved with
     * getSubSchema on the root. Schema names are left out of IRIs unless the options turn that on,
     * and the "base" option overrides the built-in default base IRI.
     */
    private Set<TriplesMap> generateMappings(final SchemaPlus theRootSchema, final Iterable<String> theStorageNames, final Properties theOptions) {
        final boolean schemaInIris = VirtualGraphOptions.isSchemaInIris(theOptions, false);
        final MappingGenerator mg = new MappingGenerator(
            mRelBldCtx, theOptions.getProperty("base", "http://api.drasator.com/"),
            mPercentEncode, schemaInIris, theOptions
        );
        final Set<TriplesMap> triplesMaps = mg.generateTriplesMaps(
                StreamSupport.stream(theStorageNames.spliterator(), false)
                             .map(theRootSchema::getSubSchema)
                             .collect(Collectors.<SchemaPlus>toList())
        );
        // The generated maps are serialized to RDF in the source dialect and reparsed with a fresh
        // TriplesMapsParser. Generated mappings therefore take the same parsing path as R2RML
        // input, and the per-map statement sets are unioned into one.
        final boolean charsetHandling = VirtualGraphOptions.isCharsetHandling(theOptions);
        TriplesMapsParser triplesMapsParser = mTriplesMapsParserFactory.get();
        return triplesMapsParser.parse(
           triplesMaps.stream()
                      .map(tm -> tm.toRdf(mRelBldCtx.getDialect(), charsetHandling))
                      .reduce(Collections.emptySet(), Sets::union)
        );
    }
}
