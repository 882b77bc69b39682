/*
 * Turns parsed JSON or GraphQL datasource mappings for MongoDB collections into triples maps, each
 * backed by an UnwoundRel over one collection. For each subject variable, the constructor groups
 * that subject's scans by the set of array paths that must be unwound to produce their terms. It
 * then builds one triples map per group, so terms that need different unwinds get separate
 * relations. getArrays finds these paths by following bind expressions back to unbound variables
 * and collecting the array prefixes of their paths. The static parseMappings runs the whole
 * process and caches collection sizes, which it reads with the collStats command, so a repeated
 * collection name reuses the first lookup.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.mapping.MappingTermMapBuilder;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.mongo.JsonVgMapping.PathElement;
import com.selrobex.drasator.virtual.vega.mongo.JsonVgMapping.PathElementType;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.SetMultimap;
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
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for parsing Mapping Objects for MongoDB
 */
public class MongoMappingsParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(MongoMappingsParser.class);
	/**
	 * Input index given to every FieldRef that ProjectedPaths creates, so projected paths are
	 * addressed as fields of input 0.
	 */
	public static final int PROJ_EXPR_INPUT = 0;

	private final RelBuilderContext mRelBldCtx;

	/**
	 * Nullable SQL ANY type given to every projected path and array reference, because the mapping
	 * carries no column types.
	 */
	private final RelDataType defaultType;
	private final String mCollectionName;
	private final Double mCollectionSize;
	/**
	 * Throws IllegalArgumentException for a variable with no path instead of returning null.
	 */
	private final IntFunction<ImmutableList<PathElement>> mVarToPath;
	private final IntFunction<String> mVarNames;
	private final ToIntFunction<String> mVarIds;
	/**
	 * A null result means the variable is not bound; getArrays and compare both branch on that
	 * null.
	 */
	private final IntFunction<Expression> mVarToBindExpr;
	/**
	 * Filled once by the constructor and read by parseMappings.
	 */
	private final Set<TriplesMap> mTriplesMaps;

	public MongoMappingsParser(RelBuilderContext theRelBldCtx, JsonVgMapping jsonVgMapping, Double collSize) {
		mRelBldCtx = theRelBldCtx;
		RelDataTypeFactory typeFactory = mRelBldCtx.getCluster().getTypeFactory();
		this.defaultType = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);
		mCollectionName = jsonVgMapping.getCollectionName();
		mCollectionSize = collSize;
		mVarNames = jsonVgMapping::getVarName;
		mVarIds = jsonVgMapping::getVarByName;
		mVarToPath = v -> {
			ImmutableList<PathElement> p = jsonVgMapping.getVariableToPath().get(v);
			if (p == null) {
				throw new IllegalArgumentException("Variable not bound: " + mVarNames.apply(v));
			}
			return p;
		};

		mVarToBindExpr = jsonVgMapping.getBinds()::get;

		// Entries are sorted by subject variable id so triples maps are built in a stable order,
		// although the result is collected into an unordered set.
		mTriplesMaps = jsonVgMapping.getProjScans().entrySet().stream()
			.sorted(Comparator.comparing(Map.Entry::getKey))
			.map(Functional.mapEntryBiFunction(this::buildTriplesMapForSubject))
			.flatMap(Collection::stream)
			.collect(Collectors.toSet())
			;
	}

	/**
	 * Get the list of parent arrays that are required to produce the given variable. This
	 * requires following the binds (like templates) that use this variable.
	 */
	private Stream<PathRef> getArrays(Integer v) {
		// A bound variable contributes the arrays of every variable its expression uses, found
		// recursively; an unbound one contributes arrays from its own path.
		Expression expr = mVarToBindExpr.apply(v);
		if (expr != null) {
			List<Integer> vars;
			// Templates name their variables inside the template text, so ids are looked up by
			// name through mVarIds; other expressions carry Variable arguments whose names are
			// already ids.
			if (expr instanceof TemplateFunction) {
				vars = Lists.transform(MappingTermMapBuilder.getTemplateVarNames((TemplateFunction) expr), mVarIds::applyAsInt);
			}
			else {
				vars = expr.getArgs().stream()
					.filter(Variable.class::isInstance)
					.map(Variable.class::cast)
					.map(Variable::getName)
					.collect(Collectors.toList())
					;
			}
			// Duplicates are not removed here; callers collect the stream into sets.
			return vars.stream().flatMap(this::getArrays);
		}
		else {
			//Variable is not bound, return array paths that are parents of the variable's path
			ImmutableList<PathElement> path = Preconditions.checkNotNull(mVarToPath.apply(v));
			// Each array element on the path yields the prefix that ends at it; for elements a, b
			// (Array), c, d (Array) the refs are a,b and a,b,c,d, outermost first.
			List<PathRef> arrays = new ArrayList<>();
			List<PathElement> subPath = new ArrayList<>();
			for (PathElement element: path) {
				subPath.add(element);
				if (element.getType() == PathElementType.Array) {
					arrays.add(new PathRef(ImmutableList.copyOf(subPath), defaultType));
				}
			}
			return arrays.stream();
		}
	}

	private Set<TriplesMap> buildTriplesMapForSubject(Integer subjVar, Set<ScanNode> scans) {
		//The arrays that are used in the subject of the triples map should be used in all other terms of the map
		Set<PathRef> subjArrays = getArrays(subjVar).collect(Collectors.toSet());
		// Keys are sets of array paths compared by content, so scans needing the same unwinds land
		// in one group whatever order their arrays were added; TreeSet requires PathRef to be
		// comparable.
		SetMultimap<SortedSet<PathRef>, Pair<QueryTerm, QueryTerm>> triplesMapsByRel = HashMultimap.create();
		scans.forEach(scan -> {
			// Every group starts from the subject's arrays; if the subject unwinds [x] and an
			// object variable unwinds [y], that scan goes to group {x, y}, while a scan with a
			// constant object stays in group {x}.
			SortedSet<PathRef> arrays = new TreeSet<>(subjArrays);
			if (scan.getPredicate().isVariable()) {
				getArrays(scan.getPredicate().getName()).forEach(arrays::add);
			}
			if (scan.getObject().isVariable()) {
				getArrays(scan.getObject().getName()).forEach(arrays::add);
			}
			triplesMapsByRel.put(arrays, Pair.create(scan.getPredicate(), scan.getObject()));
		});

		return triplesMapsByRel.keySet().stream()
			.map( arrays -> {
				// A fresh ProjectedPaths per group makes each relation's field indices start at 0,
				// and the builder registers paths through addFieldRef while term maps are built.
				ProjectedPaths projectedPaths = new ProjectedPaths(defaultType);
				MappingTermMapBuilder<ImmutableList<PathElement>> tmBuilder = new MappingTermMapBuilder<>(
					mVarToPath, mVarNames, mVarIds, mVarToBindExpr, projectedPaths::addFieldRef
				);

				// The subject map is built before any predicate or object map, so any paths it
				// registers come first in the projection.
				PrimitiveTermMap subjMap = tmBuilder.buildTermMap(Expressions.variable(subjVar));
				// An _id key identifies one row per document, which holds only while nothing is
				// unwound.
				if (arrays.isEmpty()) {
					// We can use the _id as a key when there are no array projections
					ImmutableList<PathElement> idPath = ImmutableList.of(PathElement._ID);
					projectedPaths.key.add(new PathRef(idPath, defaultType));
				}

				SetMultimap<PrimitiveTermMap, PrimitiveTermMap> poms = HashMultimap.create();
				// Sorting with compare fixes the order in which term maps are built and paths
				// registered, so projection indices do not depend on set iteration order.
				triplesMapsByRel.get(arrays).stream()
					.sorted(Comparator
						.comparing(Pair::first, this::compare)
						.thenComparing(Pair::second, this::compare)
					)
					.forEach(Pair.pairBiConsumer((predTerm, objTerm) -> {
						poms.put(tmBuilder.buildTermMap(predTerm), tmBuilder.buildTermMap(objTerm));
					}))
				;

				// Row estimate grows by 1.5 per unwound array; a 1000-document collection with two
				// arrays is estimated at 1000 × 2.25 = 2250 rows.
				RelNode rel = new UnwoundRel(mRelBldCtx.getCluster(), mRelBldCtx.mRelBuilder.getTypeFactory(),
					mCollectionName,
					mCollectionSize * Math.pow(1.5, arrays.size()),
					arrays,
					projectedPaths.key,
					projectedPaths.projectedExprs);

				return new TriplesMap(new SimpleRelQuery(mRelBldCtx, rel, ImmutableMap.of()), subjMap, poms);
			} )
			.collect(Collectors.toSet())
			;
	}


	/**
	 * Collects the distinct paths referenced by one group's term maps, their positions in the
	 * projection and the key paths for the relation.
	 */
	private static class ProjectedPaths {

		private final RelDataType dataType;

		List<Pair<PathRef, String>> projectedExprs = new ArrayList<>();

		Map<ImmutableList<PathElement>, FieldRef> pathToFieldRef = new HashMap<>();

		Set<PathRef> key = new HashSet<>();

		private ProjectedPaths(RelDataType dataType) {
			this.dataType = dataType;
		}

		/**
		 * Deduplicates by path: a second request for the same path returns the first FieldRef and
		 * drops the new field name; new paths get indices 0, 1, 2 in request order.
		 */
		public FieldRef addFieldRef(String fieldName, ImmutableList<PathElement> path) {
			if (pathToFieldRef.containsKey(path)) {
				return pathToFieldRef.get(path);
			}
			projectedExprs.add(Pair.create(new PathRef(path, dataType), fieldName));
			FieldRef fr = new FieldRef(PROJ_EXPR_INPUT, projectedExprs.size()-1, dataType);
			pathToFieldRef.put(path, fr);
			return fr;
		}
	}

    /**
     * Parse mappings into a set of triples maps. The mappings must use JSON or GraphQL as the source.
     * @return a pair of the mapping namespaces and the set of triples maps
     */
    public static Pair<Namespaces, Set<TriplesMap>> parseMappings(final MongoCalciteConfig calciteConfig, String mappings) {
        QueryParserImpl svp = new QueryParserImpl();
        // Relative names in the mappings resolve against "tag:drasator:api:".
        Pair<Namespaces, List<DatasourceMapping>> parseRes = svp.parseDatasourceMappings(mappings, "tag:drasator:api:");
        Namespaces namespaces = parseRes.first();
        List<DatasourceMapping> rawMappings = parseRes.second();

        // Any source model other than JSON or GraphQL is rejected with MalformedQuery.
        Function<DatasourceMapping, JsonVgMapping> parseSource = mapping -> {
            switch(mapping.getSourceModel()) {
                case JSON:
                    return JsonVgMappingParser.parse(mapping);
                case GRAPHQL:
                    return GraphQlVgMappingParser.parse(mapping);
                default:
                    throw new MalformedQuery("SMS2 mappings for MongoDB must use JSON or GraphQL sources");
            }
        };

        // When collStats gives no numeric count, the size falls back to 1e6 and a warning is
        // logged.
        LoadingCache<String, Double> collSizes = CacheBuilder.newBuilder().build(new CacheLoader<String, Double>() {
            @Override
            public Double load(String collName) {
                final MongoDatabase mongoClient = calciteConfig.getMongoDatabase();
                Document collStats = mongoClient.runCommand(new Document("collStats", collName));
                Object count = collStats.get("count");
                if (count instanceof Number) {
                    return ((Number) count).doubleValue();
                }
                else {
                    LOGGER.warn("Unable to determine collection size for " + collName);
                    return 1e6;
                }
            }
        });

        // Guava delivers checked loader failures as ExecutionException, which is wrapped here;
        // unchecked ones arrive as UncheckedExecutionException and pass through.
        Function<String, Double> getCollSize = collName -> {
            try {
                return collSizes.get(collName);
            }
            catch (ExecutionException ex) {
                throw new DrasatorException(ex);
            }
        };

        // Each mapping gets its own RelBuilderContext, and the triples maps of all mappings are
        // merged into one set.
        Set<TriplesMap> triplesMaps = rawMappings.stream()
            .map(parseSource)
            .map(jsonMapping -> {
                return new MongoMappingsParser
                    (calciteConfig.newRelBldCtx(),
                    jsonMapping,
                    getCollSize.apply(jsonMapping.getCollectionName())
                )
                    .mTriplesMaps
                    ;
            })
            .flatMap(Collection::stream)
            .collect(Collectors.toSet())
            ;

        return Pair.create(namespaces, triplesMaps);
    }


	/**
	 * Orders bound variables first, by their expression text, then unbound variables by path, then
	 * constants by value text.
	 */
	private int compare(QueryTerm t1, QueryTerm t2) {
		if (t1.isVariable() && t2.isVariable()) {
			Expression e1 = mVarToBindExpr.apply(t1.getName());
			Expression e2 = mVarToBindExpr.apply(t2.getName());
			if (e1 != null && e2 != null) {
				return e1.toString().compareTo(e2.toString());
			}
			else if (e1 != null) {
				return -1;
			}
			else if (e2 != null) {
				return 1;
			}
			else {
				//Order by the path of t1 and t2
				Iterable<? extends Comparable> path1 = mVarToPath.apply(t1.getName());
				Iterable<? extends Comparable> path2 = mVarToPath.apply(t2.getName());
				// Paths compare element by element, and a path that is a prefix of another sorts
				// first.
				return Ordering.natural().lexicographical().compare(path1, path2);
			}
		}
		else if (t1.isConstant()) {
			if (t2.isVariable()) {
				return 1;
			}
			// This branch is reached only when both terms are constants, and their values are
			// compared as strings.
			return ((Object) t1.getValue().value()).toString().compareTo(((Object) t2.getValue().value()).toString());
		}
		else {
			// Here t1 is a variable and t2 is not, so the variable sorts first.
			return -1;
		}
	}
}
