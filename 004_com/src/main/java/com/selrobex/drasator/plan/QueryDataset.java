package com.selrobex.drasator.plan;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.eval.QueryDatasetTranslator;
import com.selrobex.drasator.plan.eval.QueryDatasetTranslators;
import com.selrobex.drasator.security.ActionType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Models the dataset which defines the default and named graphs for a query.
 */
public interface QueryDataset {

    /**
     * Return the graphs which form the default graph for this query.
     *
     * @return The set of graph names that form the default graph.
     */
    ImmutableSet<Resource> getDefaultGraphs();

    /**
     * Return the set of named graphs for this dataset.
     *
     * @return The set of named graphs.
     */
    ImmutableSet<Resource> getNamedGraphs();

    /**
     * Return whether or not this query dataset contains the specified named graph.
     *
     * @param theGraph The named graph to test.
     * @return Whether or not the given named graph is in the query dataset.
     */
    boolean containsNamedGraph(final Resource theGraph);


    /**
     * Return whether or not the default graph of this query dataset contains the specified graph.
     *
     * @param theGraph The graph to test.
     * @return Whether or not the given graph is in the default graph of the query dataset.
     */
    boolean containsDefaultGraph(final Resource theGraph);

    /**
     * Return the query graph filtered according to the given filter and access type.
     *
     * @param theFilterr The filter that will be used.
     * @param theActionType The action to apply to the resources for which the user has perms.
     * @return A filtered query dataset.
     */
    QueryDataset filter(final GraphFilter theFilterr, final ActionType theActionType);

    /**
     * Returns {@code true} if this dataset is empty, {@code false} if it has any defined graphs.
     *
     * @return  {@code true} if this dataset is empty, {@code false} if it has any defined graphs.
     */
    default boolean isEmpty() {
        // The dataset is empty only when both the default and the named sets are empty; a wildcard
        // entry counts as a graph.
        return getActiveGraph(QueryDataset.Scope.All).isEmpty();
    }

    /**
     * Return the set of active graphs of the query dataset for the given scope. For {@link Scope#All} this is the
     * union of the default and named graphs.
     *
     * @param theScope The scope of the graphs to return.
     * @return The set of active names.
     */
    default Set<Resource> getActiveGraph(final Scope theScope) {
        // A null scope throws NullPointerException from the switch itself.
        switch(theScope) {
            case All:
                // Guava returns an unmodifiable live view of the two sets, not a copy.
                return Sets.union(getDefaultGraphs(), getNamedGraphs());
            case Default:
                return getDefaultGraphs();

            case Named:
                return getNamedGraphs();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Whether or not the given {@code theResource} is contained in the dataset for the given {@code theScope}.
     *
     * @param theResource   the resource to check
     * @param theScope      the scope to check
     * @return whether the resource is contained in the dataset for the scope
     */
    default boolean contains(final Resource theResource, final QueryDataset.Scope theScope) {
        // A null scope throws NullPointerException here as well.
        switch (theScope) {
            case All:
                return containsDefaultGraph(theResource) || containsNamedGraph(theResource);
            case Named:
                return containsNamedGraph(theResource);
            case Default:
                return containsDefaultGraph(theResource);
            default:
                return false;
        }
    }

    /**
     * The scope of graphs within a dataset.
     */
    enum Scope {
        Default,
        Named,
        All;

        /**
         * This maps a graph term to the scope it searches. No term gives Default, the all-graphs
         * constant gives All, the default-graph constant gives Default, and any other constant or
         * any variable gives Named.
         */
        public static Scope of(final QueryTerm theContext) {
            if (theContext != null) {
                if (theContext.isConstant()) {
                    // A constant context must hold a Resource; any other value fails this cast.
                    final Resource aCxt = (Resource) theContext.getValue().value();
                    if (Contexts.isAll(aCxt)) {
                        return QueryDataset.Scope.All;
                    }
                    else if (Values.isDefaultGraph(aCxt)) {
                        return QueryDataset.Scope.Default;
                    }
                }

                return QueryDataset.Scope.Named;
            }

            return QueryDataset.Scope.Default;
        }
    }

    /**
     * Whether any of the graphs is a virtual graph.
     */
    static boolean areVGsInvolved(final Iterable<? extends Resource> theGraphs) {
        return Iterables.any(theGraphs, g -> g.toString().startsWith("virtual://"));
    }

    /**
     * Returns the {@link QueryDatasetTranslator} for this dataset.
     *
     * @return {@link QueryDatasetTranslator}
     */
    QueryDatasetTranslator getTranslator();

    /**
     * Query dataset with no graphs.
     */
    QueryDataset EMPTY = new QueryDataset() {

        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return ImmutableSet.of();
        }

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return ImmutableSet.of();
        }

        @Override
        public boolean containsNamedGraph(final Resource theGraph) {
            return false;
        }

        @Override
        public boolean containsDefaultGraph(final Resource theGraph) {
            return false;
        }

        @Override
        public QueryDataset filter(GraphFilter theFilterr, ActionType theActionType) {
            // There is nothing to restrict, so the same empty instance is returned.
            return this;
        }

        @Override
        public QueryDatasetTranslator getTranslator() {
            return QueryDatasetTranslators.empty();
        }

        @Override
        public String toString() {
            return "Dataset(EMPTY)";
        }
    };

    /**
     * A {@link QueryDataset} for including the union of the named and default graphs.
     */
    QueryDataset ALL = new QueryDataset() {

        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return ImmutableSet.of(Contexts.ALL);
        }

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return ImmutableSet.of(Contexts.NAMED);
        }

        @Override
        public boolean containsNamedGraph(final Resource theGraph) {
            // Every graph except the default graph counts as named; null is not named.
            return theGraph != null && !Values.isDefaultGraph(theGraph);
        }

        @Override
        public boolean containsDefaultGraph(final Resource theGraph) {
            // The default graph here is the union of all graphs, so every graph is in it, null
            // included.
            return true;
        }

        @Override
        public QueryDataset filter(final GraphFilter theFilter, final ActionType theActionType) {
            final QueryDatasetBuilder aBuilder = new QueryDatasetBuilder();

            // By operator precedence this reads as ALL, or else DEFAULT and NAMED together.
            if (theFilter.canAccess(theActionType, Contexts.ALL)
                // have specific access to the default graph and all named graphs
                || theFilter.canAccess(theActionType, Contexts.DEFAULT)
                   && theFilter.canAccess(theActionType, Contexts.NAMED)) {
                return this;
            }
            else {
                // Otherwise each accessible graph joins the default set, and unless it is the
                // default graph it joins the named set too. The builder collapses any wildcards
                // among them.
                theFilter.hasAccessTo(theActionType)
                         .forEach(theGraph -> {
                             aBuilder.defaultGraphs(theGraph);

                             if (!Values.isDefaultGraph(theGraph)) {
                                 aBuilder.namedGraphs(theGraph);
                             }
                         });
            }

            return aBuilder.build();
       }

        @Override
        public QueryDatasetTranslator getTranslator() {
            return QueryDatasetTranslators.all();
        }

        @Override
        public String toString() {
            return "Dataset(ALL)";
        }
    };

    /**
     * Like {@link #ALL}, but virtual graphs are excluded from both the default and the named scope.
     */
    QueryDataset ALL_LOCAL = new QueryDataset() {
        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return ImmutableSet.of(Contexts.LOCAL);
        }

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return ImmutableSet.of(Contexts.NAMED);
        }

        @Override
        public boolean containsNamedGraph(final Resource theGraph) {
            return theGraph != null && !Values.isDefaultGraph(theGraph) && !Values.isVirtual(theGraph);
        }

        @Override
        public boolean containsDefaultGraph(final Resource theGraph) {
            return !Values.isVirtual(theGraph);
        }

        @Override
        public QueryDataset filter(final GraphFilter theFilter, final ActionType theActionType) {
            if (theFilter.canAccess(theActionType, Contexts.ALL)
                || theFilter.canAccess(theActionType, Contexts.DEFAULT)
                   && theFilter.canAccess(theActionType, Contexts.NAMED)) {
                return this;
            }

            // each accessible local graph joins the default set, and the named set unless it is the default graph
            final QueryDatasetBuilder aBuilder = new QueryDatasetBuilder();
            theFilter.hasAccessTo(theActionType)
                     .forEach(theGraph -> {
                         if (Values.isVirtual(theGraph)) {
                             return;
                         }
                         aBuilder.defaultGraphs(theGraph);

                         if (!Values.isDefaultGraph(theGraph)) {
                             aBuilder.namedGraphs(theGraph);
                         }
                     });
            return aBuilder.build();
        }

        @Override
        public QueryDatasetTranslator getTranslator() {
            return QueryDatasetTranslators.all();
        }

        @Override
        public String toString() {
            return "Dataset(ALL LOCAL)";
        }
    };

    /**
     * A {@link QueryDataset} whose default graph is only the default graph, with all named graphs as named graphs.
     */
    QueryDataset DEFAULT = new QueryDataset() {
        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return ImmutableSet.of(Contexts.DEFAULT);
        }

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return ImmutableSet.of(Contexts.NAMED);
        }

        @Override
        public boolean containsNamedGraph(final Resource theGraph) {
            // This is defined as the complement, so null and the default graph are not named and
            // every other graph is.
            return !containsDefaultGraph(theGraph);
        }

        @Override
        public boolean containsDefaultGraph(final Resource theGraph) {
            return theGraph == null || Values.isDefaultGraph(theGraph);
        }

        @Override
        public QueryDataset filter(final GraphFilter theFilter, final ActionType theActionType) {
            final QueryDatasetBuilder aBuilder = new QueryDatasetBuilder();

            // Only access to every graph keeps this instance. Any other result is a
            // DefaultQueryDataset, which never equals this constant, even when it lists DEFAULT
            // and NAMED.
            if (theFilter.canAccess(theActionType, Contexts.ALL)) {
                return this;
            }
            else {
                if (theFilter.canAccess(theActionType, Contexts.DEFAULT)) {
                    aBuilder.defaultGraphs(Contexts.DEFAULT);
                }

                if (theFilter.canAccess(theActionType, Contexts.NAMED)) {
                    aBuilder.namedGraphs(Contexts.NAMED);
                }
                else {
                    // Without the named wildcard, each specific accessible graph other than the
                    // default graph becomes named. The default graph is only granted through the
                    // check above.
                    theFilter.hasAccessTo(theActionType)
                             .forEach(theGraph -> {
                                 if (!Values.isDefaultGraph(theGraph)) {
                                     aBuilder.namedGraphs(theGraph);
                                 }
                             });
                }
            }

            return aBuilder.build();
        }

        @Override
        public String toString() {
            return "Dataset(DEFAULT)";
        }

        @Override
        public QueryDatasetTranslator getTranslator() {
            return QueryDatasetTranslators.basic();
        }
    };

    /**
     * Returns a builder for a query dataset.
     *
     * @return  a builder for a query dataset
     */
    static QueryDatasetBuilder builder() {
        return new QueryDatasetBuilder();
    }

    /**
     * A builder for a {@link QueryDataset}.
     */
    @SuppressWarnings("FeatureEnvy")
    final class QueryDatasetBuilder {

        /**
         * Both sets are kept normalized by addTo. ALL stands alone, NAMED excludes specific
         * graphs, and DEFAULT together with NAMED becomes ALL.
         */
        private Set<Resource> mNamedGraphs = Sets.newHashSet();
        private Set<Resource> mDefaultGraphs = Sets.newHashSet();

        public QueryDatasetBuilder defaultGraphs(final Collection<? extends Resource> theGraphs) {
            addTo(mDefaultGraphs, theGraphs);
            return this;
        }

        public QueryDatasetBuilder namedGraphs(final Collection<? extends Resource> theGraphs) {
            addTo(mNamedGraphs, theGraphs);
            return this;
        }

        public QueryDatasetBuilder clear() {
            mDefaultGraphs.clear();
            mNamedGraphs.clear();
            return this;
        }

        /**
         * The first graph and the array must be non-null; later elements are not checked here.
         */
        public QueryDatasetBuilder defaultGraphs(final Resource theResource, final Resource... theOtherGraphs) {
            Preconditions.checkArgument(theResource != null);
            Preconditions.checkArgument(theOtherGraphs != null);

            addTo(mDefaultGraphs, theResource, theOtherGraphs);

            return this;
        }

        public QueryDatasetBuilder namedGraphs(final Resource theResource, final Resource... theOtherGraphs) {
            Preconditions.checkArgument(theResource != null);
            Preconditions.checkArgument(theOtherGraphs != null);

            addTo(mNamedGraphs, theResource, theOtherGraphs);

            return this;
        }

        private void addTo(final Set<Resource> theGraphs, final Resource theResource, final Resource... theOtherGraphs) {
            addTo(theGraphs, Iterables.concat(Collections.singleton(theResource), Arrays.asList(theOtherGraphs)));
        }

        /**
         * Order matters here. Once NAMED is present, later specific graphs are dropped, and a
         * NAMED that arrives later clears those already added. For example, {g1} then NAMED gives
         * {NAMED}, DEFAULT then NAMED gives {ALL}, and anything added after ALL leaves {ALL}.
         */
        @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
        private void addTo(final Set<Resource> theGraphs, final Iterable<? extends Resource> theResources) {
            // nothing to add if we already have the all graph
            if (theGraphs.contains(Contexts.ALL)) {
                theGraphs.clear();
                theGraphs.add(Contexts.ALL);
                return;
            }

            for (final Resource aGraph : theResources) {
                // if this is the all graph, we clear all enumerations and return immediately
                if (Contexts.isAll(aGraph)) {
                    theGraphs.clear();
                    theGraphs.add(Contexts.ALL);
                    return;
                }
                else if (Values.isDefaultGraph(aGraph)) {
                    // the default graph together with the named wildcard covers all graphs
                    if (theGraphs.contains(Contexts.NAMED)) {
                        theGraphs.clear();
                        theGraphs.add(Contexts.ALL);
                        return;
                    }
                    // The default graph may sit next to specific graphs; it only collapses into
                    // ALL when NAMED is present.
                    theGraphs.add(aGraph);
                }
                // the named wildcard replaces any specific graphs; specific graphs are only added without the wildcard
                else {
                    if (Contexts.isNamed(aGraph)) {
                        // if we already have the default context, then we must be ALL
                        if (theGraphs.contains(Contexts.DEFAULT)) {
                            theGraphs.clear();
                            theGraphs.add(Contexts.ALL);
                            return;
                        }
                        // NAMED covers every specific graph added so far, so those graphs are
                        // dropped.
                        theGraphs.clear();
                        theGraphs.add(aGraph);
                    }
                    else if (!theGraphs.contains(Contexts.NAMED)) {
                        theGraphs.add(aGraph);
                    }
                }
            }
        }

        public QueryDataset build() {
            // The sets are copied into immutable sets, so later builder calls do not change a
            // built dataset. A null graph in either set makes copyOf throw.
            return new DefaultQueryDataset(ImmutableSet.copyOf(mDefaultGraphs),
                                           ImmutableSet.copyOf(mNamedGraphs));
        }
    }

    /**
     * Default implementation of a query dataset.
     */
    final class DefaultQueryDataset implements QueryDataset {
        private final ImmutableSet<Resource> mNamedGraphs;
        private final ImmutableSet<Resource> mDefaultGraphs;

        DefaultQueryDataset(final ImmutableSet<Resource> theDefaultGraphs, final ImmutableSet<Resource> theNamedGraphs) {
            mDefaultGraphs = theDefaultGraphs;
            mNamedGraphs = theNamedGraphs;
        }

        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return mDefaultGraphs;
        }

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return mNamedGraphs;
        }

        @Override
        public boolean containsNamedGraph(final Resource theGraph) {
            // A named set holding ALL also contains the default graph, and NAMED covers every
            // graph except the default one. For example, with {NAMED}, g1 is contained and the
            // default graph is not.
            return mNamedGraphs.contains(theGraph)
                   || mNamedGraphs.contains(Contexts.ALL)
                   || mNamedGraphs.contains(Contexts.NAMED) && !Values.isDefaultGraph(theGraph);
        }

        @Override
        public boolean containsDefaultGraph(final Resource theGraph) {
            // The same rules apply against the default set.
            return mDefaultGraphs.contains(theGraph)
                   || mDefaultGraphs.contains(Contexts.ALL)
                   || !Values.isDefaultGraph(theGraph) && mDefaultGraphs.contains(Contexts.NAMED);
        }

        @Override
        public QueryDataset filter(final GraphFilter theFilter, final ActionType theActionType) {
            final QueryDatasetBuilder aBuilder = new QueryDatasetBuilder();

            // The default and named sets are filtered into separate builder sets, so wildcards
            // never merge across them.
            mDefaultGraphs.forEach(consumerAndFilter(theFilter, theActionType, theGraph -> aBuilder.defaultGraphs(theGraph)));
            mNamedGraphs.forEach(consumerAndFilter(theFilter, theActionType, theGraph -> aBuilder.namedGraphs(theGraph)));

            return aBuilder.build();
        }

        private Consumer<? super Resource> consumerAndFilter(final GraphFilter theFilter,
                                                             final ActionType theActionType,
                                                             final Consumer<? super Resource> theConsumer) {
            return theGraph -> {
                // Accessible graphs go through the builder, so a granted ALL, or DEFAULT plus
                // NAMED, collapses back to ALL.
                if (Contexts.isAll(theGraph)) {
                    // add all graphs the user has access to
                    theFilter.hasAccessTo(theActionType)
                             .forEach(theConsumer);
                }
                // handle the NAMED wildcard here, for each graph the user has access to
                else if (Contexts.isNamed(theGraph)) {
                    theFilter.hasAccessTo(theActionType)
                             .forEach(theAccessible -> {
                                 // if this is the all wildcard then add the named wildcard otherwise add the
                                 // specific iri still retaining the user's perms but
                                 // exclude the default graph
                                 if (Contexts.isAll(theAccessible)) {
                                     // Access to every graph becomes the named wildcard, which
                                     // keeps the default graph out of the named set.
                                     theConsumer.accept(Contexts.NAMED);
                                 }
                                 else if (!Values.isDefaultGraph(theAccessible)) {
                                     theConsumer.accept(theAccessible);
                                 }
                             });

                }
                // any other graph passes only if the user can access it
                else if (theFilter.canAccess(theActionType, theGraph)) {
                    theConsumer.accept(theGraph);
                }
            };
        }

        @Override
        public boolean equals(final Object theObject) {
            if (this == theObject) {
                return true;
            }

            // Because of the getClass check, a DefaultQueryDataset never equals the ALL, DEFAULT
            // or EMPTY constants, even with the same sets.
            if (theObject == null || getClass() != theObject.getClass()) {
                return false;
            }

            final DefaultQueryDataset aActiveGraph = (DefaultQueryDataset) theObject;

            return Objects.equals(mNamedGraphs, aActiveGraph.mNamedGraphs)
                   && Objects.equals(mDefaultGraphs, aActiveGraph.mDefaultGraphs);

        }

        @Override
        public int hashCode() {
            return Objects.hash(mNamedGraphs, mDefaultGraphs);
        }

        @Override
        public String toString() {
            final MoreObjects.ToStringHelper aStringHelper = MoreObjects.toStringHelper("Dataset")
                                                                        .add("defaultGraphs", mDefaultGraphs)
                                                                        .add("namedGraphs", mNamedGraphs);
            return aStringHelper.toString();
        }

        @Override
        public QueryDatasetTranslator getTranslator() {
            return QueryDatasetTranslators.basic();
        }
    }

    /**
     * Returns the query dataset whose default graph is formed by the given graphs.
     */
    static QueryDataset of(final Collection<IRI> theGraphs) {
        // Exact matches of the all-graphs and default-only context sets return the shared
        // constants, which carry their own translators.
        if (ContextSets.ALL.equals(theGraphs)) {
            return ALL;
        }
        else if (ContextSets.DEFAULT_ONLY.equals(theGraphs)) {
            return DEFAULT;
        }
        // Any other collection becomes the default graph only, and the named set stays empty.
        return QueryDataset.builder()
                           .defaultGraphs(theGraphs)
                           .build();
    }
}
