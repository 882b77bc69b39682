/*
 * Describes which graphs a query reads, as a default-graph set and a named-graph set, and answers
 * whether a given graph falls in either. Four constant datasets hard-code their membership rules;
 * any other dataset is a DefaultQueryDataset made by QueryDatasetBuilder, whose build step reduces
 * each set so that wildcard contexts absorb the individual graphs they cover. map and filter
 * derive new datasets by passing every graph through a GraphMapper and rebuilding through the
 * builder. Scope picks the default set, the named set or both for getActiveGraph and contains, and
 * equality and hashing look only at the two graph sets.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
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
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Representation of a dataset for query evaluation
 *
 */
public interface QueryDataset {

	/**
	 * Dataset with no graphs at all: every membership test answers false, and filter and map
	 * return this same instance because there is nothing to transform.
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
		public QueryDataset filter(final GraphFilter theFilterr, final ActionType theActionType) {
			return this;
		}

		@Override
		public QueryDataset map(final GraphMapper theMapper) {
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
	 * Wildcard dataset: its default set is the ALL context and its named set is the NAMED and
	 * VIRTUAL wildcards, so it accepts every graph as a default graph.
	 */
	QueryDataset ALL = new QueryDataset() {
		@Override
		public ImmutableSet<Resource> getDefaultGraphs() {
			return ImmutableSet.of(Contexts.ALL);
		}

		@Override
		public ImmutableSet<Resource> getNamedGraphs() {
			return ImmutableSet.of(Contexts.NAMED, Contexts.VIRTUAL);
		}

		@Override
		public boolean containsNamedGraph(final Resource theGraph) {
			// A null graph is rejected here, so only a concrete graph other than the default graph
			// counts as named.
			return theGraph != null && !Values.isDefaultGraph(theGraph);
		}

		@Override
		public boolean containsDefaultGraph(final Resource theGraph) {
			return true;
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
	 * Like ALL but limited to local data: virtual graphs are rejected both as named and as default
	 * graphs.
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
			// Accepts the default graph and any local named graph, but no virtual graph.
			return !Values.isVirtual(theGraph);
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
	 * The default Drasator dataset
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
			// Named membership is the exact complement of default membership, so each graph falls
			// in exactly one of the two.
			return !containsDefaultGraph(theGraph);
		}

		@Override
		public boolean containsDefaultGraph(final Resource theGraph) {
			// A null graph is treated as the default graph.
			return theGraph == null || Values.isDefaultGraph(theGraph);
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
	 * Returns all of the graphs that are representing the default graphs
	 *
	 * @return      the default graphs
	 */
	ImmutableSet<Resource> getDefaultGraphs();

	/**
	 * Returns all of the graphs that are representing the named graphs
	 *
	 * @return      the named graphs
	 */
	ImmutableSet<Resource> getNamedGraphs();

	boolean containsNamedGraph(Resource theGraph);

	boolean containsDefaultGraph(Resource theGraph);

	/**
	 * Restricts the graphs of this dataset to those allowed by {@code theFilter} for {@code theActionType}.
	 */
	default QueryDataset filter(final GraphFilter theFilter, final ActionType theActionType) {
		// An allow-all filter leaves the dataset unchanged; otherwise GraphMapper.none() is
		// wrapped in a filter-aware mapper for the action type, and the result keeps whatever
		// graphs that mapper yields for each graph.
		return theFilter.isAllowAll() ? this : map(GraphMapper.filterAware(GraphMapper.none(), theFilter, theActionType));

	}

	/**
	 * Apply {@code theMapper} to each of default graphs and named graphs.
	 */
	default QueryDataset map(final GraphMapper theMapper) {
		// A non-trivial mapper always yields a new DefaultQueryDataset, which is reduced by the
		// builder and uses the basic translator, even when this dataset is ALL and uses the all
		// translator.
		return  theMapper.isTrivial()
				? this
				: QueryDataset.builder().defaultGraphs(map(getDefaultGraphs(), theMapper))
									    .namedGraphs(map(getNamedGraphs(), theMapper))
									    .build();
	}

	/**
	 * Maps each of {@code theGraphs} to (potentially) several other graphs
	 */
	static Set<? extends Resource> map(final Set<Resource> theGraphs, final GraphMapper theMapper) {
		// Each graph can map to zero, one or several graphs, and the set collapses repeats; for
		// example {g1, g2} with g1 mapping to {a, b} and g2 to {b} gives {a, b}.
		return theGraphs.stream()
						.flatMap(g -> Streams.stream(theMapper.map(g)))
						.collect(Collectors.toSet());
	}

	default boolean isEmpty() {
		// Empty means both graph sets are empty; membership rules are not consulted.
		return getActiveGraph(Scope.All).isEmpty();
	}

	default Set<Resource> getActiveGraph(final Scope theScope) {
		switch (theScope) {
			// Sets.union returns a live view over the two sets, not a copy.
			case All:     return Sets.union(getDefaultGraphs(), getNamedGraphs());
			case Default: return getDefaultGraphs();
			case Named:   return getNamedGraphs();
			// Reached only if Scope gains another constant, whereas contains answers false in that
			// case.
			default: 	  throw new IllegalArgumentException();
		}
	}

	default boolean contains(final Resource theResource, final Scope theScope) {
		switch (theScope) {
			// With the All scope, a graph counts if it is in either the default or the named part.
			case All:     return containsDefaultGraph(theResource) || containsNamedGraph(theResource);
			case Default: return containsDefaultGraph(theResource);
			case Named:   return containsNamedGraph(theResource);
			default: return false;
		}
	}

	QueryDatasetTranslator getTranslator();

	/**
	 * Two nulls are equal and a single null is not; otherwise only the default and named graph
	 * sets are compared, so the translator and the concrete class play no part.
	 */
	static boolean equal(final QueryDataset ds1, final QueryDataset ds2) {
		if (ds1 == null) {
			return ds2 == null;
		}
		else if (ds2 == null) {
			return false;
		}
		else if (ds1 == ds2) {
			return true;
		}

		return Objects.equals(ds1.getDefaultGraphs(), ds2.getDefaultGraphs()) &&
			   Objects.equals(ds1.getNamedGraphs(), ds2.getNamedGraphs());
	}

	/**
	 * Hashes the same two sets that equal compares, so equal datasets hash alike.
	 */
	static int hashCode(final QueryDataset ds) {
		return Objects.hash(ds.getDefaultGraphs(), ds.getNamedGraphs());
	}

	static QueryDatasetBuilder builder() {
		return new QueryDatasetBuilder();
	}

	/**
	 * Well-known context sets map to the matching constants; any other collection becomes default
	 * graphs only, so {g} gives default {g} and an empty named set.
	 */
	static QueryDataset of(final Collection<IRI> theGraphs) {
		if (ContextSets.LOCAL.equals(theGraphs)) {
			return ALL_LOCAL;
		}
		else if (ContextSets.DEFAULT_ONLY.equals(theGraphs)) {
			return DEFAULT;
		}
		else {
			return QueryDataset.builder().defaultGraphs(theGraphs).build();
		}
	}

	static boolean areVGsInvolved(final Iterable<? extends Resource> theGraphs) {
		// Tests the string form of each graph for the virtual prefix; answers true if at least one
		// graph matches and false for an empty iterable.
		return Iterables.any(theGraphs, g -> g.toString().startsWith("virtual://"));
	}

	/**
	 * Default implementation of a dataset.
	 *
	 */
	final class DefaultQueryDataset implements QueryDataset {
	
		/**
		 * Both sets are already reduced by the builder, so a wildcard present in a set is its only
		 * entry of the kind it covers.
		 */
		private final ImmutableSet<Resource> mNamedGraphs, mDefaultGraphs;
	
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
			// The graph is in the set if it is listed there or the ALL wildcard is; otherwise a
			// virtual graph needs the VIRTUAL wildcard, and a local graph needs LOCAL, or NAMED
			// when it is not the default graph. With named {NAMED}, a local graph g is accepted,
			// while the default graph and any virtual graph are rejected.
			return !(!mNamedGraphs.contains(theGraph) && !mNamedGraphs.contains(Contexts.ALL))
					? true 
					: Values.isVirtual(theGraph)
                    ? mNamedGraphs.contains(Contexts.VIRTUAL)
			        : mNamedGraphs.contains(Contexts.LOCAL) || !Values.isDefaultGraph(theGraph) && mNamedGraphs.contains(Contexts.NAMED);
		}

		@Override
		public boolean containsDefaultGraph(final Resource theGraph) {
			// Same rule for the default set: with default {LOCAL} the default graph and every
			// local named graph are accepted, but virtual graphs are not.
			return !(!mDefaultGraphs.contains(theGraph) && !mDefaultGraphs.contains(Contexts.ALL))
				   ? true
				   : Values.isVirtual(theGraph)
                     ? mDefaultGraphs.contains(Contexts.VIRTUAL)
				     : mDefaultGraphs.contains(Contexts.LOCAL) || !Values.isDefaultGraph(theGraph) && mDefaultGraphs.contains(Contexts.NAMED);
		}

		@Override
		public boolean equals(final Object theObject) {
			// Any QueryDataset, not only this class, can be equal to this one when its two graph
			// sets match.
			if (!(theObject instanceof QueryDataset)) {
				return false;
			}
	
			return equal(this, (QueryDataset) theObject);
		}
	
		@Override
		public int hashCode() {
			return QueryDataset.hashCode(this);
		}
	
		@Override
		public String toString() {
			MoreObjects.ToStringHelper aStringHelper = MoreObjects.toStringHelper("Dataset").add("defaultGraphs", mDefaultGraphs)
						   .add("namedGraphs", mNamedGraphs);
			return aStringHelper.toString();
		}

		@Override
		public QueryDatasetTranslator getTranslator() {
			// Built datasets always use the basic translator, whatever graphs they hold.
			return QueryDatasetTranslators.basic();
		}

	}
	
    /**
     * Builder for arbitrary QueryDatasets
     *
     *
     */
    final class QueryDatasetBuilder {
        /**
         * Mutable accumulators in which duplicates collapse; build copies them and does not clear
         * them, so later calls keep adding to the same sets without changing datasets already
         * built.
         */
        private final Set<Resource> mNamedGraphs,
									mDefaultGraphs;
        
        public QueryDatasetBuilder() {
        	mNamedGraphs = Sets.newHashSet();
        	mDefaultGraphs = Sets.newHashSet();
        }
    
        /**
         * Add the specified graphs to the set of default graphs.
         * 
         * @param theGraphs the graphs to add
         * 
         * @return this builder
         */
        public QueryDatasetBuilder defaultGraphs(final Collection<? extends Resource> theGraphs) {
            // The collection itself must not be null, since forEach is called on it.
            addTo(mDefaultGraphs, theGraphs);
            return this;
        }

     
        /**
         * Add the specified graphs to the set of named graphs
         * 
         * @param theGraphs the graphs to add
         * 
         * @return this builder
         */
        public QueryDatasetBuilder namedGraphs(final Collection<? extends Resource> theGraphs) {
            addTo(mNamedGraphs, theGraphs);
            return this;
        }

    
        /**
         * Clear the set of defined graphs
         *
         * @return this builder
         */
        public QueryDatasetBuilder clear() {
            mDefaultGraphs.clear();
            mNamedGraphs.clear();
            return this;
        }


        /**
         * Add the specified graphs to the set of default graphs
         * 
         * @param theResource the first graph to add
         * @param theOtherGraphs the remaining graphs to add
         * 
         * @return this builder
         */
        public QueryDatasetBuilder defaultGraphs(final Resource theResource, final Resource... theOtherGraphs) {
            // Null checks throw IllegalArgumentException for the first graph or the varargs array,
            // but the array's elements are not checked.
            Preconditions.checkArgument(theResource != null);
            Preconditions.checkArgument(theOtherGraphs != null);
            addTo(mDefaultGraphs, theResource, theOtherGraphs);
            return this;
        }

    
        /**
         * Add the specified graphs to the set of named graphs
         * 
         * @param theResource the first graph to add
         * @param theOtherGraphs the remaining graphs to add
         * 
         * @return this builder
         */
        public QueryDatasetBuilder namedGraphs(final Resource theResource, final Resource... theOtherGraphs) {
            Preconditions.checkArgument(theResource != null);
            Preconditions.checkArgument(theOtherGraphs != null);
            addTo(mNamedGraphs, theResource, theOtherGraphs);
            return this;
        }
        
        private void addTo(final Set<Resource> theGraphs, final Resource theResource, final Resource... theOtherGraphs) {
        	// Joins the first graph and the rest into one iterable so both overloads share a
        	// single add loop.
        	addTo(theGraphs, Iterables.concat(Collections.singleton(theResource), Arrays.asList(theOtherGraphs)));
        }
        
        private void addTo(final Set<Resource> theGraphs, final Iterable<? extends Resource> theResources) {
            theResources.forEach(theGraphs::add);
        }
        
        /**
         * Drops the graphs of the set that are already covered by a wildcard in it.
         */
        private Set<Resource> reduce(final Set<Resource> graphs) {
        	// ALL covers every graph, so a set holding it shrinks to just ALL; {ALL, g1, VIRTUAL}
        	// becomes {ALL}.
        	if (graphs.contains(Contexts.ALL)) {
        		return Collections.singleton(Contexts.ALL);
        	}
        	final Set<Resource> localNamed = new HashSet<>();
        	final Set<Resource> wildcard = new HashSet<>();
            final Set<Resource> virtual    = new HashSet<>();
        	graphs.forEach(g -> {
                // Virtual graphs and the VIRTUAL wildcard are sorted out first, then the default
                // graph and other wildcards, and everything left counts as a local named graph.
                if (Values.isVirtual(g) || Contexts.isVirtual(g)) {
                    virtual.add(g);
                }
                else if (Contexts.isDefaultGraphOrWildcard(g)) {
                    wildcard.add(g);
                }
                else {
                    localNamed.add(g);
                }
            });

            // the virtual graph wildcard covers all of the individual virtual graphs
            if (wildcard.contains(Contexts.VIRTUAL) || virtual.contains(Contexts.VIRTUAL)) {
                virtual.clear();
                virtual.add(Contexts.VIRTUAL);
            }

        	// the named and local wildcards cover all of the individual local named graphs
        	if (wildcard.contains(Contexts.NAMED) || wildcard.contains(Contexts.LOCAL)) {
        		localNamed.clear();
        	}

            // Copied into a new set because Sets.union returns views backed by the local sets.
            return new HashSet<>(Sets.union(Sets.union(localNamed, wildcard), virtual));
        }

        /**
         * Create a new dataset with the specified settings
         * 
         * @return the dataset
         */
        public QueryDataset build() {
            // The default and named sets are reduced separately and never merged, so a graph may
            // appear in both.
            return new DefaultQueryDataset(ImmutableSet.copyOf(reduce(mDefaultGraphs)), 
            							   ImmutableSet.copyOf(reduce(mNamedGraphs)));
        }
    }

	/**
	 * Dataset Scope as used in query term representation.
	 */
	enum Scope {
		Default, Named, All;

		/**
		 * A null context means Default; a constant ALL or LOCAL context means All and a constant
		 * default graph means Default, while every other constant and every variable means Named.
		 * A constant is cast to Resource.
		 */
		public static Scope of(final QueryTerm theContext) {
			if (theContext != null) {
				if (theContext.isConstant()) {
					final Resource aCxt = (Resource) theContext.getValue().value();
					if (Contexts.isAllOrLocal(aCxt)) {
						return All;
					} else if (Values.isDefaultGraph(aCxt)) {
						return Default;
					}
				}
				return Named;
			}
			return Default;
		}
	}
}
