/*
 * Binds a triple pattern whose predicate is a variable against one triples map by turning its
 * predicate-object pairs into relational queries. When the object is constant or the map has
 * exactly one pair, the per-pair ConstantPredicateCandidate queries are unioned. Otherwise the
 * subject is bound once on a shared base query, and MultiplexedProjectionBuilder adds freshly
 * named flat variables for each pair's predicate and object, recording which flat variable feeds
 * which query variable. The result is a MultiplexedProjection over that single flat query.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.common.base.ArbitrarySortedMapComparator;
import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.virtual.vega.MultiplexedProjection;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.UnionRelQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public class VariablePredicateCandidate implements MappingCandidate {

	private final TriplesMap mTriplesMap;

	VariablePredicateCandidate(TriplesMap theTriplesMap) {
		mTriplesMap = theTriplesMap;
	}

	private Optional<RelQuery> unionOfPredicates(RelBuilderContext relBldCtx, QueryTerm subj, QueryTerm pred, QueryTerm obj) {
		// Each predicate-object pair is bound as if its predicate were fixed; pairs that cannot
		// match are dropped, and the TreeSet orders the rest and keeps one of any that compare
		// equal.
		SortedSet<RelQuery> queries = mTriplesMap.getPredicateObjectMaps().entries().stream()
				.map(Pair.fromMapEntry())
				.map(Pair.pairBiFunction((predTm, objTm) -> new ConstantPredicateCandidate(mTriplesMap, predTm, objTm)))
				.map(q -> q.bindQuery(relBldCtx, subj, pred, obj))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toCollection(TreeSet::new));
		// No matching pair yields empty rather than an empty union.
		if (queries.size() > 0) {
			return Optional.of(UnionRelQuery.of(relBldCtx, queries));
		} else {
			return Optional.empty();
		}
	}

	@Override
	public Optional<? extends RelQuery> bindQuery(RelBuilderContext relBldCtx, QueryTerm subj, QueryTerm pred, QueryTerm obj) {
		// Callers must pass a variable predicate; a constant one throws here.
		Preconditions.checkArgument(pred.isVariable());
		if (obj.isConstant()) { //obj is constant
			return unionOfPredicates(relBldCtx, subj, pred, obj);
		} else if (mTriplesMap.getPredicateObjectMaps().size() == 1) { // obj is variable, only one predicate
			return unionOfPredicates(relBldCtx, subj, pred, obj);
		}
		// Last-ditch effort
		// At this point, we know obj is a variable
		// We know we are dealing with multiple predicates.

		ImmutableSet.Builder<Integer> directVars = ImmutableSet.builder();

		// Starts from the thread-local base query of this triples map, so each pair later binds
		// onto the same rows.
		Optional<? extends RelQuery> initialQuery = Optional.of(MappingCandidate.getThreadLocal(relBldCtx, mTriplesMap));
		if (subj.isConstant()) {
			initialQuery = initialQuery.flatMap(q -> q.constrain(mTriplesMap.getSubjectMap(), subj.getValue().value()));
		}
		else if (subj instanceof EmbeddedTriplePattern) {
			// A quoted-triple subject can only match a map whose subject is itself a statement.
			if (mTriplesMap.getSubjectMap().getType() != TermMap.TermMapType.STATEMENT)
				return Optional.empty();

			EmbeddedTriplePattern embeddedTriplePattern = (EmbeddedTriplePattern) subj;
			// Variable names inside the quoted triple are recorded as direct, like a plain subject
			// variable.
			embeddedTriplePattern.getArgs().stream()
					.map(QueryTerm.class::cast)
					.filter(QueryTerm::isVariable)
					.map(QueryTerm::getName)
					.forEach(directVars::add);

			StatementTermMap stmtTm = (StatementTermMap)mTriplesMap.getSubjectMap();
			// Each component of the quoted triple is matched against the matching part of the
			// statement term map, and a failure at any step leaves the Optional empty.
			initialQuery = initialQuery.flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getSubject(), stmtTm.getSubjectTermMap()))
					.flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getPredicate(), stmtTm.getPredicateTermMap()))
					.flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getObject(), stmtTm.getObjectTermMap()));
		} else { // At this point subj is a variable
			directVars.add(subj.getName());
			initialQuery = initialQuery.flatMap(q -> q.bind(subj.getName(), mTriplesMap.getSubjectMap()));
		}
		// Returns empty when the subject constraint or binding failed, before any pair is added.
		if (!initialQuery.isPresent()) {
			return Optional.empty();
		}
		MultiplexedProjectionBuilder builder = new MultiplexedProjectionBuilder(relBldCtx, initialQuery.get(), pred.getName(), obj.getName());
		// Pairs are sorted by predicate then object term map, so the suffixes that add assigns
		// come out the same on every call.
		mTriplesMap.getPredicateObjectMaps().entries().stream()
			.sorted(Map.Entry.<PrimitiveTermMap,PrimitiveTermMap>comparingByKey().thenComparing(Map.Entry.comparingByValue()))
			.forEach(Functional.mapEntryBiConsumer(builder::add));
		// Subject variables are passed as direct, so build receives them apart from the per-pair
		// projections.
		return Optional.of(builder.build(directVars.build()));
	}

	@Override
	public Enum order() {
		return MappingCandidate.Implementations.VARIABLE;
	}

	@Override
	public int compareTo(MappingCandidate o) {
		if (o == this) return 0;
		int c = compareOrder(o);
		if (c == 0) {
			// An equal order is taken to mean the other is also a VariablePredicateCandidate; ties
			// are broken by TriplesMap.COMPARATOR.
			VariablePredicateCandidate other = (VariablePredicateCandidate)o;
			return Objects.compare(mTriplesMap, other.mTriplesMap, TriplesMap.COMPARATOR);
		}
		return c;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+" "+mTriplesMap.toString();
	}

	/**
	 * Accumulates one flat query that carries every pair's columns, plus one map per pair from its
	 * flat variables back to the predicate and object variables.
	 */
	private static class MultiplexedProjectionBuilder {
		private final RelBuilderContext mRelBldCtx;
		/**
		 * Rebound on every add, so it grows with each pair.
		 */
		private RelQuery flatQuery;
		private final int predVar;
		private final int objVar;

		/**
		 * Counts how often each derived name was used, so repeated names get a numeric suffix.
		 */
		private final ObjectIntMap<String> varCount = new ObjectIntHashMap<>();
		/**
		 * Each element maps flat variable to query variable for one pair; the TreeSet keeps one of
		 * any maps the comparator treats as equal.
		 */
		private Set<SortedMap<Integer, Integer>> projSet =
				new TreeSet<>(new ArbitrarySortedMapComparator<>());

		private MultiplexedProjectionBuilder(RelBuilderContext relBldCtx, RelQuery initialQuery, int predVar, int objVar) {
			mRelBldCtx = relBldCtx;
			this.flatQuery = initialQuery;
			this.predVar = predVar;
			this.objVar = objVar;
		}

		public MultiplexedProjection build(ImmutableSet<Integer> directVars) {
			return new MultiplexedProjection(mRelBldCtx, flatQuery, directVars, projSet);
		}

		public void add(PrimitiveTermMap predTm, PrimitiveTermMap objTm) {
			SortedMap<Integer, Integer> flatVarToProjVar = new TreeMap<>();
			String predName;
			// The suffix comes from the predicate: an IRI constant's local name, a column's name
			// or a template's first column; any other kind throws.
			switch (predTm.getType()) {
				case CONSTANT:
					predName = ((IRI)((ConstantTermMap)predTm).getConstant()).localName();
					break;
				case COLUMN:
					predName = ((ColumnTermMap)predTm).getColumn().getName();
					break;
				case TEMPLATE:
					predName = ((TemplateTermMap)predTm).getTemplate().getColumnName(0);
					break;
				default:
					throw new IllegalArgumentException();
			}
			BiConsumer<Integer, PrimitiveTermMap> bind = (var, tm) -> {
				String flatVarName = mRelBldCtx.getVarName(var);
				// For query variable "p" and predicate "knows", the first use gives "p_knows", the
				// second "p_knows_1" and the third "p_knows_2".
				String varName = flatVarName + "_" + predName;
				if (varCount.containsKey(varName)) {
					int count = varCount.get(varName);
					varCount.put(varName, count+1);
					varName += "_" + count;
				} else {
					varCount.put(varName, 1);
				}
				// Registers the new name with the builder context and gets its integer id.
				int flatVar = mRelBldCtx.addVar(varName);
				flatVarToProjVar.put(flatVar, var);
				// The binding is assumed to succeed; get() throws if it returns empty.
				flatQuery = flatQuery.bind(flatVar, tm, true).get();
			};
			bind.accept(predVar, predTm);
			bind.accept(objVar, objTm);
			// Each pair adds a map with two entries, predicate and object, since the two derived
			// names always differ.
			projSet.add(flatVarToProjVar);
		}
	}
}
