package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helper methods for performing common, re-usable translations
 */
public class VirtualTranslations {

	/**
	 * <p>Checks if the projection specified by {@code theNode} can be implemented as an in-memory map rename, and if so returns a relation
	 * with that projection applied.</p>
	 *
	 * <p>In-memory renaming is possible when the following conditions are met: </p>
	 * <ul>
	 *     <li>{@code theNode}'s projection is not multiplexed</li>
	 *     <li>All {@link ProjectionElement}s in {@code theNode} are simple variable mappings</li>
	 * </ul>
	 *
	 * <p>Variables which {@code theArg} does not bind to a term map are left out of the resulting bindings.</p>
	 *
	 * @param theRelBldCtx  the relational build context for any created relations
	 * @param theNode       the complete node to translate
	 * @param theArg        the relation corresponding to {@code theNode}'s argument
	 * @return {@code null} if {@code theNode}'s projection cannot be implemented as an in-memory rename, otherwise an
	 * implementation of the {@code theNode}'s argument relation with an in-memory projection applied
	 */
	public static SimpleRelQuery translateProjectionOfVars(RelBuilderContext theRelBldCtx,
	                                                       ProjectionPlanNode theNode,
	                                                       RelQuery theArg) {
		// If multiplexed require helper functions, so just punt
		if (theNode.getProjection().isMultiplexed()) {
			// Returning null tells the caller this projection cannot be done as a plain rename, so
			// it must be translated some other way.
			return null;
		} else {
			// since the projection is not multiplexed, use last available projection expr
			final ProjectionExpression proj = Iterables.getLast(theNode.getProjection());

			// check for all variables. anything else requires a helper function
			if (Streams.stream(proj)
			           .allMatch(el -> el.getProjectionSource() instanceof Variable)) {
				// attempt to map every element onto a term map
				final Map<Integer, TermMap> newBindings =
					Streams.stream(proj)
					       .map(el -> Pair.create(el.getProjectionTarget(),
					                              el.getProjectionSource()))
					       .map(Pair.liftOverSecond((Expression e) -> ((Variable) e).getName()))
					       .map(Pair.liftOverSecond(theArg.getVarBindings()::get))
					       .filter(p -> p.second != null)
					       .collect(Pair.toMap());

				// compute all variables that are known to have non-null values. this relies upon all projections being simple bindings
				// (since checked to be case earlier), and adds the target to the resulting set if the source is already known to be non-null
				final Set<Integer> assuredVars = Streams.stream(proj)
				                                        .flatMap(el -> {
					                                        final Expression src = el.getProjectionSource();
					                                        // The instanceof test always passes here because
					                                        // allMatch above already required Variable sources.
					                                        // A target is assured only when its source is
					                                        // assured in theArg; for example, with ?a assured,
					                                        // ?a AS ?b adds ?b.
					                                        if (src instanceof Variable && theArg.getAssuredVars().contains(((Variable) src).getName())) {
						                                        // Projection targets that are not listed here may
						                                        // still be bound, but they are not promised to be
						                                        // non-null.
						                                        return Stream.of(el.getProjectionTarget());
					                                        } else {
						                                        return Stream.empty();
					                                        }
				                                        })
				                                        .collect(Collectors.toSet());

				// create and return the resulting simple rel query from the mappings
				return new SimpleRelQuery(theRelBldCtx,
				                          theArg.getRelNode(),
				                          newBindings,
				                          assuredVars);
			} else {
				// A source that is any expression other than a variable cannot be applied as a key
				// rename of the existing bindings, so no relation is returned.
				return null;
			}
		}
	}
}
