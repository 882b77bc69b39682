package com.selrobex.drasator.plan;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.security.ActionType;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.function.Predicate;

/**
 * Convenience methods for obtaining different, often-used, GraphFilter instances.
 */
public final class GraphFilters {

	private GraphFilters() {
		// This class holds only static factories; the constructor throws even if it is reached by
		// reflection.
		throw new AssertionError();
	}

	/**
	 * Creates a GraphFilter which only allows access to the default graph
	 */
	public static GraphFilter defaultOnly() {
		return OnlyDefaultGraph.Instance;
	}

	/**
	 * Returns a GraphFilter which allows access to any graph
	 */
	public static GraphFilter allowAll() {
		return FilterNone.Instance;
	}

	/**
	 * Returns a GraphFilter which allows access to no graphs
	 */
	public static GraphFilter allowNone() {
		return FilterAll.Instance;
	}

	/**
	 * Returns a {@link Predicate} which returns true for only those graphs in which the given filter can access in the given action
	 */
	public static Predicate<Resource> filter(GraphFilter theFilter, ActionType theAction) {
		return input -> theFilter.canAccess(theAction, input);
	}

	/**
	 * A GraphFilter which only allows access to the default graph
	 */
	private enum OnlyDefaultGraph implements GraphFilter {
		/**
		 * Stateless enum singleton, shared by every caller.
		 */
		Instance;

		@Override
		public boolean canAccess(ActionType theAction, Resource theURI) {
			return Values.isDefaultGraph(theURI);
		}

		@Override
		public Iterable<Resource> hasAccessTo(ActionType theAction) {
			return ImmutableSet.of(Contexts.DEFAULT);
		}

		@Override
		public String toString() {
			return "Default Graph Only";
		}
	}

	/**
	 * A GraphFilter which allows access to any graph
	 */
	private enum FilterNone implements GraphFilter {
		Instance;

		@Override
		public boolean canAccess(ActionType theAction, Resource theURI) {
			return true;
		}

		@Override
		public Iterable<Resource> hasAccessTo(ActionType theAction) {
			// Returns the ALL wildcard instead of a list; GraphMapper expands it into concrete
			// graph names.
			return ImmutableSet.of(Contexts.ALL);
		}

		@Override
		public boolean isAllowAll() {
			// Makes GraphMapper.filterAware return the mapper unchanged, without any per-graph
			// checks.
			return true;
		}

		@Override
		public String toString() {
			return "Allow All";
		}
	}

	/**
	 * A GraphFilter which allows access to no graphs
	 */
	private enum FilterAll implements GraphFilter {
		Instance;

		@Override
		public boolean canAccess(ActionType theAction, Resource theURI) {
			return false;
		}

		@Override
		public Iterable<Resource> hasAccessTo(ActionType theAction) {
			// With an empty access list, every wildcard graph name expands to nothing.
			return ImmutableSet.of();
		}

		@Override
		public String toString() {
			return "Allow None";
		}
	}
}
