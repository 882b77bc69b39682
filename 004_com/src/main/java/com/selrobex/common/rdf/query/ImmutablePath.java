/*
 * Holds an ordered list of edges plus optional bindings before the first and after the last edge,
 * and derives the path's start and end from its edges. The weight defaults to the edge count and
 * takes no part in equals or hashCode.
 */
package com.selrobex.common.rdf.query;

import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;

import java.util.List;
import java.util.Objects;

/**
 * A path through the graph which encodes interim node information via bindings
 *
 *
 */
public class ImmutablePath implements Path {
		private static final BindingSet NO_BINDINGS = BindingSets.empty();

		private final List<Edge> mEdges;
		private final Value mWeight;
		private final BindingSet mPathStartBindings;
		private final BindingSet mPathEndBindings;

		public ImmutablePath(final List<Edge> theEdges) {
				this(theEdges, NO_BINDINGS, NO_BINDINGS);
		}

		public ImmutablePath(final List<Edge> theEdges, final BindingSet thePathStartBindings, final BindingSet thePathEndBindings) {
				// The default weight is the number of edges; for example, three edges give the
				// literal 3.
				this(theEdges, Values.literal(theEdges.size()), thePathStartBindings, thePathEndBindings);
		}

		public ImmutablePath(final List<Edge> theEdges, final Value theWeight, final BindingSet thePathStartBindings, final BindingSet thePathEndBindings) {
				mEdges = theEdges;
				mWeight = theWeight;
				mPathStartBindings = thePathStartBindings;
				mPathEndBindings = thePathEndBindings;
		}

		@Override
		public BindingSet getPathStartBindings() {
				return mPathStartBindings;
		}

		@Override
		public BindingSet getPathEndBindings() {
				return mPathEndBindings;
		}

		@Override
		public Value getStart() {
				// The edge list must not be empty: with no edges, get(0) here and get(-1) in
				// getEnd throw IndexOutOfBoundsException.
				return mEdges.get(0).getStart();
		}

		@Override
		public Value getEnd() {
				return mEdges.get(mEdges.size() - 1).getEnd();
		}

		@Override
		public List<Edge> getEdges() {
				return mEdges;
		}

		public Value getWeight() {
				return mWeight;
		}

		@Override
		public boolean equals(final Object obj) {
				if (this == obj) return true;
				// Any Path implementation can compare equal, since only interface getters are used
				// on the other side.
				if (!(obj instanceof Path)) return false;

				Path that = (Path) obj;

				return Objects.equals(getStart(), that.getStart()) &&
						Objects.equals(getEnd(), that.getEnd()) &&
						Objects.equals(mEdges, that.getEdges()) &&
						Objects.equals(mPathStartBindings, that.getPathStartBindings()) &&
						Objects.equals(mPathEndBindings, that.getPathEndBindings());
		}

		@Override
		public int hashCode() {
				// Uses the same edges and bindings as equals; start and end come from the edges,
				// so leaving them out still gives equal paths the same hash.
				return Objects.hash(mEdges, mPathStartBindings, mPathEndBindings);
		}

		@Override
		public String toString() {
				final StringBuilder aBuilder = new StringBuilder();
				// Yields the start bindings and a space, then the edges separated by a comma and
				// space, then a comma and the end bindings. With no edges the result is empty,
				// even when bindings exist.
				for(int i = 0; i < mEdges.size(); ++i) {
						// output any path start bindings, only for first iter
						if (i == 0 && mPathStartBindings.size() > 0) {
								aBuilder.append(mPathStartBindings).append(" ");
						}
						// output the edge
						aBuilder.append(mEdges.get(i));

						if(i == mEdges.size()-1) {
								if(mPathEndBindings.size() > 0) {
										aBuilder.append(", ").append(mPathEndBindings);
								}
						}
						else {
								aBuilder.append(", ");
						}
				}
				return aBuilder.toString();
		}
}
