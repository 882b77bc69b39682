/*
 * Turns MongoDB virtual graph mapping text into triples maps, each backed by an UnwoundRel over
 * one collection. The static parseMappings entry parses the text and converts each mapping from
 * its JSON or GraphQL source into a JsonVgMapping. It looks up the collection's document count
 * through a per-call cache and builds one parser instance per mapping; the constructor does all
 * the work, and callers read only mTriplesMaps. For each subject, scans are split by the set of
 * arrays they unwind, and each group gets its own ProjectedPaths, which collects projected columns
 * and row keys as term maps are built.
 */
package com.selrobex.drasator.virtual.vega.mongo;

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
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.json.JsonMappingArrayGrouping;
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
import com.drasator.stark.Namespaces;
import com.drasator.stark.query.MalformedQuery;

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

public class MongoMappingsParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoMappingsParser.class);

    /**
     * Input ordinal set on every FieldRef that ProjectedPaths creates.
     */
    public static final int PROJ_EXPR_INPUT = 0;

    private final RelBuilderContext mRelBldCtx;
    /**
     * Nullable ANY type given to every PathRef and FieldRef built here, so no projected column is
     * typed more precisely.
     */
    private final RelDataType defaultType;
    private final String mCollectionName;
    private final Double mCollectionSize;

    /**
     * Unique key sets keyed by the name built in getUnwoundName; each inner set holds path strings
     * that together identify a row. The whole map may be null.
     */
    private final Map<String, Set<Set<String>>> mUniqueKeySetsByPath;
    private final IntFunction<ImmutableList<PathElement>> mVarToPath;
    private final IntFunction<String> mVarNames;
    private final ToIntFunction<String> mVarIds;
    private final IntFunction<Expression> mVarToBindExpr;

    private final Set<TriplesMap> mTriplesMaps;

    public MongoMappingsParser(RelBuilderContext relBldCtx,
                               JsonVgMapping jsonVgMapping, Double collSize,
                               Map<String, Set<Set<String>>> uniqueKeySetsByPath) {
        mRelBldCtx = relBldCtx;

        RelDataTypeFactory typeFactory = mRelBldCtx.getCluster().getTypeFactory();
        defaultType = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);

        mCollectionName = jsonVgMapping.getCollectionName();
        mCollectionSize = collSize;
        mUniqueKeySetsByPath = uniqueKeySetsByPath;

        mVarNames = jsonVgMapping::getVarName;
        mVarIds = jsonVgMapping::getVarByName;
        // Resolves a variable to its document path; an unbound variable fails with
        // IllegalArgumentException naming it instead of yielding null.
        mVarToPath = v -> {
            ImmutableList<PathElement> path = jsonVgMapping.getVariableToPath().get(v);
            if (path == null) {
                throw new IllegalArgumentException("Variable not bound: " + mVarNames.apply(v));
            }
            return path;
        };
        mVarToBindExpr = jsonVgMapping.getBinds()::get;

        // Subjects are processed in QueryTermComparator order with one buildTriplesMapForSubject
        // call each, and the resulting sets are merged into one.
        mTriplesMaps = jsonVgMapping.getProjScans().entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getKey, new QueryTermComparator()))
                .map(
                        Functional.mapEntryBiFunction(this::buildTriplesMapForSubject)
                ).flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Builds one TriplesMap per distinct set of unwound arrays among the subject's scans, each
     * with its own UnwoundRel.
     */
    private Set<TriplesMap> buildTriplesMapForSubject(QueryTerm subj, Set<ScanNode> scans) {
        SetMultimap<Set<PathRef>, ScanNode> scansByArrayProducts =
                JsonMappingArrayGrouping.arrangeScansByArrayProducts(scans.stream(),
                        mVarToBindExpr, mVarIds, mVarToPath, defaultType);

        return scansByArrayProducts.keySet().stream().map(arrays -> {
            // A fresh ProjectedPaths per group, because the builder's callback registers every
            // path a term map touches, so column indices count from zero within this group's rel.
            ProjectedPaths projectedPaths = new ProjectedPaths(defaultType);
            MappingTermMapBuilder<ImmutableList<PathElement>> tmBuilder =
                    new MappingTermMapBuilder<>(mVarToPath, mVarNames, mVarIds, mVarToBindExpr,
                            projectedPaths::addFieldRef);

            // The subject is built before any predicate or object, so its paths take the lowest
            // column indices.
            PrimitiveTermMap subjMap = tmBuilder.buildTermMap(subj);
            // With no unwound arrays each row is one document, so _id alone is registered as a row
            // key.
            if (arrays.isEmpty()) {
                PathRef pathRef = new PathRef(ImmutableList.of(PathElement._ID), defaultType);
                projectedPaths.keys.add(ImmutableSet.of(pathRef));
            }

            SetMultimap<PrimitiveTermMap, PrimitiveTermMap> poms =
                    HashMultimap.create();
            // Pairs are sorted with compare before term maps are built because addFieldRef numbers
            // columns in first-use order; sorting makes that numbering independent of the set's
            // iteration order.
            scansByArrayProducts.get(arrays).stream()
                    .map(scan -> Pair.create(scan.getPredicate(), scan.getObject()))
                    .sorted(Comparator.comparing((Pair<QueryTerm, QueryTerm> p) -> p.first, this::compare)
                            .thenComparing(p -> p.second, this::compare))
                    .forEach(
                            Pair.pairBiConsumer((predTerm, objTerm) ->
                                    poms.put(tmBuilder.buildTermMap(predTerm),
                                             tmBuilder.buildTermMap(objTerm))));

            // Check for unique key sets to include
            Set<Set<String>> uniqueKeySets = getUniqueKeySets(mUniqueKeySetsByPath, getUnwoundName(arrays), subjMap);

            if (uniqueKeySets != null) {
                // Indexes the projected paths by path string so that key sets, which are given as
                // strings, can be matched against them.
                Map<String, PathRef> pathRefsByPathString = projectedPaths.projectedExprs.stream()
                        .map(Pair::first).collect(Collectors.toMap(
                                PathRef::getPathString,
                                Function.identity()
                        ));
                // Only a key set whose every path string is projected here is added; e.g. with a
                // and b projected, {a,b} is kept and {a,c} is dropped.
                uniqueKeySets.stream()
                        .filter(pathRefsByPathString.keySet()::containsAll)
                        .map(pathStrings -> pathStrings.stream()
                                .map(pathRefsByPathString::get)
                                .collect(Collectors.toSet()))
                        .map(ImmutableSet::copyOf)
                        .forEach(projectedPaths.keys::add);
            }

            // The row estimate grows by a factor of 1.5 per unwound array: 1000 documents with two
            // arrays gives 1000 × 2.25 = 2250.
            RelNode rel = new UnwoundRel(mRelBldCtx.getCluster(), mRelBldCtx.mRelBuilder.getTypeFactory(),
                    mCollectionName,
                    mCollectionSize * Math.pow(1.5, arrays.size()),
                    arrays, projectedPaths.keys, projectedPaths.projectedExprs);
            return new TriplesMap(new SimpleRelQuery(mRelBldCtx, rel, ImmutableMap.of()), subjMap, poms);
        }).collect(Collectors.toSet());
    }

    /**
     * Builds the lookup key for unique key sets: the collection name, then the arrays' path
     * strings joined by ';' inside brackets. For example it gives orders.[items], or orders.[]
     * when nothing is unwound.
     */
    private String getUnwoundName(Set<PathRef> arrays) {
        return mCollectionName + ".[" +
                String.join(";",
                arrays.stream().map(PathRef::getPathString).collect(Collectors.toList())) +
                "]";
    }

    /**
     * Returns the key sets for the unwound name, or null when there is no map or no entry for it,
     * logging at debug which case applied.
     */
    private Set<Set<String>> getUniqueKeySets(Map<String, Set<Set<String>>> uniqueKeySets, String unwoundName, PrimitiveTermMap subjMap) {
        Set<Set<String>> keySetsForCollection;
        if (uniqueKeySets == null) {
            keySetsForCollection = null;
        }
        else {
            keySetsForCollection = uniqueKeySets.get(unwoundName);
            if (keySetsForCollection == null) {
                LOGGER.debug("No unique key set additions for " + unwoundName + " for " + subjMap + ".");
            }
            else {
                LOGGER.debug("Adding unique key sets for " + unwoundName + " for " + subjMap + ": " + keySetsForCollection);
            }
        }
        return keySetsForCollection;
    }

    /**
     * Parses mapping text into its namespaces and the triples maps of every mapping. Mappings that
     * share a collection share one collStats lookup through the cache built here.
     */
    public static Pair<Namespaces, Set<TriplesMap>> parseMappings(MongoDbDataSource dataSource,
                                                                  RelBuilderContext relBldCtx,
                                                                  String mappings) {
        Pair<Namespaces, List<DatasourceMapping>> parseResult = new QueryParserImpl()
                .parseDatasourceMappings(mappings, "tag:drasator:api:");
        final Namespaces namespaces = parseResult.first();
        final List<DatasourceMapping> rawMappings = parseResult.second();

        // Picks the parser by source model; any model other than JSON or GraphQL falls out of the
        // switch to MalformedQuery.
        Function<DatasourceMapping, JsonVgMapping> parseSource = mapping -> {
            switch(mapping.getSourceModel()) {
                case JSON:
                    return JsonVgMappingParser.parseWithRootAsCollectionName(mapping);
                case GRAPHQL:
                    return GraphQlVgMappingParser.parse(mapping);
            }

            throw new MalformedQuery("SMS2 mappings for MongoDB must use JSON or GraphQL sources");
        };

        // Loads each collection's document count at most once per parseMappings call, using the
        // collStats command.
        LoadingCache<String, Double> collSizes = CacheBuilder.newBuilder().build(
                new CacheLoader<String, Double>() {
                    @Override
                    public Double load(String collName) {
                        try {
                            MongoDatabase mongoClient = dataSource.getConnection();
                            Document collStats = mongoClient.runCommand(new Document("collStats", collName));

                            Object count = collStats.get("count");
                            return ((Number) count).doubleValue();
                        }
                        catch (MongoCommandException ex) {
                            // An error named CommandNotSupportedOnView is not logged, while any
                            // other command error is. Both cases return a fixed estimate of one
                            // million.
                            if (!"CommandNotSupportedOnView".equals(ex.getErrorCodeName())) {
                                LOGGER.warn("Unable to determine collection size for " + collName, ex);
                            }
                            return 1e6;
                        }
                    }
                });
        // Unwraps the cache's checked exception into a DrasatorException.
        Function<String, Double> getCollSize = collName -> {
            try {
                return collSizes.get(collName);
            } catch (ExecutionException e) {
                throw new DrasatorException(e);
            }
        };
        Set<TriplesMap> triplesMaps =
                rawMappings.stream()
                        .map(parseSource)
                        .map(
                                jsonMapping -> new MongoMappingsParser(relBldCtx, jsonMapping,
                                        getCollSize.apply(jsonMapping.getCollectionName()),
                                        dataSource.getUniqueKeys()).mTriplesMaps
                        ).flatMap(Collection::stream)
                        .collect(Collectors.toSet());
        return Pair.create(namespaces, triplesMaps);
    }

    /**
     * Orders query terms for the pair sort. Variables with a bind expression come first, ordered
     * by the expression's string. Unbound variables follow, ordered lexicographically by path
     * elements, with a prefix before its extensions. Constants come last, ordered by value string.
     * Any other case, such as a variable against a constant, returns -1.
     */
    private int compare(QueryTerm t1, QueryTerm t2) {
        if (t1.isVariable() && t2.isVariable()) {
            Expression e1 = mVarToBindExpr.apply(t1.getName());
            Expression e2 = mVarToBindExpr.apply(t2.getName());
            if (e1 != null && e2 != null) {
                return e1.toString().compareTo(e2.toString());
            } else if (e1 != null) {
                return -1;
            } else if (e2 != null) {
                return 1;
            } else {
                Iterable<? extends Comparable> path1 = mVarToPath.apply(t1.getName());
                Iterable<? extends Comparable> path2 = mVarToPath.apply(t2.getName());
                // The double cast lets Guava's lexicographical ordering accept path elements as
                // raw Comparables.
                return ((Ordering<Iterable<? extends Comparable>>) (Ordering) Ordering.natural().lexicographical()).compare(path1, path2);
            }
        } else if (t1.isConstant()) {
            if (t2.isVariable()) {
                return 1;
            } else {
                return t1.getValue().value().toString().compareTo(t2.getValue().value().toString());
            }
        } else {
            return -1;
        }
    }

    /**
     * Collects, for one UnwoundRel, the paths to project in column order, a path-to-column lookup
     * that keeps each path projected once, and the key sets identifying a row.
     */
    private static class ProjectedPaths {
        private final RelDataType dataType;
        /** Expressions to Project along with their output names. */
        List<Pair<PathRef, String>> projectedExprs = new ArrayList<>();

        /** Mapping from paths to their field references into projectedExprs. */
        Map<ImmutableList<PathElement>, FieldRef> pathToFieldRef = new HashMap<>();

        /**
         * Each inner set is a group of projected paths that together identify a row; filled from
         * _id and from matching unique key sets.
         */
        Set<Set<PathRef>> keys = new HashSet<>();

        private ProjectedPaths(RelDataType dataType) {
            this.dataType = dataType;
        }

        /**
         * Returns the column for a path, appending it on first use. For example, paths x, y, x
         * yield indices 0, 1, 0, and a repeated path keeps the first field name given.
         */
        public FieldRef addFieldRef(String fieldName, ImmutableList<PathElement> path) {
            if (pathToFieldRef.containsKey(path)) {
                return pathToFieldRef.get(path);
            }
            projectedExprs.add(Pair.create(new PathRef(path, dataType), fieldName));
            FieldRef fr = new FieldRef(MongoMappingsParser.PROJ_EXPR_INPUT,
                    projectedExprs.size() - 1,
                    dataType);
            pathToFieldRef.put(path, fr);
            return fr;
        }
    }
}
