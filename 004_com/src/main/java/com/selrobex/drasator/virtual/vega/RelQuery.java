package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableMap;
import com.drasator.stark.Value;

import java.util.Optional;
import java.util.Set;

import org.apache.calcite.rel.RelNode;

/**
 * A RelQuery is a combination of a relation (RelNode) and optional bindings over the relation's fields
 */
public interface RelQuery extends Comparable<RelQuery> {
	/**
	 * The relation whose fields the bindings refer to by index.
	 */
	RelNode getRelNode();

	/**
	 * Field index mapped to the TermMap bound over that field.
	 */
	ImmutableMap<Integer, TermMap> getVarBindings();

	/* Is this a Query that is _definitely_ empty/False (and if not is don't know) */
	default boolean isEmpty() { return isEmptyGuaranteed(); }

	/* Is this a Query that is _definitely_ empty/False (and if not is don't know) */
	boolean isEmptyGuaranteed();

	/**
	 * Combine an existing TermMap over multiple fields with a TermMap computed over this RelQuery (conjunctive
	 * constraint), such that each of those resultant query-fields are bound to (w/ the combined TermMap), to yield the resultant RelQuery
	 * E.g., if this query is a table with columns (a,b), and the termMap is also over (a,b) the result as a conjunctive, RelQuery will
	 * constrain the values of a,b to valid combinations that exist in the table. NOTE: in cases where only *some* of the column positions
	 * in the combined term map are matched to these query fields - the resulting Query must be left intact
	 *
	 * @param index the index of the field
	 * @param partTMap the partial term map indicating the field in the combined term map
	 * @param strict setting indicates how to handle cases where the partTMap bind onto the query fields are incomplete
	 * @return Optional.empty if no additional constraints are needed / resulting Query is empty, otherwise the resultant query
	 */
	public Optional<RelQuery> bind(int index, TermMap partTMap, boolean strict);

	/**
	 * Shorthand for strict=false For cases when partTMap binds onto all fields, this is same thing as strict=true
	 *
	 * @param index the index of the field
	 * @param partTMap the partial term map indicating the field in the combined term map
	 * @return the result of binding with strict=false
	 */
	public default Optional<RelQuery> bind(int index, TermMap partTMap) {
		return bind(index, partTMap, false);
	}

	/**
	 * Returns a query without the binding at the given field index.
	 */
	public RelQuery unbind(int index);

	public RelQuery clearBindings();

	public Optional<RelQuery> constrain(TermMap tmap, Value v);

	public Optional<? extends RelQuery> join(RelQuery other);

	/**
	 * Unless overridden, this is the same as getVarBindings.
	 */
	public default ImmutableMap<Integer, TermMap> getRawVarBindings() {
		return getVarBindings();
	}

	public RelQuery replaceRelNode(RelNode relNode);

	/**
	 * Does this RelQuery produce mutually distinct solutions for the supplied variables To know if solutions for all variables are
	 * distinct, use an empty set
	 *
	 * @param vars the variables to check
	 * @return true if the solutions are distinct for the supplied variables
	 */
	boolean solutionsDistinctForVars(Set<Integer> vars);
}
