/*
 * Turns a mappings string into namespaces and a set of TriplesMaps for a relational source. The
 * public static entry points construct an instance with a TriplesMapsParser factory and a
 * SQL-to-RelNode function, either the defaults or ones the caller supplies. The private
 * parseOrGenerateMappings dispatches on the input. An empty string makes MappingGenerator build
 * maps from the named schemas, which are serialized to RDF and parsed back. Otherwise the
 * "mappings.syntax" option selects SMS2, R2RML or DRASATOR. SMS2 builds term maps directly from
 * SQL source queries, while R2RML and DRASATOR are read as RDF statements and passed to the
 * TriplesMapsParser.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.Expressions;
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

/**
 * Parses RDBMS mappings from supported mapping syntaxes or automatically generates them whenever
 * an empty mappings string is detected.
 *
 */
public class RdbmsMappings {
    private final RelBuilderContext mRelBldCtx;
    /**
     * A fresh parser is created for each parse call rather than reused.
     */
    private final Supplier<TriplesMapsParser> mTriplesMapsParserFactory;
    /**
     * Used only by the SMS2 path to turn each source query into a RelNode.
     */
    private final Function<String, RelNode> mSqlParser;
    /**
     * Passed to MappingGenerator when mappings are generated.
     */
    private final boolean mPercentEncode;

    private RdbmsMappings(final RelBuilderContext relBldCtx,
                          final Supplier<TriplesMapsParser> triplesMapsParserFactory,
                          final Function<String, RelNode> sqlParser,
                          final boolean percentEncode) {

        mRelBldCtx = relBldCtx;
        mTriplesMapsParserFactory = triplesMapsParserFactory;
        mSqlParser = sqlParser;
        mPercentEncode = percentEncode;
    }

    /**
     * Supplies the default parser factory and a RelSqlParser built from the context's config and
     * cluster. The percent-encoding option reaches both the parser and the instance.
     */
    public static Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(
            final RelBuilderContext relBldCtx,
            final SchemaPlus rootSchema,
            final Iterable<String> schemas,
            final Properties options,
            final String mappings) {

        final Supplier<TriplesMapsParser> triplesMapsParserFactory =
                () -> new TriplesMapsParser(relBldCtx,
                                            VirtualGraphOptions.isPercentEncode(options));
        final Function<String, RelNode> sqlParser
                = query -> new RelSqlParser(relBldCtx.getConfig(),
                                            relBldCtx.getCluster())
                .parseToRelNode(query);
        return parseOrGenerateMappings(relBldCtx,
                                       rootSchema,
                                       schemas,
                                       options,
                                       mappings,
                                       triplesMapsParserFactory,
                                       sqlParser);
    }

    /**
     * Lets callers inject their own TriplesMapsParser factory and SQL parser, while the mapping
     * logic stays the same.
     */
    public static Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(
            final RelBuilderContext relBldCtx,
            final SchemaPlus rootSchema,
            final Iterable<String> schemas,
            final Properties options,
            final String mappings,
            final Supplier<TriplesMapsParser> triplesMapsParserFactory,
            final Function<String, RelNode> sqlParser) {

        final RdbmsMappings rdbmsMappings =
                new RdbmsMappings(relBldCtx, triplesMapsParserFactory, sqlParser,
                                  VirtualGraphOptions.isPercentEncode(options));
        return rdbmsMappings.parseOrGenerateMappings(
                rootSchema, schemas, options, mappings);
    }

    /**
     * mappings must not be null. An empty string generates mappings from the named schemas, with
     * default namespaces. R2RML and DRASATOR input write their parsed namespaces back into options;
     * SMS2 and generation leave options untouched.
     */
    private Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(
            final SchemaPlus rootSchema,
            final Iterable<String> schemas,
            final Properties options,
            final String mappings) {

        if (mappings.isEmpty()) {
            return Pair.create(Namespaces.DEFAULT, generateMappings(rootSchema, schemas, options));
        }

        // Without a "mappings.syntax" property the input is treated as R2RML.
        final VirtualGraphMappingSyntax mappingSyntax =
                VirtualGraphMappingSyntax.get(options.getProperty(
                        "mappings.syntax",
                        VirtualGraphMappingSyntax.R2RML.toString()));

        try {
            final Pair<Namespaces, Set<Statement>> parseResult;

            switch (mappingSyntax) {
                case SMS2:
                    // Returns directly, so SMS2 namespaces are not written back into options.
                    return parseSms2Mappings(mappings);
                case R2RML:
                    // The RDF serialization comes from "mappings.format" and defaults to Turtle.
                    parseResult = readR2rmlMappings(mappings,
                                                    options.getProperty(
                                                            "mappings.format",
                                                            RDFFormats.TURTLE.name()));
                    break;
                case DRASATOR:
                    // DRASATOR syntax is always read as Turtle; mappings.format is ignored for it.
                    parseResult = DrasatorMappings.read(new StringReader(mappings), RDFFormats.TURTLE);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported mapping syntax: " + mappingSyntax);
            }


            final Namespaces namespaces = parseResult.first();
            final Set<Statement> statements = parseResult.second();
            // Mutates the caller's Properties, so the parsed namespaces are visible to later users
            // of the same options.
            VirtualGraphOptions.setNamespacesOption(options, namespaces);

            return Pair.create(namespaces, mTriplesMapsParserFactory.get().parse(statements));
        } catch (IOException e) {
            // IOExceptions from reading reach the caller as DrasatorException.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * An unknown format name raises IllegalArgumentException naming the format. A known format
     * with no registered parser raises it without a message. The string is parsed as UTF-8 bytes,
     * and the result holds the collected namespaces and the statement graph.
     */
    private static Pair<Namespaces, Set<Statement>> readR2rmlMappings(final String mappings,
                                                                      final String formatName)
            throws IOException {

        final RDFFormat format
                = RDFFormats.forName(formatName)
                            .orElseThrow(() ->
                                                 new IllegalArgumentException(
                                                         "Unrecognized mapping format: " +
                                                         formatName));

        final RDFParser rdfParser = RDFParsers.forFormat(format).orElseThrow(IllegalArgumentException::new);
        final RDFHandlers.GraphBuilder graphBuilder = RDFHandlers.toGraph();

        final InputStream stream = IOUtils.toInputStream(mappings, StandardCharsets.UTF_8);

        rdfParser.parse(stream, graphBuilder);
        return Pair.create(graphBuilder.namespaces(), graphBuilder.graph());
    }

    /**
     * Every mapping must use a SQL source. The first one that does not raises MalformedQuery
     * before any TriplesMap is built. The TriplesMaps from all mappings are then merged into one
     * set.
     */
    private Pair<Namespaces, Set<TriplesMap>> parseSms2Mappings(final String mappings) {
        final Pair<Namespaces, List<DatasourceMapping>> parseResult =
                new QueryParserImpl().parseDatasourceMappings(mappings,
                                                              "tag:drasator:api:");
        final Namespaces namespaces = parseResult.first();

        final List<DatasourceMapping> rawMappings = parseResult.second();
        rawMappings
                .stream()
                .map(DatasourceMapping::getSourceModel)
                .filter(Functional.negate(DatasourceMapping.Model.SQL::equals))
                .findFirst()
                .ifPresent(x -> {
                    throw new MalformedQuery("SMS2 mappings for relational databases must use " +
                                             "SQL sources");
                });

        final Set<TriplesMap> triplesMaps
                = rawMappings.stream().map(this::buildTriplesMapsFromSms2Mapping)
                             .flatMap(Collection::stream)
                             .collect(Collectors.toSet());
        return Pair.create(namespaces, triplesMaps);
    }

    private Set<TriplesMap> buildTriplesMapsFromSms2Mapping(final DatasourceMapping mapping) {
        final RelNode relNode;
        final Map<String, FieldRef> projectedFields;

        try {
            final String sourceQuery = mapping.getSourceQuery();
            relNode = mSqlParser.apply(sourceQuery);
            final List<RelDataTypeField> fields = relNode.getRowType().getFieldList();
            // Each output column of the source query becomes an entry from its name to a FieldRef.
            projectedFields =
                    fields
                            .stream()
                            .map(field -> Pair.create(field.getName(),
                                                      FieldRef.of0(field)))
                            .collect(Pair.toMap());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e);
        }

        final PlanVarInfo.Builder varInfo = mapping.getVarInfo();
        // An id of -1 means the name is not yet a variable. Every column name is registered, so
        // term-map building can resolve variables for all projected columns.
        projectedFields.keySet()
                       .stream()
                       .filter(varName -> varInfo.getVarId(varName) == -1)
                       .forEach(varInfo::addVar);

        // Calcite lookup with case sensitivity off. It returns null when no column matches.
        final Function<String, RelDataTypeField> getFieldByName =
                fieldName -> relNode.getRowType().getField(fieldName, false, false);

        // Variable ids are resolved through the case-insensitive column lookup and then use the
        // column's actual name, so a variable with no matching column fails with "Unknown
        // variable". Binding references become FieldRefs of the named column.
        final MappingTermMapBuilder<String> tmBuilder =
                new MappingTermMapBuilder<>(
                        varInfo::getName,
                        varInfo::getName,
                        varName ->
                                varInfo.getVarId(
                                        Preconditions.checkNotNull(getFieldByName.apply(varName),
                                                                   "Unknown variable: %s",
                                                                   varName).getName()),
                        mapping.getBinds()::get,
                        (varName, fieldName) -> FieldRef.of0(getFieldByName.apply(fieldName)));

        // Produces one TriplesMap per subject variable. Each scan's predicate and object term maps
        // become an entry in a multimap keyed by the predicate, and all of them share the same
        // parsed relNode.
        return mapping.getProjScans()
                      .entrySet()
                      .stream()
                      .map(Functional.mapEntryBiFunction(
                              (subjVar, scans) -> {
                                  try {
                                      final PrimitiveTermMap subjTm
                                              = tmBuilder.buildTermMap(Expressions.variable(subjVar));
                                      final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> poms
                                              = HashMultimap.create();
                                      scans.stream()
                                           .map(sc -> Pair.create(sc.getPredicate(),
                                                                  sc.getObject()))
                                           .map(p ->
                                                        Pair.create(tmBuilder.buildTermMap(p.first()),
                                                                    tmBuilder.buildTermMap(p.second())))
                                           .forEach(Pair.pairBiConsumer(poms::put));

                                      return new TriplesMap(
                                              new SimpleRelQuery(mRelBldCtx, relNode, ImmutableMap.of()),
                                              subjTm,
                                              poms);

                                  } catch (Exception e) {
                                      // Any failure while building term maps, checked or not,
                                      // becomes DrasatorException.
                                      throw new DrasatorException(e);
                                  }
                              })).collect(Collectors.toSet());
    }


    /**
     * The "base" option sets the generated IRI base, and each schema name is looked up as a
     * sub-schema of rootSchema.
     */
    private Set<TriplesMap> generateMappings(final SchemaPlus rootSchema,
                                             final Iterable<String> schemas,
                                             final Properties options) {
        final MappingGenerator mg =
                new MappingGenerator(mRelBldCtx,
                                     options.getProperty("base", "http://api.vendor.example/"),
                                     mPercentEncode,
                                     options);
        final Set<TriplesMap> triplesMaps =
                mg.generateTriplesMaps(StreamSupport
                                               .stream(schemas.spliterator(), false)
                                               .map(rootSchema::getSubSchema)
                                               .collect(Collectors.toList()));
        // Controls how the generated maps are serialized to RDF, together with the context's SQL
        // dialect.
        final boolean charsetHandling = VirtualGraphOptions.isCharsetHandling(options);

        final TriplesMapsParser triplesMapsParser = mTriplesMapsParserFactory.get();
        // The RDF of every generated map is combined with Sets.union, starting from an empty set.
        // It is then parsed like user-supplied statements, so generated and hand-written mappings
        // go through the same parser.
        return triplesMapsParser.parse(triplesMaps.stream()
                                                  .map(triplesMap -> triplesMap.toRdf(
                                                          mRelBldCtx.getDialect(),
                                                          charsetHandling))
                                                  .reduce(Collections.emptySet(), Sets::union));
    }
}
