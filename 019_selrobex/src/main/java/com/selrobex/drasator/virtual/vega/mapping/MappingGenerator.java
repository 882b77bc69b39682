/*
 * Builds default triples maps for the included tables of a set of schemas. The public
 * generateTriplesMaps passes each table to generateTriplesMap, which derives a subject map from
 * the primary key, one constant predicate per column, and an rdf:type class. It then registers a
 * lazy supplier by schema and table. Foreign-key predicates are deferred: each is recorded as a
 * ForeignKeyReference and added to its table's predicate-object multimap only after every schema
 * is processed and validateFkRefs finds the referenced table among the generated mappings.
 * Suppliers are read only after that step. State accumulates in instance fields across calls.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelNodeToRelQuery;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.calcite.VegaStatistic;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Table;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates default mappings for a set of RDBMS schemas.
 */
public class MappingGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(MappingGenerator.class);
    private final RelBuilderContext mRelBldCtx;
    private final String mBaseUri;
    private final boolean mPercentEncode;
    private final boolean mSchemaInIris;
    /**
     * Records every schema passed in; only used to add a hint to the unresolved-reference warning.
     */
    private final Set<String> mMappedSchemas = new HashSet<>();
    /**
     * Upper-cased table names, or null when the option is unset; the constructor rejects having
     * both lists set.
     */
    private final List<String> mIncludeTables;
    private final List<String> mExcludeTables;
    /**
     * Keyed by (schema, table); each get() builds a new TriplesMap over the same query, subject
     * map and shared predicate-object multimap.
     */
    private final Map<Pair<String, String>, Supplier<TriplesMap>> mGeneratedMappings = new HashMap<>();
    /**
     * Collected during generation and processed once all schemas are done, so references to tables
     * generated later still resolve.
     */
    private final Set<ForeignKeyReference> mFkRefsToValidate = new HashSet<>();
    /**
     * Receives the percent-encoded schema and table names and returns the class used for rdf:type.
     */
    private final BiFunction<String, String, IRI> mSubjectClassGenerator;

    public MappingGenerator(RelBuilderContext theRelBldCtx,
                            String theBaseUri,
                            boolean thePercentEncode,
                            boolean theSchemaInIris,
                            BiFunction<String, String, IRI> theSubjectClassGenerator,
                            Properties theOptions) {
        mRelBldCtx = theRelBldCtx;
        mBaseUri = theBaseUri;
        mPercentEncode = thePercentEncode;
        mSchemaInIris = theSchemaInIris;
        // For example "orders, Items" parses to [ORDERS, ITEMS].
        mIncludeTables = parseDelimitedString(theOptions.getProperty("default.mapping.include.tables"));
        mExcludeTables = parseDelimitedString(theOptions.getProperty("default.mapping.exclude.tables"));
        if (mIncludeTables != null && mExcludeTables != null) {
            throw new IllegalArgumentException(
                    "Cannot set both default.mapping.include.tables and default.mapping.exclude.tables options"
            );
        }
        mSubjectClassGenerator = theSubjectClassGenerator;
    }

    public MappingGenerator(RelBuilderContext theRelBldCtx,
                            String theBaseUri,
                            boolean thePercentEncode,
                            boolean theSchemaInIris,
                            Properties theOptions) {
        // Default class generator ignores the schema and builds the class IRI from the base URI
        // and table name.
        this(theRelBldCtx, theBaseUri, thePercentEncode, theSchemaInIris, (s, t) -> Values.iri(theBaseUri, t), theOptions);
    }

    private PrimitiveTermMap getSubjectMap(String schemaName, String tableName, ImmutableBitSet pk, Map<String, RelDataTypeField> namedFields) {

        // With schema in IRIs, schema sales and table orders give "sales/orders"; otherwise just
        // "orders".
        String schemaTable = mSchemaInIris ? schemaName + "/" + tableName : tableName;
        // Without a primary key, default to a blank node built from all columns in field index order
        if (pk.cardinality() == 0) {
            // For table orders with columns a then b this yields the template "orders{a}_{b}",
            // which has no base URI and yields a blank node.
            return new TemplateTermMap(
                    String.format("%s%s", schemaTable, Joiner.on("_").join(
                            namedFields.entrySet()
                                    .stream()
                                    .sorted(Comparator.comparingInt((Map.Entry<String, RelDataTypeField> e) -> e.getValue().getIndex()))
                                    .map(Map.Entry::getKey)
                                    .map(TemplateTermMap::escapeTemplateFieldName)
                                    .map(s -> String.format("{%s}", s))
                                    .collect(Collectors.toList())
                    )),
                    Functional.compose(FieldRef::of0, namedFields::get),
                    R2RMLUtils.RR.BlankNode,
                    mPercentEncode,
                    true
            );
        }

        return new TemplateTermMap(
                String.format("%s%s/", mBaseUri, schemaTable) + Joiner.on(";").join(
                        namedFields.entrySet()
                                .stream()
                                .filter(e -> pk.get(e.getValue().getIndex()))
                                .sorted(Comparator.comparingInt((Map.Entry<String, RelDataTypeField> e) -> e.getValue().getIndex()))
                                .map(Map.Entry::getKey)
                                .map(TemplateTermMap::escapeTemplateFieldName)
                                .map(s -> String.format("%s={%s}", PercentEncoding.encodeIri(s), s))
                                .collect(Collectors.toList())),
                Functional.compose(FieldRef::of0, namedFields::get),
                R2RMLUtils.RR.IRI,
                mPercentEncode,
                false
        );
    }

    private Set<Supplier<TriplesMap>> generateTriplesMaps(SchemaPlus schema) {
        // The schema is recorded even when no table passes the include/exclude filter.
        mMappedSchemas.add(schema.getName());
        return schema.getTableNames()
                .stream()
                .map(n -> Pair.create(schema.getName(), n))
                .filter(this::isTableIncluded)
                .map(tableName -> generateTriplesMap(schema, tableName))
                .collect(Collectors.toSet());
    }

    /**
     * Entry point. Each schema is generated in turn, then foreign keys are validated, and only
     * then are the suppliers turned into triples maps.
     */
    public Set<TriplesMap> generateTriplesMaps(Iterable<SchemaPlus> schemas) {
        Set<Supplier<TriplesMap>> generated = Streams.stream(schemas)
                .map(this::generateTriplesMaps)
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
        // Must run before any supplier is read, because it adds the foreign-key predicate-object
        // pairs to the shared multimaps the triples maps are built from.
        validateFkRefs();
        if (LOGGER.isDebugEnabled()) {
            // Debug output reads each supplier, so it builds an extra TriplesMap per table just
            // for printing to standard error.
            generated.forEach(triplesMap ->
                    RDFWriters.write(System.err,
                            RDFFormats.PRETTY_TURTLE,
                            triplesMap.get().toRdf(mRelBldCtx.getDialect(), true),
                            ImmutableNamespaces.of(Namespaces.DEFAULT,
                                    Lists.newArrayList(Values.namespace("r2rml", "http://www.w3.org/ns/r2rml#")))));
        }
        return generated
                .stream()
                .map(Supplier::get)
                .collect(Collectors.toSet());
    }

    private void validateFkRefs() {
        mFkRefsToValidate.forEach(
                fkRef -> {
                    // A reference resolves only if its (schema, table) pair was generated in this
                    // run; otherwise its predicate is never added.
                    if (!mGeneratedMappings.containsKey(fkRef.keyReferenced)) {
                        String message = "Unresolved table in foreign key reference will not be part of mappings: {}.{}";
                        if (!mMappedSchemas.contains(fkRef.keyReferenced.first)) {
                            // The hint is added only when the referenced table's schema was never
                            // passed in. SLF4J fills the two placeholders with schema and table.
                            message += ". Consider adding the unmapped schema to `sql.schemas`.";
                        }

                        LOGGER.warn(message, fkRef.keyReferenced.first, fkRef.keyReferenced.second);
                    } else {
                        // Adds the reference predicate and object map to the referencing table's
                        // multimap.
                        fkRef.runAfterSuccessfulValidation.run();
                    }
                }
        );
    }

    private Supplier<TriplesMap> generateTriplesMap(SchemaPlus schema, Pair<String, String> qualTableName) {
        String schemaName = qualTableName.first;
        String tableName = qualTableName.second;
        Table table = schema.getTable(tableName);

        // The table's statistic must be a VegaStatistic; it supplies the primary key and the
        // foreign keys used below.
        VegaStatistic aStatistic = (VegaStatistic) table.getStatistic();
        ImmutableBitSet pk = aStatistic.getPrimaryKey();
        Map<String, RelDataTypeField> namedFields = RelUtil.namedFields(table.getRowType(mRelBldCtx.mRelBuilder.getTypeFactory()));
        // Encoded names go into IRIs, while the raw names are used for the scan and the
        // foreign-key lookups.
        String schemaNameForIris = PercentEncoding.encodeIri(schemaName);
        String tableNameForIris = PercentEncoding.encodeIri(tableName);

        IRI subjectClass = mSubjectClassGenerator.apply(schemaNameForIris, tableNameForIris);
        PrimitiveTermMap subjectMap = getSubjectMap(schemaNameForIris, tableNameForIris, pk, namedFields);
        // SQL types missing from SQL_TO_XSD_TYPES fall back to the xsd string datatype.
        Function<RelDataTypeField, IRI> getDatatype = f -> Optional.ofNullable(R2RMLUtils.SQL_TO_XSD_TYPES.get(f.getType().getSqlTypeName()))
                .orElse(Datatype.STRING.iri());
        // A HashMultimap drops duplicate (predicate, object) pairs. The supplier and the
        // foreign-key runnables capture this same instance, so pairs added after this method
        // returns still reach the triples map.
        SetMultimap<PrimitiveTermMap, PrimitiveTermMap> predicateObjectMaps = HashMultimap.create();
        namedFields.values()
                .forEach(f -> {
                    // Default predicate is base + table#field
                    String predLocalName = PercentEncoding.encodeIri(f.getName());
                    // The schema is not part of the predicate, so same-named tables in two schemas
                    // share column predicates.
                    PrimitiveTermMap p = new ConstantTermMap(Values.iri(mBaseUri, tableNameForIris + "#" + predLocalName));
                    PrimitiveTermMap o1 = new ColumnTermMap(FieldRef.of0(f), getDatatype.apply(f));
                    predicateObjectMaps.put(p, o1);
                });
        // Foreign keys to tables excluded by the options are dropped here; the filter checks only
        // the table name.
        aStatistic.getForeignKeys().stream().filter(fk -> isTableIncluded(fk.parentTable)).forEach(fk -> {
                    String predName = new StringBuilder(mBaseUri)
                            .append(tableNameForIris)
                            .append("#ref-")
                            .append(fk.refs.stream().map(p1 -> PercentEncoding.encodeIri(p1.first)).collect(Collectors.joining(";")))
                            .toString();
                    PrimitiveTermMap p = new ConstantTermMap(Values.iri(predName));
                    // The parent supplier is looked up only when the object map asks for it, by
                    // which point validation has confirmed it exists. HashBiMap.create throws
                    // IllegalArgumentException if two refs share a value.
                    PrimitiveTermMap o1 = new ReferencingTermMap(() -> mGeneratedMappings.get(fk.parentTable).get(), HashBiMap.create(fk.refs.stream().collect(Pair.toMap())));

                    // Because generated mappings can recursively call for one another, wait until all mapping generation
                    // is complete (i.e. - until we have called generateTriplesMaps for all user-specified schemas)
                    // and then validate that each reference is fulfilled.

                    mFkRefsToValidate.add(
                            new ForeignKeyReference(
                                    fk.parentTable,
                                    () -> predicateObjectMaps.put(p, o1)
                            )
                    );
                }
        );

        // Each subject is also typed with the class from mSubjectClassGenerator.
        predicateObjectMaps.put(new ConstantTermMap(RDF.TYPE), new ConstantTermMap(subjectClass));
        // Scans the table by its raw schema and table names; the same query is reused by every
        // triples map this supplier builds.
        RelQuery relQuery = RelNodeToRelQuery.wrap(mRelBldCtx,
                mRelBldCtx.mRelBuilder.scan(Lists.newArrayList(qualTableName.first, qualTableName.second)).build());
        Supplier<TriplesMap> triplesMap = () -> new TriplesMap(relQuery, subjectMap, predicateObjectMaps);
        // Registered so that foreign-key validation and referencing term maps can find this table
        // by (schema, table).
        mGeneratedMappings.put(qualTableName, triplesMap);
        return triplesMap;
    }

    /**
     * The comparison is case-insensitive by upper-casing; the schema is ignored, so "ORDERS"
     * matches an orders table in any schema.
     */
    private boolean isTableIncluded(Pair<String, String> theTable) {
        String aTable = theTable.second.toUpperCase();
        return (mIncludeTables == null || mIncludeTables.contains(aTable)) &&
                (mExcludeTables == null || !mExcludeTables.contains(aTable));
    }

    /**
     * Null stays null to mean "unset", which differs from an empty string giving the
     * single-element list [""].
     */
    private static List<String> parseDelimitedString(String theString) {
        return theString == null
                ? null
                : Arrays.stream(theString.split(",\\s*"))
                .map(String::toUpperCase)
                .collect(Collectors.toList());
    }

    /**
     * Pairs a referenced (schema, table) with the action that adds the foreign-key predicate once
     * that table is confirmed generated.
     */
    private static class ForeignKeyReference {
        final Pair<String, String> keyReferenced;
        final Runnable runAfterSuccessfulValidation;

        private ForeignKeyReference(Pair<String, String> theKeyReferenced, Runnable theRunAfterSuccessfulValidation) {
            keyReferenced = theKeyReferenced;
            runAfterSuccessfulValidation = theRunAfterSuccessfulValidation;
        }
    }

}
