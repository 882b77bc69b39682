package com.selrobex.drasator.graphql;

import com.selrobex.drasator.JsonQueryPlan;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.IndexQuery;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import graphql.ExecutionResult;
import graphql.ExecutionResultImpl;
import graphql.language.Node;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;

public class GraphQL {

	public static ExecutionResult execute(String theQuery, Map<String, Object> theVariables, DatabaseConnection theConn, GraphQLSchema theSchema, long limit, long timeout) {
		// Declared outside the try so the generic error message can append the generated SPARQL
		// whenever translation got far enough to produce it.
		QueryTranslator translator = null;
		try {
			// Compile the gql query into sparql
			translator = new QueryTranslator(theQuery, theConn.getNamespaces(), new GraphQLExecutionContext().schema(theSchema).resultLimit(limit).dataset(theConn.getMetadata().get(GraphQLOptions.DATA_GRAPHS)));
			if (translator.isIntrospection()) {
				// Do an introspection query
				if (theSchema == null) {
					throw newException(null, "Cannot execute introspection query, no schema specified");
				}
				// Introspection queries never touch the database; graphql-java answers them from
				// the schema alone, which is why a schema is required here.
				return graphql.GraphQL.newGraphQL(theSchema).build().execute(theQuery);
			}
			// Execute the sparql query
			Query<SelectQueryResult> aExecutableQuery = toExecutableQuery(translator, theVariables, theConn);
			aExecutableQuery.timeout(timeout);
			// The result is closed on every exit, including when translation of the rows throws.
			try (SelectQueryResult aResult = aExecutableQuery.execute()) {
				// Translate the sparql result back into graphql result
				return translate(aResult, translator, translator.getLimit());
			}
		}
		catch (GraphQLWrappedException e) {
			// Wrap the GraphQL errors
			return new ExecutionResultImpl(e.getErrors());
		}
		catch (Exception e) {
			// Wrap the generic error
			return new ExecutionResultImpl(GraphQLGenericError.create("Error executing query: " + e + (translator == null ? "" : "\n" + translator.getQuery())));
		}
	}

	public static ExecutionResult explain(String theQuery, Map<String, Object> theVariables, DatabaseConnection theConn, GraphQLSchema theSchema) {
		// Compile the gql query into sparql
		QueryTranslator translator = new QueryTranslator(theQuery, theConn.getNamespaces(), new GraphQLExecutionContext().schema(theSchema).dataset(theConn.getMetadata().get(GraphQLOptions.DATA_GRAPHS)));
		// Removed before binding because every remaining entry must be a declared query variable,
		// and toExecutableQuery would reject this one. Only an explicit false gives the raw text
		// plan; null or true gives JSON.
		Boolean explainAsJson = (Boolean)theVariables.remove("@explainAsJson");
		// Prepare the sparql query without executing it
		Query<SelectQueryResult> aExecutableQuery = toExecutableQuery(translator, theVariables, theConn);
		Map<String, Object> aData = Maps.newHashMap();
		String aSparql = translator.getQuery();
		// Text before the first "SELECT" in the generated query is dropped from the reported
		// SPARQL.
		aData.put("sparql", aSparql.substring(aSparql.indexOf("SELECT")));
		aData.put("fields", translator.getProps());
		if (!aExecutableQuery.getParameters().isEmpty()) {
			// the values as written, as a JSON object of strings: the values themselves have no JSON form
			aData.put("arguments", Maps.transformValues(aExecutableQuery.getParameters(), String::valueOf));
		}
		String aSparqlExplain = aExecutableQuery.explain();
		if (explainAsJson != null && !explainAsJson) {
			aData.put("plan", aSparqlExplain);
		}
		else {
			try {
				aData.put("plan", JsonQueryPlan.renderAsJson(aSparqlExplain));
			}
			catch (JSONException e) {
				aData.put("plan", String.format("Error creating JSON: %s", e.getMessage()));
			}
		}
		return new ExecutionResultImpl(aData, Lists.newArrayList());
	}

	public static Query<SelectQueryResult> toExecutableQuery(QueryTranslator translator, Map<String, Object> theVariables, DatabaseConnection theConn) {
		String aSparql = translator.getQuery();
		IndexQuery<SelectQueryResult> aExecutableQuery = theConn.select(aSparql, "http://api.drasator.com/");
		if (theVariables != null) {
			for (Entry<String, Object> aEntry : theVariables.entrySet()) {
				String aVar = aEntry.getKey();
				Object aVal = aEntry.getValue();
				// Every supplied variable must be declared in the GraphQL query; an unknown name
				// throws, which execute reports as a generic error.
				if (!translator.getVarDefinitions().containsKey(aVar)) {
					throw new IllegalArgumentException("Variable '" + aVar + "' is not defined in the query");
				}
				aExecutableQuery.parameter(aVar, GraphQLUtil.translateJavaValue(aVal));
			}
		}
		// a declared variable that is not supplied takes its default value, if it has one
		translator.getVarDefinitions().values().stream()
		          .filter(aDefn -> aDefn.getDefaultValue() != null && (theVariables == null || !theVariables.containsKey(aDefn.getName())))
		          .forEach(aDefn -> aExecutableQuery.parameter(aDefn.getName(), GraphQLUtil.translateGraphQLValue(aDefn.getDefaultValue())));
		return aExecutableQuery;
	}

	/**
	 * Groups rows into one object per distinct root resource. The translator's offset and theLimit
	 * count the roots.
	 */
	public static ExecutionResult translate(SelectQueryResult theResult, QueryTranslator theTranslator, long theLimit) {
		Map<String, Map<String, String>> propNames = theTranslator.getProps();
		Map<String, Map<String, Object>> map = Maps.newHashMap();
		// Linked so roots come out in the order their first row appeared.
		Map<Resource, Map<String, Object>> roots = Maps.newLinkedHashMap();
		// The roots skipped by the offset, whose later rows are skipped as well.
		Set<Resource> skipped = Sets.newHashSet();
		// Add each variable to the data
		String rootVar = theTranslator.getRootVar();
		// A limit of -1 (GraphQLOptions.DEFAULT_LIMIT's default) means unlimited.
		while (theResult.hasNext()) {
			BindingSet binding = theResult.next();
			Resource root = (Resource)binding.get(rootVar);
			if (!roots.containsKey(root)) {
				if (skipped.contains(root) || skipped.size() < theTranslator.getOffset()) {
					skipped.add(root);
					continue;
				}
				if (theLimit != -1 && roots.size() >= theLimit) {
					continue;
				}
				// Nodes are keyed by variable name plus value, so the same resource bound to the
				// same variable in several rows shares one map.
				Map<String, Object> rootMap = getOrCreate(map, rootVar + "_" + root);
				roots.put(root, rootMap);
			}
			for (Map.Entry<String, Map<String, String>> subjEntry : propNames.entrySet()) {
				String subjVar = subjEntry.getKey();
				Resource subj = (Resource)binding.get(subjVar);
				if (subj != null) {
					// Collect the properties of this subject
					Map<String, Object> subjProps = getOrCreate(map, subjVar + "_" + subj);
					for (Entry<String, String> objEntry : subjEntry.getValue().entrySet()) {
						String objVar = objEntry.getKey();
						Value obj = binding.get(objVar);
						if (obj != null) {
							String prop = objEntry.getValue();
							GraphQLType type = theTranslator.getTypes().get("?" + objVar);
							Object val;
							// A non-literal value becomes a nested object map, shared across rows,
							// that later rows keep filling.
							if (obj instanceof Literal || theTranslator.isLiteral(objVar)) {
								val = theTranslator.translateValue(obj, GraphQLUtil.getBaseType(type));
							}
							else {
								val = getOrCreate(map, objVar + "_" + obj);
							}
							Object prevVal = subjProps.putIfAbsent(prop, val);
							// A property turns into a list when the schema says so, or when a
							// second, different value shows up. Example: "a" then "b" gives ["a",
							// "b"], while "a" twice stays the scalar "a".
							// Objects are told apart by identity: two nodes may have equal fields, or none yet.
							boolean isList = GraphQLTypeUtil.unwrapNonNull(type) instanceof GraphQLList || (prevVal != null && (val instanceof Map ? prevVal != val : !prevVal.equals(val)));
							if (isList) {
								List<Object> multipleValues;
								if (prevVal instanceof List) {
									multipleValues = (List<Object>)prevVal;
								}
								else {
									multipleValues = Lists.newArrayList();
									if (prevVal != null) {
										multipleValues.add(prevVal);
									}
									subjProps.put(prop, multipleValues);
								}
								// Repeated rows from joins would otherwise add the same value to
								// the list more than once.
								if (val instanceof Map ? multipleValues.stream().noneMatch(v -> v == val) : !multipleValues.contains(val)) {
									multipleValues.add(val);
								}
							}
						}
					}
				}
			}
		}
		Collection<Map<String, Object>> result = roots.values();
		Object data = Lists.newArrayList(result);
		return new ExecutionResultImpl(data, Lists.newArrayList());
	}

	private static GraphQLWrappedException newException(Node locationObj, String template, Object... args) {
		return GraphQLWrappedException.create(locationObj, String.format(template, args));
	}


	/**
	 * Returns the map stored under res, creating and registering an empty insertion-ordered map on
	 * first use.
	 */
	private static <T,K,V> Map<K, V> getOrCreate(Map<T, Map<K,V>> map, T res) {
		Map<K, V> result = map.get(res);
		if (result == null) {
			result = Maps.newLinkedHashMap();
			map.put(res, result);
		}
		return result;
	}

}
