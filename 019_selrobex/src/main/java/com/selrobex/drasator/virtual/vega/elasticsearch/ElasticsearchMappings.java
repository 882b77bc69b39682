/*
 * Produces the namespaces and TriplesMaps for an Elasticsearch virtual graph, either from supplied
 * mapping text or generated from the Calcite schema. The static entry point builds an instance
 * holding the relation builder context, a supplier of TriplesMapsParser and the percent-encode
 * flag, then dispatches on whether mapping text was given and which syntax is named. R2RML and
 * DRASATOR text is first read as RDF statements, then turned into TriplesMaps by a fresh parser;
 * SMS2 text is parsed into JSON or GraphQL mappings whose variables resolve to fields of a scanned
 * index. Generated maps are written out as RDF and parsed back, so that path also ends in the
 * parser's output.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.virtual.api.DrasatorMappings;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.selrobex.drasator.virtual.vega.mapping.MappingGenerator;
import com.selrobex.drasator.virtual.vega.mapping.MappingTermMapBuilder;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMapsParser;
import com.selrobex.drasator.virtual.vega.mongo.GraphQlVgMappingParser;
import com.selrobex.drasator.virtual.vega.mongo.JsonVgMapping;
import com.selrobex.drasator.virtual.vega.mongo.JsonVgMappingParser;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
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
import java.util.Collection;
import java.util.Collections;
import java.util.List;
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
 * Parses or generates triples maps for Elasticsearch.
 *
 *
 * @see TriplesMapsParser
 * @see MappingGenerator
 */
class ElasticsearchMappings {

	private final RelBuilderContext mRelBldCtx;

	/**
	 * A supplier rather than one instance: each parse or generate call takes a fresh parser from
	 * it.
	 */
	private final Supplier<TriplesMapsParser> mTriplesMapsParserFactory;

	private final boolean mPercentEncode;

	private ElasticsearchMappings(final RelBuilderContext theRelBldCtx,
		final Supplier<TriplesMapsParser> theTriplesMapsParserFactory,
		final boolean thePercentEncode) {

		mRelBldCtx = theRelBldCtx;
		mTriplesMapsParserFactory = theTriplesMapsParserFactory;
		mPercentEncode = thePercentEncode;
	}

	static Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(final RelBuilderContext theRelBldCtx,
			final SchemaPlus theRootSchema,
			final Iterable<String> theSchemas,
			final Properties theOptions,
			final String theMappings,
			final Supplier<TriplesMapsParser> theTriplesMapsParserFactory) {

		final ElasticsearchMappings mv = new ElasticsearchMappings(theRelBldCtx,
			theTriplesMapsParserFactory,
			VirtualGraphOptions.isPercentEncode(theOptions));
		return mv.parseOrGenerateMappings(theRootSchema, theSchemas, theOptions, theMappings);
	}

	private Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(final SchemaPlus theRootSchema,
		final Iterable<String> theSchemas,
		final Properties theOptions,
		final String theMappings) {

		// An empty string means no mappings were supplied, so they are generated from the schemas;
		// the text must not be null.
		if (theMappings.isEmpty()) {
			return Pair.create(Namespaces.DEFAULT, generateMappings(theRootSchema, theSchemas, theOptions));
		}
		else {
			// The syntax name comes from the "mappings.syntax" option and falls back to R2RML when
			// unset.
			final VirtualGraphMappingSyntax mappingSyntax =
				VirtualGraphMappingSyntax.get(
					theOptions.getProperty(
						"mappings.syntax",
						VirtualGraphMappingSyntax.R2RML.toString()));
			try {
				final Pair<Namespaces, Set<Statement>> parseResult;

				switch (mappingSyntax) {
					case R2RML:
						// R2RML text defaults to Turtle, while the DRASATOR syntax is always read
						// as Turtle.
						parseResult = readR2rmlMappings(theMappings, theOptions.getProperty("mappings.format", RDFFormats.TURTLE.name()));
						break;
					case SMS2:
						// SMS2 returns here, so its namespaces are not written back into the
						// options as the other syntaxes' are below.
						return parseSms2Mappings(theMappings);
					case DRASATOR:
						parseResult = DrasatorMappings.read(new StringReader(theMappings), RDFFormats.TURTLE);
						break;
					default:
						throw new IllegalArgumentException("Unsupported mapping syntax: " + mappingSyntax);
				}

				final Namespaces namespaces = parseResult.first();
				final Set<Statement> statements = parseResult.second();
				// Mutates the caller's Properties, so the parsed prefixes are visible to later
				// readers of these options.
				VirtualGraphOptions.setNamespacesOption(theOptions, namespaces);
				return Pair.create(namespaces, mTriplesMapsParserFactory.get().parse(statements));
			}
			catch (IOException e) {
				// Rethrows e unchanged if it is unchecked or a DrasatorException, otherwise wraps
				// it in a new DrasatorException.
				Throwables.propagateIfPossible(e, DrasatorException.class);
				throw new DrasatorException(e);
			}

		}
	}

	private static Pair<Namespaces, Set<Statement>> readR2rmlMappings(final String theR2rmlMappings,
																		 final String theFormatName)
		throws IOException {

		// An unknown format name fails with a message that includes it; a known format with no
		// parser fails with a bare IllegalArgumentException.
		final RDFFormat theFormat =
			RDFFormats.forName(theFormatName)
				.<IllegalArgumentException>orElseThrow(() -> new IllegalArgumentException("Unrecognized mapping format: " + theFormatName));
		final RDFParser rdfParser =
			RDFParsers.forFormat(theFormat)
				.<IllegalArgumentException>orElseThrow(IllegalArgumentException::new);
		final RDFHandlers.GraphBuilder graphBuilder = RDFHandlers.toGraph();
		final InputStream in = IOUtils.toInputStream(theR2rmlMappings);
		rdfParser.parse(in, graphBuilder);
		return Pair.create(graphBuilder.namespaces(), graphBuilder.graph());
	}

	private Pair<Namespaces, Set<TriplesMap>> parseSms2Mappings(final String theDrasatorMappings) {
		// Parses all mappings in one pass, returning their prefixes together with one
		// DatasourceMapping per mapping block.
		final Pair<Namespaces, List<DatasourceMapping>> parseResult = new QueryParserImpl().parseDatasourceMappings(theDrasatorMappings, "tag:drasator:api:");

		final Namespaces namespaces = parseResult.first();
		final List<DatasourceMapping> rawMappings = parseResult.second();

		// Only JSON and GraphQL source models are accepted; any other model fails the whole parse
		// with MalformedQuery.
		final Function<DatasourceMapping, JsonVgMapping> parseSource = mapping -> {
			switch (mapping.getSourceModel()) {
				case JSON: return JsonVgMappingParser.parseWithRootAsCollectionName(mapping);
				case GRAPHQL: return GraphQlVgMappingParser.parse(mapping);
				default: throw new MalformedQuery("SMS2 mappings for Elasticsearch must use JSON or GraphQL sources");
			}
		};

		// Every mapping is converted before any triples map is built, so one malformed mapping
		// stops the call early.
		final List<JsonVgMapping> jsonVgMappingList = rawMappings.stream()
			.map(parseSource)
			.collect(Collectors.toList());

		final Set<TriplesMap> triplesMaps = jsonVgMappingList.stream()
			.map(this::buildTriplesMapsFromSms2Mapping)
			.flatMap(Collection::stream)
			.collect(Collectors.toSet());

		return Pair.create(namespaces, triplesMaps);
	}

	private Set<TriplesMap> buildTriplesMapsFromSms2Mapping(final JsonVgMapping jsonVgMapping) {

		final RelNode relNode;
		try {
			// The collection name is split on dots into a qualified table name: "idx.doc" scans
			// ["idx", "doc"], while "idx" scans a one-part name; a scan failure such as an unknown
			// table becomes IllegalArgumentException.
			final String[] indexAndType = jsonVgMapping.getCollectionName().split("\\.");
			relNode = mRelBldCtx.mRelBuilder.scan(indexAndType).build();
		}
		catch (RuntimeException e) {
			throw new IllegalArgumentException(e);
		}

		// Field lookup is case-insensitive and returns null when no column matches, which the
		// builder below turns into an "Unknown field" error.
		final Function<String, RelDataTypeField> getFieldByName = (fieldName) ->
			relNode.getRowType().getField(fieldName, false, false);

		// The callbacks tie the builder to this mapping: variable ids map to field names through
		// getSynFieldRef, names and binds come from the mapping, and field names resolve against
		// the scanned row type.
		final MappingTermMapBuilder<String> tmBuilder = new MappingTermMapBuilder<>(
			vid -> getSynFieldRef(jsonVgMapping, vid),
			jsonVgMapping::getVarName,
			varName -> Preconditions.checkNotNull(Integer.valueOf(jsonVgMapping.getVarByName(varName)), "Unknown variable: %s", varName),
			jsonVgMapping.getBinds()::get,
			(varName, fieldName) ->
				FieldRef.of0(
					Preconditions.checkNotNull(
						getFieldByName.apply(fieldName),
						"Unknown field: %s", fieldName)));

		// Builds one TriplesMap per subject variable, all sharing the same scan. Predicate-object
		// pairs go into a set multimap, so exact repeats collapse. Any failure is wrapped in
		// DrasatorException.
		return jsonVgMapping.getProjScans()
			.entrySet()
			.stream()
			.map(Functional.mapEntryBiFunction((subjVar, scans) -> {
				try {
					// Both the subject and every predicate and object are built through the same
					// builder, so each fails the same way on an unknown variable or field.
					final PrimitiveTermMap subjTm = tmBuilder.buildTermMap(subjVar);
					final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> poms = HashMultimap.create();
					scans.stream()
						.map(sc -> Pair.create(sc.getPredicate(), sc.getObject()))
						.map(p -> Pair.create(tmBuilder.buildTermMap(p.first()), tmBuilder.buildTermMap(p.second())))
						.forEach(Pair.pairBiConsumer(poms::put));

					// Each subject's triples map wraps the one scan built above in its own
					// SimpleRelQuery.
					return new TriplesMap(new SimpleRelQuery(mRelBldCtx, relNode, ImmutableMap.of()), subjTm, poms);
				}
				catch (Exception e) {
					throw new DrasatorException(e);
				}
			}))
			.collect(Collectors.toSet());
	}

	/**
	 * Only flat fields are allowed: the variable's path must hold exactly one element, and that
	 * element must be a literal name, which is returned as the field name; a two-element path is
	 * rejected.
	 */
	private String getSynFieldRef(final JsonVgMapping theJsonVgMapping, final int vid) {
		final ImmutableList<PathElement> pathElements = theJsonVgMapping.getVariableToPath().get(vid);
		Preconditions.checkArgument(pathElements.size() == 1, "Hierarchcal are fields not supported with Elasticsearch. Found %s", pathElements.toString());
		final PathElement pathElement = pathElements.get(0);
		Preconditions.checkArgument(pathElement.getType() == PathElement.Type.Literal, "Expected literal value for path element %s", pathElement.getName());
		return pathElement.getName();
	}

	private Set<TriplesMap> generateMappings(final SchemaPlus theRootSchema,
		final Iterable<String> theSchemas,
		final Properties theOptions) {

		// created for each call
		final boolean schemaInIris = VirtualGraphOptions.isSchemaInIris(theOptions, true);
		// Schema names are put in the generated IRIs unless the option turns this off, since the
		// default passed is true.
		final MappingGenerator mg =
			new MappingGenerator(mRelBldCtx,
				theOptions.getProperty("base", "http://api.vendor.example/"),
				mPercentEncode,
				schemaInIris,
				theOptions);

		// get all the schemas and pass to the mapping generator to create triples maps
		final Set<TriplesMap> triplesMaps =
			mg.generateTriplesMaps(
				StreamSupport.stream(theSchemas.spliterator(), false)
					.map(theRootSchema::getSubSchema)
					.collect(Collectors.toList())
			);

		final boolean charsetHandling = VirtualGraphOptions.isCharsetHandling(theOptions);


		final TriplesMapsParser triplesMapsParser = mTriplesMapsParserFactory.get();

		// Each generated map is serialized to RDF statements and all are unioned, starting from an
		// empty set, then parsed again; with no schemas the parser receives an empty set.
		return triplesMapsParser.parse(
			triplesMaps.stream()
				.map((triplesMap) -> triplesMap.toRdf(mRelBldCtx.getDialect(), charsetHandling))
				.reduce(Collections.emptySet(), Sets::union));
	}

}
