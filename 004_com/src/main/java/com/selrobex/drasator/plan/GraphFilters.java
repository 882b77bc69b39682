/*
 * Supplies three fixed GraphFilter singletons: one permits every graph, one permits none and one
 * permits only the default graph. An adapter also turns any filter into a Predicate for a fixed
 * action. Each singleton is a one-constant enum, and none of them looks at the action type.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.security.ActionType;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.function.Predicate;

/**
 * A collection of {@code GraphFilter} instances.
 *
 *
 */
public final class GraphFilters {

    /**
     * Throws, so the class cannot be instantiated even reflectively.
     */
    private GraphFilters() {
        throw new AssertionError();
    }

    /**
     * Returns the filter that accepts every context and reports Contexts.ALL as its accessible
     * set.
     */
    public static GraphFilter allowAll() {
        return FilterNone.Instance;
    }

    /**
     * Returns the filter that rejects every context and reports an empty accessible set.
     */
    public static GraphFilter allowNone() {
        return FilterAll.Instance;
    }

    public static GraphFilter defaultOnly() {
        return OnlyDefaultGraph.Instance;
    }

    /**
     * The returned predicate calls canAccess on each test, always with the action bound here.
     */
    public static Predicate<Resource> filter(final GraphFilter theFilter, final ActionType theAction) {
        return input -> theFilter.canAccess(theAction, input);
    }

    private enum OnlyDefaultGraph implements GraphFilter {
        Instance;

        @Override
        public boolean canAccess(ActionType theAction, Resource theURI) {
            return Values.isDefaultGraph(theURI);
        }

        @Override
        public Iterable<Resource> hasAccessTo(ActionType theAction) {
            return ImmutableSet.of(Contexts.DEFAULT);
        }

        public String toString() {
            return "Default Graph Only";
        }
    }

    private enum FilterNone implements GraphFilter {
        Instance;

        @Override
        public boolean canAccess(ActionType theAction, Resource theURI) {
            return true;
        }

        @Override
        public Iterable<Resource> hasAccessTo(ActionType theAction) {
            return ImmutableSet.of(Contexts.ALL);
        }

        public String toString() {
            return "Allow All";
        }
    }

    private enum FilterAll implements GraphFilter {
        Instance;

        @Override
        public boolean canAccess(ActionType theAction, Resource theContext) {
            return false;
        }

        @Override
        public Iterable<Resource> hasAccessTo(ActionType theAction) {
            return ImmutableSet.of();
        }

        public String toString() {
            return "Allow None";
        }
    }
}
