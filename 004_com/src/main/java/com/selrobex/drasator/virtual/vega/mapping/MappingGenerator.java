/*
 * Builds default triples maps from database schemas, one per included table. Each map scans its
 * table and has a subject from the primary key (or a blank node when there is none), one predicate
 * per column, one referencing predicate per foreign key to an included table, and an rdf:type
 * triple. Each generated map is registered under its schema and table, and foreign-key objects
 * look their parent up lazily through that registry. The public generateTriplesMaps therefore
 * builds every schema first and only then checks that every referenced parent was generated.
 * Include and exclude lists from the options filter tables by upper-cased name.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelNodeToRelQuery;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.calcite.VegaStatistic;
import com.google.common.base.Joiner;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Table;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(MappingGenerator.class);

    private final RelBuilderContext mRelBldCtx;
    private final String mBaseUri;
    private final boolean mPercentEncode;

    /**
     * The schemas we've already processed. Used for generating useful error messages.
     */
    private Set<String> mMappedSchemas = new HashSet<>();

    /**
     * Set of tables to include in the mapping, if specified in the options.
     */
    private List<String> mIncludeTables;

    /**
     * Set of tables to exclude from the mapping, if specified in the options.
     */
    private List<String> mExcludeTables;

    /**
     * The mappings we've generated so far, keyed on schema and table name. Used to resolve FK references.
     */
    private Map<Pair<String, String>, TriplesMap> mGeneratedMappings = new HashMap<>();

    /**
     * Tables referenced by FKs, to be checked against the generated mappings.
     */
    private Set<Pair<String, String>> mFkRefsToValidate = new HashSet<>();


    /**
     * An option that is not set stays null, which means no filtering. Setting both options fails
     * with IllegalArgumentException.
     */
    public MappingGenerator(RelBuilderContext theRelBldCtx, String theBaseUri, boolean thePercentEncode, Properties theOptions) {
        mRelBldCtx = theRelBldCtx;
        mBaseUri = theBaseUri;
        mPercentEncode = thePercentEncode;
        mIncludeTables = parseDelimitedString(theOptions.getProperty("default.mapping.include.tables"));
        mExcludeTables = parseDelimitedString(theOptions.getProperty("default.mapping.exclude.tables"));
        if (mIncludeTables != null && mExcludeTables != null) {
            throw new IllegalArgumentException("Cannot set both default.mapping.include.tables and default.mapping.exclude.tables options");
        }
    }

    /**
     * Use the primary key (if one exists) for generating an IRI, i.e. {base}{table}/{pk_col}={pk_col};...
     *
     * If no primary key exists, simply generates blank nodes.
     */
    private PrimitiveTermMap getSubjectMap(String tableName, ImmutableBitSet pk, Map<String, RelDataTypeField> namedFields) {
        // Without a primary key the blank-node template is the encoded table name followed by
        // every column placeholder in index order, joined by "_". Table "emp" with columns id and
        // name gives "emp{id}_{name}". The base URI is not used.
        if (pk.cardinality() == 0) {
            return new TemplateTermMap(String.format("%s%s", PercentEncoding.encodeIri(tableName),
                            Joiner.on("_")
                                    .join(namedFields.entrySet().stream()
                                            .sorted(Comparator.comparingInt(e -> e.getValue().getIndex()))
                                            .map(Map.Entry::getKey)
                                            .map(s -> String.format("{%s}", s))
                                            .collect(Collectors.toList()))),
                    Functional.compose(FieldRef::of0, namedFields::get),
                    R2RMLUtils.RR.BlankNode, mPercentEncode, true);
        }
        // With base "B", table "emp" and key columns id and dept, the template is
        // "Bemp/id={id};dept={dept}". Only the key names are percent-encoded, while the
        // placeholders keep the raw column names. Placeholders are resolved to field references by
        // looking the name up in namedFields.
        return new TemplateTermMap(
                String.format("%s%s/", mBaseUri, PercentEncoding.encodeIri(tableName)) + Joiner.on(";").join(namedFields.entrySet().stream()
                        .filter(e -> pk.get(e.getValue().getIndex()))
                        .sorted(Comparator.comparingInt(e -> e.getValue().getIndex()))
                        .map(Map.Entry::getKey)
                        .map(s -> String.format("%s={%s}", PercentEncoding.encodeIri(s), s))
                        .collect(Collectors.toList())),
                Functional.compose(FieldRef::of0, namedFields::get), R2RMLUtils.RR.IRI, mPercentEncode, false);
    }

    private Set<TriplesMap> generateTriplesMaps(SchemaPlus schema) {
        // The schema is recorded even if all its tables are filtered out, so later error messages
        // can tell which schemas were never processed.
        mMappedSchemas.add(schema.getName());
        Set<TriplesMap> generated = schema.getTableNames()
                .stream()
                .map(n -> Pair.create(schema.getName(), n))
                .filter(this::isTableIncluded)
                .map(tableName -> generateTriplesMap(schema, tableName))
                .collect(Collectors.toSet());

        return generated;
    }

    public Set<TriplesMap> generateTriplesMaps(Iterable<SchemaPlus> schemas) {
        // Validation runs only after all schemas are generated, so foreign keys that point into a
        // schema processed later still resolve.
        Set<TriplesMap> generated = Streams.stream(schemas).map(this::generateTriplesMaps).flatMap(Collection::stream).collect(Collectors.toSet());
        validateFkRefs();

        // At debug level each map is written as pretty Turtle to standard error, with an r2rml
        // prefix declared.
        if (LOGGER.isDebugEnabled()) {
            generated.forEach(triplesMap -> RDFWriters.write(System.err, RDFFormats.PRETTY_TURTLE, triplesMap.toRdf(mRelBldCtx.getDialect(), true),
                    ImmutableNamespaces.of(Namespaces.DEFAULT, Lists.newArrayList(Values.namespace("r2rml", "http://www.w3.org/ns/r2rml#"))
            )));
        }

        return generated;
    }

    /**
     * Determine if the default mapping we generated had unresolved references, and, if so, throw an exception indicating
     * the issue.
     */
    private void validateFkRefs() {
        // This is the set of parent tables referenced by a foreign key for which no map was
        // generated.
        Set<Pair<String, String>> unresolved = Sets.difference(mFkRefsToValidate, mGeneratedMappings.keySet());
        if (!unresolved.isEmpty()) {
            // Entries are sorted and written as schema.table, for example "Unresolved FK
            // references: hr.dept".
            String err = "Unresolved FK references: " + Joiner.on(", ").join(unresolved.stream().sorted(Pair.comparator())
                    .map(p -> p.first + "." + p.second)
                    .iterator());
            // The hint lists only unresolved schemas that were never passed to this generator.
            Set<String> unmappedReferencedSchemas =
                    unresolved.stream().map(Pair::first).sorted().distinct().filter(Functional.negate(mMappedSchemas::contains))
                            .collect(Collectors.toSet());
            if (!unmappedReferencedSchemas.isEmpty()) {
                err += ". Consider adding the following unmapped schemas to `sql.schemas`: " + Joiner.on(", ").join(unmappedReferencedSchemas);
            }
            throw new IllegalArgumentException(err);
        }
    }

    private TriplesMap generateTriplesMap(SchemaPlus schema, Pair<String, String> qualTableName) {

        String tableName = qualTableName.second;

        Table table = schema.getTable(tableName);
        // The cast requires every table's statistic to be a VegaStatistic, otherwise a
        // ClassCastException is thrown.
        VegaStatistic aStatistic = (VegaStatistic) table.getStatistic();

        ImmutableBitSet pk = aStatistic.getPrimaryKey();

        Map<String, RelDataTypeField> namedFields = RelUtil.namedFields(table.getRowType(mRelBldCtx.mRelBuilder.getTypeFactory()));
        String tableNameForIris = PercentEncoding.encodeIri(tableName);
        PrimitiveTermMap subjectMap = getSubjectMap(tableName, pk, namedFields);

        // The JDBC type ordinal is mapped to an XSD datatype, and unmapped types fall back to
        // string. String columns are later rendered without a cast BIND.
        Function<RelDataTypeField, IRI> getDatatype = f -> Optional
                .ofNullable(R2RMLUtils.JDBC_TO_XSD_TYPES.get(f.getType().getSqlTypeName().getJdbcOrdinal()))
                .orElse(Datatype.STRING.iri());

        SetMultimap<PrimitiveTermMap, PrimitiveTermMap> predicateObjectMaps = HashMultimap.create();
        // Each column becomes the predicate base + table + "#" + column, for example "Bemp#name",
        // with the column itself as the typed object.
        namedFields.values().forEach(f -> {
            String predLocalName = PercentEncoding.encodeIri(f.getName());
            PrimitiveTermMap p = new ConstantTermMap(Values.iri(mBaseUri, tableNameForIris + "#" + predLocalName));
            PrimitiveTermMap o1 = new ColumnTermMap(FieldRef.of0(f), getDatatype.apply(f));
            predicateObjectMaps.put(p, o1);
        });
        // Foreign keys to excluded tables are skipped. The predicate joins the encoded child
        // columns with ";", so a key on dept_id gives "Bemp#ref-dept_id".
        aStatistic.getForeignKeys().stream()
                .filter(fk -> isTableIncluded(fk.parentTable))
                .forEach(fk -> {
                    // HashBiMap.put throws IllegalArgumentException if two child columns map to
                    // the same parent column.
                    BiMap<String, String> childToParent = HashBiMap.create();
                    String predName = new StringBuilder(mBaseUri).append(tableNameForIris).append("#ref-")
                            .append(fk.refs.stream().map(p -> PercentEncoding.encodeIri(p.first)).collect(Collectors.joining(";"))).toString();
                    fk.refs.forEach(p -> childToParent.put(p.first, p.second));
                    PrimitiveTermMap p = new ConstantTermMap(Values.iri(predName));
                    // The supplier defers the parent lookup until the map is used, because the
                    // parent may be generated later. A null result is avoided only if
                    // validateFkRefs has passed, which is why the parent is recorded here.
                    PrimitiveTermMap o1 = new ReferencingTermMap(() -> mGeneratedMappings.get(fk.parentTable), childToParent);
                    predicateObjectMaps.put(p, o1);
                    mFkRefsToValidate.add(fk.parentTable);
                });
        // Every row is typed with the class IRI base + table.
        predicateObjectMaps.put(new ConstantTermMap(RDF.TYPE), new ConstantTermMap(Values.iri(mBaseUri, tableNameForIris)));

        TriplesMap triplesMap = new TriplesMap(
                RelNodeToRelQuery.wrap(mRelBldCtx, mRelBldCtx.mRelBuilder.scan(Lists.newArrayList(qualTableName.first, qualTableName.second)).build()),
                subjectMap, predicateObjectMaps);
        // Registering the map here lets foreign keys from other tables resolve to it.
        mGeneratedMappings.put(qualTableName, triplesMap);
        return triplesMap;
    }

    private boolean isTableIncluded(Pair<String, String> theTable) {
        // Matching upper-cases only the table name and ignores the schema, so a listed name
        // matches that table in every schema.
        final String aTable = theTable.second.toUpperCase();
        return (mIncludeTables == null || mIncludeTables.contains(aTable)) && (mExcludeTables == null
                || !mExcludeTables.contains(aTable));
    }

    private static List<String> parseDelimitedString(String theString) {
        // The string is split on commas followed by optional whitespace and each part is
        // upper-cased, so "emp, Dept" gives EMP and DEPT. Whitespace before a comma is kept. A
        // null option stays null.
        return theString == null ? null : Arrays.stream(theString.split(",\\s*")).map(String::toUpperCase).collect(Collectors.toList());
    }
}
