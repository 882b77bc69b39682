/*
 * Serializes a triples map as an SQL datasource mapping. The constructor first flattens the map so
 * that its subject, predicate and object term maps all read from one relational query with a
 * minimal projection. The inherited serializer then gets field names from that query's row type,
 * and gets the source query as SQL generated by the dialect. Flattening binds each term map that
 * references fields to a numbered variable, projects, and then finds each rewritten term map again
 * by its number.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.DatasourceMappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.SetMultimap;
import com.drasator.stark.Namespaces;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

public class SqlMappingSerializer extends DatasourceMappingSerializer {
	private final VegaSqlDialect mDialect;
	private final boolean mCharsetHandling;

	public SqlMappingSerializer(TriplesMap triplesMap, RelBuilderContext relBldCtx, boolean charsetHandling,
	                            Namespaces namespaces) {
		// Flattening runs before the superclass sees the map, so the field indexes used later
		// refer to the projected row.
		super(flattenQuery(relBldCtx, triplesMap), namespaces);
		mDialect = relBldCtx.getDialect();
		mCharsetHandling = charsetHandling;
	}

	@Override
	protected String getInputFieldRefVarName(FieldRef fieldRef) {
		// Any input index other than 0 throws IllegalArgumentException.
		Preconditions.checkArgument(
				fieldRef.getInput() == 0, "Field names not available for multi-input RelQuery");
		// The field index selects a name from the flattened query's row type.
		return mTriplesMap.getQuery().getRelNode().getRowType().getFieldNames().get(fieldRef.getField());
	}

	@Override
	protected DatasourceMapping.Model getModel() {
		return DatasourceMapping.Model.SQL;
	}

	@Override
	protected String getSourceQuery() {
		// The charset flag from the constructor goes straight to the dialect's SQL generator.
		return mDialect.generateSql(mTriplesMap.getQuery().getRelNode(), mCharsetHandling);
	}

	/**
	 * Get {@link TriplesMap} (virtual view definition) by flattening subject, predicate and object map
	 * queries such that their execution and projection is done in one SQL query.
	 *
	 * First bind all term maps in the triples map and collect resulting query.
	 * Second, project minimum fields needed for all term maps just obtained.
	 * Third, look up the final term maps (for subject, predicate, etc.)
	 */
	public static TriplesMap flattenQuery(RelBuilderContext relBldCtx, TriplesMap tm) {
		RelQuery query = tm.getQuery();
		// Starts at 0 and advances once per bound term map. For example, a subject with fields
		// gets 0, a constant predicate is skipped, and its object gets 1.
		MutableInt varCounter = new MutableInt();
		// Records the variable index each original term map was bound to, so its rewritten form
		// can be found after projection.
		Map<PrimitiveTermMap, Integer> oldBindingsToVarMap = new HashMap<>();
		query = bindTermMap(query, varCounter, tm.getSubjectMap(), oldBindingsToVarMap);
		// Groups object maps under their predicate; both binding and lookup walk this same view.
		final Map<PrimitiveTermMap, Collection<PrimitiveTermMap>>
				poMap = tm.getPredicateObjectMaps().asMap();
		for (PrimitiveTermMap predicateTermMap : poMap.keySet()) {
			query = bindTermMap(query, varCounter, predicateTermMap, oldBindingsToVarMap);
			Collection<PrimitiveTermMap> objectTermMaps = poMap.get(predicateTermMap);
			for (PrimitiveTermMap objectTermMap : objectTermMaps) {
				query = bindTermMap(query, varCounter, objectTermMap, oldBindingsToVarMap);
			}
		}
		// The bindings are copied into an immutable snapshot for the projected query.
		SimpleRelQuery simpleRelQuery = new SimpleRelQuery(
						relBldCtx, query.getRelNode(), ImmutableMap.copyOf(query.getVarBindings()));
		// Keeps only the fields needed by the bound term maps; the result's bindings stay keyed by
		// the same variable indexes.
		RelQuery queryWithProjection = relBldCtx.addMinimalProjection(simpleRelQuery);
		ImmutableMap<Integer, TermMap> bindingsAfterProjection = queryWithProjection.getVarBindings();
		PrimitiveTermMap newSubjectMap = lookupTermMap(
				oldBindingsToVarMap, bindingsAfterProjection, tm.getSubjectMap());
		// A set multimap drops duplicate predicate–object pairs and does not keep insertion order.
		SetMultimap<PrimitiveTermMap, PrimitiveTermMap> newPoms = HashMultimap.create();
		for (PrimitiveTermMap predicateTermMap : poMap.keySet()) {
			PrimitiveTermMap newPredicateMap = lookupTermMap(
					oldBindingsToVarMap, bindingsAfterProjection, predicateTermMap);
			Collection<PrimitiveTermMap> objectTermMaps = poMap.get(predicateTermMap);
			for (PrimitiveTermMap objectTermMap : objectTermMaps) {
				PrimitiveTermMap newObjectMap = lookupTermMap(
						oldBindingsToVarMap, bindingsAfterProjection, objectTermMap);
				newPoms.put(newPredicateMap, newObjectMap);
			}
		}

		return new TriplesMap(queryWithProjection, newSubjectMap, newPoms);
	}

	private static PrimitiveTermMap lookupTermMap(Map<PrimitiveTermMap, Integer> oldBindingsToVarMap,
	                                              ImmutableMap<Integer, TermMap> newVarBindings,
	                                              PrimitiveTermMap primitiveTermMap) {
		// Term maps without field references were never bound, so they are returned as-is.
		if (primitiveTermMap.getFieldRefs().isEmpty()) {
			return primitiveTermMap;
		}
		// If the same term map was bound twice, the map holds only its last index, and that
		// binding is used.
		TermMap termMap = newVarBindings.get(oldBindingsToVarMap.get(primitiveTermMap));
		return (PrimitiveTermMap) termMap;
	}

	private static RelQuery bindTermMap(RelQuery query, MutableInt mutableVar, PrimitiveTermMap termMap,
	                                           Map<PrimitiveTermMap, Integer> bindingToVarMap) {
		if (termMap.getFieldRefs().isEmpty()) {
			return query;
		}
		// Returns the current counter value and then advances it, so indexes are unique within one
		// flattening.
		int varIndex = mutableVar.getAndIncrement();
		bindingToVarMap.put(termMap, varIndex);
		// An empty result from bind becomes an IllegalArgumentException with no message.
		return query.bind(varIndex, termMap, true).orElseThrow(IllegalArgumentException::new);
	}
}
