/*
 * Turns SMS2 mapping text for a MongoDB data source into triples maps over unwound collection
 * queries. parseMappings parses the text into namespaces and datasource mappings, converts each
 * mapping from a JSON or GraphQL source into a JsonVgMapping, and looks up the collection's
 * document count through a per-call cache. It then constructs one parser per mapping, and the
 * constructor builds all triples maps at once. For each subject, the scans are grouped by the set
 * of arrays they unwind, and each group becomes an UnwoundRel whose projection and key sets are
 * collected in a fresh ProjectedPaths. MongoDB type names become Calcite types through
 * MONGO_DB_TO_XSD_TYPE_MAP and getRelDataType.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.index.QueryTermComparator;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.json.JsonMappingArrayGrouping;
import com.selrobex.drasator.virtual.vega.json.JsonTemplateParser;
import com.selrobex.drasator.virtual.vega.json.JsonTemplateParser.TypedPath;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.selrobex.drasator.virtual.vega.mapping.MappingTermMapBuilder;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.collect.SetMultimap;
import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoDatabase;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.vocabs.XSD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses JSON VG style mappings for Mongo DB data sources and builds triples maps from them.
 * JSON VG mappings are generated from a source SMS2 mapping document and are thus 
 * subject to any restrictions of the JSON VG mapping syntax.
 *
 */
public class MongoDbMappingsParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDbMappingsParser.class);

    /**
     * Input index given to every FieldRef made in addFieldRef; the field index is the position in
     * that rel's projection list.
     */
    public static final int PROJ_EXPR_INPUT = 0;

    /**
     * Marker datatype for ObjectId values; getRelDataType returns mObjectIdType for it instead of
     * using the generic RDF-to-SQL conversion.
     */
    public static final IRI OBJECT_ID_DATA_TYPE = Values.iri("tag:drasator:api:mongodb:objectId");

    /**
     * Single-element path to a document's _id, used both to find _id's declared type and as the
     * row key when no array is unwound.
     */
    public static final ImmutableList<PathElement> ID_PATH = ImmutableList.of(PathElement._ID);

    private final RelBuilderContext RB_CTX;

    /**
     * Besides driving type translation, its key set is printed as the list of supported types when
     * addFieldRef rejects a type. DOUBLE maps to XSD.FLOAT and DECIMAL to XSD.DOUBLE, so they
     * become SQL FLOAT and DOUBLE respectively.
     */
    public static final Map<MongoDbType, IRI> MONGO_DB_TO_XSD_TYPE_MAP = ImmutableMap
            .<MongoDbType,IRI>builder()
            .put(MongoDbType.DOUBLE, XSD.FLOAT)
            .put(MongoDbType.STRING, XSD.STRING)
            .put(MongoDbType.OBJECT_ID, OBJECT_ID_DATA_TYPE)
            .put(MongoDbType.BOOL, XSD.BOOLEAN)
            .put(MongoDbType.DATE, XSD.DATETIMESTAMP)
            .put(MongoDbType.INT, XSD.INT)
            .put(MongoDbType.LONG, XSD.LONG)
            .put(MongoDbType.DECIMAL, XSD.DOUBLE)
            // ADD NEW TYPES HERE
            .build();

    /**
     * Nullable ANY, used for paths with no type name and for _id when no variable declares its
     * type.
     */
    private final RelDataType mDefaultType;
    private final RelDataType mObjectIdType;

    private final String mCollectionName;
    private final Double mCollectionSize;
    /**
     * Keyed by the names built in getUnwoundName; each inner set is one key given as path strings.
     * May be null, in which case no extra keys are added.
     */
    private final Map<String,Set<Set<String>>> mUniqueKeySetsByPath;

    /**
     * Wraps mVarToTypedPathMap so that an unbound variable fails with an IllegalArgumentException
     * naming it, instead of yielding null.
     */
    private final IntFunction<JsonTemplateParser.TypedPath> mVarToTypedPath;
    private final IntFunction<String> mVarNames;
    private final ToIntFunction<String> mVarIds;
    /**
     * compare treats a null result as a variable without a bind expression.
     */
    private final IntFunction<Expression> mVarToBindExpr;
    private final ImmutableMap<Integer,TypedPath> mVarToTypedPathMap;

    /**
     * Filled once in the constructor; parseMappings reads it directly from each new parser.
     */
    private final Set<TriplesMap> mTriplesMaps;

    public MongoDbMappingsParser(final RelBuilderContext relBldCtx,
                               final JsonVgMapping jsonVgMapping,
                                 Double collSize,
                                 Map<String,Set<Set<String>>> uniqueKeySetsByPath) {

        this.RB_CTX = relBldCtx;

        final RelDataTypeFactory typeFactory = RB_CTX.getCluster().getTypeFactory();

        mDefaultType = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);
        mObjectIdType = VegaMongoDbDialect.createObjectIdRelDataType(RB_CTX);

        mCollectionName = jsonVgMapping.getCollectionName();
        mCollectionSize = collSize;

        mUniqueKeySetsByPath = uniqueKeySetsByPath;

        mVarNames = jsonVgMapping::getVarName;
        mVarIds = jsonVgMapping::getVarByName;

        mVarToTypedPathMap = jsonVgMapping.getVarToTypedPath();

        mVarToTypedPath = v -> {
            TypedPath typedPath = mVarToTypedPathMap.get(v);
            if (typedPath == null) {
                throw new IllegalArgumentException("Variable not bound: "+mVarNames.apply(v));
            } else {
                return typedPath;
            }
        };

        mVarToBindExpr = jsonVgMapping.getBinds()::get;

        // Subjects are sorted with QueryTermComparator so that they are handled in a fixed order.
        // Each subject yields a set of triples maps, and these are flattened into one set.
        mTriplesMaps = jsonVgMapping.getProjScans().entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getKey, QueryTermComparator.INSTANCE))
                .map(Functional.mapEntryBiFunction(this::buildTriplesMapForSubject))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Produces one TriplesMap for each distinct set of unwound arrays among the subject's scans,
     * all sharing the same collection.
     */
    private Set<TriplesMap> buildTriplesMapForSubject(QueryTerm subj, Set<ScanNode> scans) {

        // Keys are sets of array PathRefs; the empty set holds the scans that need no unwinding.
        final SetMultimap<Set<PathRef>,ScanNode> scansByArrayProducts = JsonMappingArrayGrouping.arrangeScansByArrayProducts(
                scans.stream(),
                mVarToBindExpr,
                mVarIds,
                var -> mVarToTypedPath.apply(var).getPath(), // unwrap the variable paths
                mDefaultType);

        final Set<TriplesMap> triplesMaps = scansByArrayProducts.keySet().stream().map(arrays -> {

            // Each group gets its own projection list, key set and path-to-field cache, so
            // FieldRef indexes always point into the rel built for that group.
            final ProjectedPaths projectedPaths = new ProjectedPaths();

            // The builder reports every field it needs through addFieldRef, so the projection list
            // grows as term maps are built.
            final MappingTermMapBuilder<TypedPath> tmBuilder =
                    new MappingTermMapBuilder<>(mVarToTypedPath,
                            mVarNames,
                            mVarIds,
                            mVarToBindExpr,
                            projectedPaths::addFieldRef);

            final PrimitiveTermMap subjMap = tmBuilder.buildTermMap(subj);

            // Without unwinding, each document is one row, so _id alone is a key. Its type comes
            // from the first variable bound exactly to _id, otherwise ANY.
            if (arrays.isEmpty()) {
                // No arrays are unwound, so _id identifies each row

                RelDataType idType = mVarToTypedPathMap.values().stream()
                        .filter(tp -> tp.getPath().equals(ID_PATH))
                        .map(TypedPath::getTypeName)
                        .map(this::getRelDataType)
                        .findFirst()
                        .orElse(mDefaultType);

                final PathRef pathRef = new PathRef(ID_PATH, idType);

                // Add _id to key set list
                projectedPaths.keys.add(ImmutableSet.<PathRef>of(pathRef));
            }

            // Being a set multimap, repeated predicate/object pairs collapse into a single entry.
            SetMultimap<PrimitiveTermMap,PrimitiveTermMap> poms = HashMultimap.create();

            // Scans are ordered by predicate, then object, using compare. Term maps, and therefore
            // projection indexes, are then created in a repeatable order.
            scansByArrayProducts.get(arrays).stream()
                    .map(scan -> Pair.create(scan.getPredicate(), scan.getObject()))
                    .sorted(Comparator.<Pair<QueryTerm,QueryTerm>,QueryTerm>comparing(Pair::first, this::compare)
                            .thenComparing(Pair::second, this::compare))
                    .forEach(Pair.pairBiConsumer((predTerm, objTerm) -> poms.put(
                            tmBuilder.buildTermMap(predTerm),
                            tmBuilder.buildTermMap(objTerm))));

            // For example, collection "people" with no unwound arrays is looked up under
            // "people.[]".
            final Set<Set<String>> uniqueKeySets =
                    getUniqueKeySets(mUniqueKeySetsByPath, getUnwoundName(arrays), subjMap);

            if (uniqueKeySets != null) {
                // Indexes the projected paths by their path string so that configured keys, given
                // as strings, can be matched to PathRefs.
                Map<String,PathRef> pathRefsByPathString = projectedPaths.projectedExprs.stream()
                        .map(Pair::first)
                        .collect(Collectors.toMap(PathRef::getPathString, Function.identity()));
                // A key set is added only when all of its paths are projected. For example,
                // {"a","b"} is skipped when only "a" is projected, because a key over an absent
                // column could not be used.
                uniqueKeySets.stream()
                        .filter(pathRefsByPathString.keySet()::containsAll)
                        .map(pathStrings -> pathStrings.stream()
                                .map(pathRefsByPathString::get)
                                .collect(Collectors.toSet()))
                        .map(ImmutableSet::copyOf)
                        .forEach(projectedPaths.keys::add);
            }

            // The row estimate grows by 1.5 for each unwound array: 1000 documents with two arrays
            // give 1000 × 1.5 × 1.5 = 2250.
            final RelNode rel = new UnwoundRel(
                    RB_CTX.getCluster(),
                    RB_CTX.mRelBuilder.getTypeFactory(),
                    mCollectionName,
                    mCollectionSize*Math.pow(1.5, arrays.size()),
                    arrays,
                    projectedPaths.keys,
                    projectedPaths.projectedExprs
            );

            return new TriplesMap(
                    new SimpleRelQuery(RB_CTX, rel, ImmutableMap.of()),
                    subjMap,
                    poms);
        }).collect(Collectors.toSet());

        return triplesMaps;
    }

    /**
     * Per-group accumulator filled by MappingTermMapBuilder callbacks and then handed to the
     * UnwoundRel.
     */
    private class ProjectedPaths {
        /**
         * The list position of each entry is the field index recorded in its FieldRef.
         */
        List<Pair<PathRef, String>> projectedExprs = new ArrayList<>();
        Map<ImmutableList<PathElement>, FieldRef> pathToFieldRef = new HashMap<>();
        /**
         * Each inner set is one key for the rel: _id and/or configured unique key sets.
         */
        Set<Set<PathRef>> keys = new HashSet<>();

        /**
         * Adds a TypedPath and associated FieldName to a list of projected fields
         * reusing previously created FieldRef for the same path if existed
         *
         * @param fieldName name of the projected field
         * @param typedPath TypedPath to project
         * @return FieldRef for the newly or previously projected field
         */
        public FieldRef addFieldRef(String fieldName, TypedPath typedPath) {
            ImmutableList<PathElement> path = typedPath.getPath();
            String typeName = typedPath.getTypeName();
            // A second variable on the same path reuses the first column and keeps the type chosen
            // by the first call.
            if (pathToFieldRef.containsKey(path)) {
                // if PathRef object is found depicting the same path in the current collection,
                // reuse existing FieldRef and do not add to the projection list
                return pathToFieldRef.get(path);
            } else {
                try {
                    // getRelDataType rejects unknown types with IllegalArgumentException. It is
                    // rethrown with the variable name and path so the failing mapping can be
                    // found.
                    RelDataType dataType = getRelDataType(typeName);
                    projectedExprs.add(Pair.create(new PathRef(path, dataType), fieldName));
                    // The index is size minus one, the position of the entry just appended.
                    FieldRef fr = new FieldRef(PROJ_EXPR_INPUT, projectedExprs.size() - 1, dataType);
                    pathToFieldRef.put(path, fr);
                    return fr;
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Unsupported MongoDB type (" + typeName +
                            ") for variable '" + fieldName + "' at path '" +
                            PathRef.getPathString(typedPath.getPath()) + "'. Supported types are: " +
                            MONGO_DB_TO_XSD_TYPE_MAP.keySet());
                }
            }
        }
    }

    /**
     * Builds names such as "coll.[a;b.c]" by joining the array path strings with ";"; with no
     * arrays the result is "coll.[]".
     */
    private String getUnwoundName(Set<PathRef> arrays) {
        return mCollectionName + ".[" + String.join(
                ";",
                arrays.stream()
                        .map(PathRef::getPathString)
                        .collect(Collectors.toList())) + "]";
    }

    /**
     * Returns null both when no unique key map was supplied and when it has no entry for this
     * unwound name; the two cases are only told apart in the debug log.
     */
    private Set<Set<String>> getUniqueKeySets(final Map<String, Set<Set<String>>> uniqueKeySets,
                                              final String unwoundName,
                                              final PrimitiveTermMap subjMap) {
        Set<Set<String>> keySetsForCollection;
        if (uniqueKeySets == null) {
            keySetsForCollection = null;
        } else {
            keySetsForCollection = uniqueKeySets.get(unwoundName);
            if (keySetsForCollection == null) {
                LOGGER.debug("No unique key set additions for " + unwoundName + " for " + subjMap + ".");
            } else {
                LOGGER.debug("Adding unique key sets for " + unwoundName + " for " + subjMap + ": " + keySetsForCollection);
            }
        }
        return keySetsForCollection;
    }

    /**
     * Transforms SMS2 mappings into JSON VG representation and builds triples maps from it
     *
     * @param dataSource Data source with Mongo DB specific metadata
     * @param relBldCtx RelBuilder context
     * @param mappings SMS2 mappings
     * @return Pair of namespaces defined in mappings and triples maps for Mongo DB 
     */
    public static Pair<Namespaces,Set<TriplesMap>> parseMappings(
            final MongoDbDataSource dataSource,
            final RelBuilderContext relBldCtx,
            final String mappings) {

        Pair<Namespaces,List<DatasourceMapping>> parseResult =
                new QueryParserImpl().parseDatasourceMappings(mappings, "tag:drasator:api:");

        final Namespaces namespaces = parseResult.first();
        final List<DatasourceMapping> rawMappings = parseResult.second();


        // Only JSON and GraphQL source models are accepted; any other model fails the whole parse
        // with MalformedQuery.
        Function<DatasourceMapping,JsonVgMapping> parseSource = mapping -> {
            switch (mapping.getSourceModel()) {
                case JSON: return JsonVgMappingParser.parseWithRootAsDocumentSource(mapping);
                case GRAPHQL: return GraphQlVgMappingParser.parse(mapping);
                default: throw new MalformedQuery("SMS2 mappings for MongoDB must use JSON or GraphQL sources");
            }
        };

        // The cache is local to this call, so collStats runs at most once per collection name,
        // even when several mappings use the same collection. A command failure yields a fallback
        // of 1,000,000 documents. The warning is skipped for CommandNotSupportedOnView, the error
        // MongoDB returns when collStats is run on a view.
        LoadingCache<String,Double> collSizes = CacheBuilder.newBuilder().build(new CacheLoader<String, Double>() {
            @Override
            public Double load(final String collName) {
                try {
                    MongoDatabase database = dataSource.getConnection();
                    Document collStats = database.runCommand(new Document("collStats", collName));
                    Object count = collStats.get("count");
                    return ((Number)count).doubleValue();
                } catch (MongoCommandException ex) {
                    if (!"CommandNotSupportedOnView".equals(ex.getErrorCodeName())) {
                        LOGGER.warn("Unable to determine collection size for " + collName, ex);
                    }
                    return (double)(1000*1000L);
                }
            }
        });

        // Checked failures from the cache are rethrown as DrasatorException.
        Function<String,Double> getCollSize = collName -> {
            try {
                return collSizes.get(collName);
            } catch (ExecutionException ex) {
                throw new DrasatorException(ex);
            }
        };

        // Each mapping gets its own parser; all of them share the data source's unique key map and
        // the size cache.
        final Set<TriplesMap> triplesMaps = rawMappings.stream()
                .map(parseSource)
                .map(jsonMapping -> new MongoDbMappingsParser(relBldCtx, jsonMapping,
                        getCollSize.apply(jsonMapping.getCollectionName()),
                        dataSource.getUniqueKeys()).mTriplesMaps)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        return Pair.create(namespaces,triplesMaps);
    }

    /**
     * Besides the ordering in the comment below, the final -1 branch is taken when t1 is a
     * variable and t2 is a constant.
     */
    private int compare(QueryTerm t1, QueryTerm t2) {
        // Variables sort before constants and variables with binds before those without;
        // variables with binds compare by bind expression, others by path, constants by value
        if (t1.isVariable() && t2.isVariable()) {
            Expression e1 = mVarToBindExpr.apply(t1.getName());
            Expression e2 = mVarToBindExpr.apply(t2.getName());
            if ((e1 != null) && (e2 != null)) {
                // compare binding string values - to get predictable order
                return e1.toString().compareTo(e2.toString());
            } else if (e1 != null) {
                return -1;
            } else if (e2 != null) {
                return 1;
            } else {
                // compare paths
                Iterable<? extends Comparable> path1 = mVarToTypedPath.apply(t1.getName()).getPath();
                Iterable<? extends Comparable> path2 = mVarToTypedPath.apply(t2.getName()).getPath();
                // Compares element by element, so a path that is a prefix of another sorts first.
                return Ordering.natural().lexicographical().compare(path1, path2);
            }
        } else if (t1.isConstant()) {
            if (t2.isVariable()) {
                return 1;
            } else {
                // Constants are compared by the string form of their values, so for example "10"
                // sorts before "9".
                return t1.getValue().value().toString().compareTo(t2.getValue().value().toString());
            }
        } else {
            return -1;
        }
    }

    /**
     * Translate MongoDB type name into RelDataType
     * @param typeName type name from TypedPath metadata, can be null
     * @return RelDataType
     */
    private RelDataType getRelDataType(String typeName) {
        // A missing type name gives nullable ANY rather than an error.
        if (typeName == null) {
            return mDefaultType;
        } else {
            final MongoDbType mongoDbType = MongoDbType.forName(typeName);
            IRI xsdType = MONGO_DB_TO_XSD_TYPE_MAP.get(mongoDbType);
            // Types that forName resolves but the map lacks are rejected here; addFieldRef adds
            // context to this message.
            if (xsdType == null) {
                throw new IllegalArgumentException("Unsupported MongoDB type: " + mongoDbType);
            }
            RelDataTypeFactory typeFactory = RB_CTX.getCluster().getTypeFactory();

            // Every result is nullable. DATE becomes TIMESTAMP_WITH_LOCAL_TIME_ZONE with precision
            // 3, i.e. milliseconds. FLOAT, DOUBLE and LONG become FLOAT, DOUBLE and BIGINT. Other
            // types go through RelUtil.rdfTypeToSqlType.
            if (xsdType.equals(OBJECT_ID_DATA_TYPE)) {
                return mObjectIdType;
            } else if (xsdType.equals(XSD.DATETIMESTAMP)) {
                return typeFactory.createTypeWithNullability(typeFactory.createSqlType(
                        SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE, 3), true);
            } else if (xsdType.equals(XSD.FLOAT)) {
                return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.FLOAT), true);
            } else if (xsdType.equals(XSD.DOUBLE)) {
                return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.DOUBLE), true);
            } else if (xsdType.equals(XSD.LONG)) {
                return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.BIGINT), true);
            } else {
                return typeFactory.createTypeWithNullability(
                        RelUtil.rdfTypeToSqlType(RB_CTX, Datatype.of(xsdType)), true);
            }
        }
    }

}
