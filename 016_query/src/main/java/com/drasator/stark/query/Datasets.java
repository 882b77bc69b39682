/*
 * Builds unchanging Dataset values through one builder that gathers graphs into insertion-ordered
 * sets. The builder then hands those sets to DatasetImpl, which copies them into immutable sets.
 * The factories of, ofNamed and copy all go through builder().build(), so every dataset they
 * return is a DatasetImpl. NO_DATASET is what a builder gives when nothing has been added, so all
 * five of its sets and its insert graph are empty. A DatasetImpl compares equal to any Dataset
 * whose five accessors give equal values.
 */
package com.drasator.stark.query;

import com.drasator.stark.Resource;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Factories of {@link Dataset}s.
 */
public final class Datasets {

    /**
     * The dataset naming no graph: the query reads the database's default dataset.
     */
    public static final Dataset NO_DATASET = builder().build();

    /**
     * Same instance as NO_DATASET, so either name can be compared with == or equals.
     */
    public static final Dataset EMPTY = NO_DATASET;

    /**
     * Throwing here means the class cannot be created even through reflection; it only holds
     * static members.
     */
    private Datasets() {
        throw new AssertionError();
    }

    /**
     * Each call returns a new builder, so no builder state is shared between callers.
     */
    @Nonnull
    public static DatasetImpl.Builder builder() {
        return new DatasetImpl.Builder();
    }

    /**
     * The dataset whose default graph merges the graphs.
     */
    @Nonnull
    public static Dataset of(@Nonnull final Resource... theDefaultGraphs) {
        // With no arguments this builds a dataset equal to NO_DATASET.
        return builder().defaultGraphs(theDefaultGraphs).build();
    }

    @Nonnull
    public static Dataset of(@Nonnull final Iterable<? extends Resource> theDefaultGraphs) {
        // Repeated graphs collapse, e.g. [g1, g2, g1] gives default graphs [g1, g2] in that order.
        return builder().defaultGraphs(theDefaultGraphs).build();
    }

    /**
     * The dataset with the named graphs.
     */
    @Nonnull
    public static Dataset ofNamed(@Nonnull final Resource... theNamedGraphs) {
        return builder().namedGraphs(theNamedGraphs).build();
    }

    /**
     * A copy of the dataset.
     */
    @Nonnull
    public static Dataset copy(@Nonnull final Dataset theDataset) {
        // orElse(null) turns an absent insert graph back into null, which the builder reads as
        // unset, so the copy compares equal to the input through equals.
        return builder().defaultGraphs(theDataset.defaultGraphs())
                        .namedGraphs(theDataset.namedGraphs())
                        .defaultInsertGraph(theDataset.defaultInsertGraph().orElse(null))
                        .defaultRemoveGraphs(theDataset.defaultRemoveGraphs())
                        .excludeGraphs(theDataset.excludedGraphs())
                        .build();
    }

    /**
     * Unlike Dataset.isEmpty, this accepts null and treats it as the empty dataset.
     */
    public static boolean isEmpty(final Dataset theDataset) {
        return theDataset == null || theDataset.isEmpty();
    }

    /**
     * A dataset that does not change.
     */
    public static final class DatasetImpl implements Dataset {

        /**
         * These fields hold immutable copies made in the constructor, so the accessors can return
         * them directly.
         */
        private final Set<Resource> mDefaultGraphs;

        private final Set<Resource> mNamedGraphs;

        private final Optional<Resource> mDefaultInsertGraph;

        private final Set<Resource> mDefaultRemoveGraphs;

        private final Set<Resource> mExcludedGraphs;

        private DatasetImpl(final Set<Resource> theDefaultGraphs, final Set<Resource> theNamedGraphs, final Resource theDefaultInsertGraph,
                            final Set<Resource> theDefaultRemoveGraphs, final Set<Resource> theExcludedGraphs) {
            // The copy cuts the link to the builder's sets, so later adds on the same builder
            // leave this dataset unchanged. ImmutableSet keeps the builder's order and throws
            // NullPointerException on a null element, so a null graph given to the builder fails
            // here.
            mDefaultGraphs = ImmutableSet.copyOf(theDefaultGraphs);
            mNamedGraphs = ImmutableSet.copyOf(theNamedGraphs);
            // A null insert graph becomes Optional.empty().
            mDefaultInsertGraph = Optional.ofNullable(theDefaultInsertGraph);
            mDefaultRemoveGraphs = ImmutableSet.copyOf(theDefaultRemoveGraphs);
            mExcludedGraphs = ImmutableSet.copyOf(theExcludedGraphs);
        }

        @Nonnull
        @Override
        public Set<Resource> defaultGraphs() {
            return mDefaultGraphs;
        }

        @Nonnull
        @Override
        public Set<Resource> namedGraphs() {
            return mNamedGraphs;
        }

        @Nonnull
        @Override
        public Optional<Resource> defaultInsertGraph() {
            return mDefaultInsertGraph;
        }

        @Nonnull
        @Override
        public Set<Resource> defaultRemoveGraphs() {
            return mDefaultRemoveGraphs;
        }

        @Nonnull
        @Override
        public Set<Resource> excludedGraphs() {
            return mExcludedGraphs;
        }

        @Override
        public boolean equals(final Object theObj) {
            if (this == theObj) {
                return true;
            }
            // The check is against the interface rather than this class, so any Dataset with equal
            // sets and insert graph matches. Set.equals ignores order, so [g1, g2] equals [g2,
            // g1].
            if (!(theObj instanceof Dataset)) {
                return false;
            }
            final Dataset aOther = (Dataset) theObj;
            return mDefaultGraphs.equals(aOther.defaultGraphs()) && mNamedGraphs.equals(aOther.namedGraphs())
                   && mDefaultInsertGraph.equals(aOther.defaultInsertGraph()) && mDefaultRemoveGraphs.equals(aOther.defaultRemoveGraphs())
                   && mExcludedGraphs.equals(aOther.excludedGraphs());
        }

        @Override
        public int hashCode() {
            // Set and Optional hash codes do not depend on element order, so two datasets that are
            // equal under equals hash the same.
            return Objects.hash(mDefaultGraphs, mNamedGraphs, mDefaultInsertGraph, mDefaultRemoveGraphs, mExcludedGraphs);
        }

        @Override
        public String toString() {
            // The default and named graphs are always printed; insert, remove and exclude appear
            // only when present or non-empty. A dataset with only default graphs prints just those
            // two parts.
            return "Dataset(default=" + mDefaultGraphs + ", named=" + mNamedGraphs
                   + mDefaultInsertGraph.map(g -> ", insert=" + g).orElse("")
                   + (mDefaultRemoveGraphs.isEmpty() ? "" : ", remove=" + mDefaultRemoveGraphs)
                   + (mExcludedGraphs.isEmpty() ? "" : ", exclude=" + mExcludedGraphs) + ")";
        }

        /**
         * Builds a dataset; graphs given several times are kept once.
         */
        public static final class Builder {

            /**
             * LinkedHashSet keeps first-add order and drops repeats.
             */
            private final Set<Resource> mDefaultGraphs = new LinkedHashSet<>();

            private final Set<Resource> mNamedGraphs = new LinkedHashSet<>();

            /**
             * Null means no insert graph; each call replaces the previous value.
             */
            private Resource mDefaultInsertGraph;

            private final Set<Resource> mDefaultRemoveGraphs = new LinkedHashSet<>();

            private final Set<Resource> mExcludedGraphs = new LinkedHashSet<>();

            public Builder defaultGraphs(@Nonnull final Resource... theGraphs) {
                return defaultGraphs(Arrays.asList(theGraphs));
            }

            public Builder defaultGraphs(@Nonnull final Iterable<? extends Resource> theGraphs) {
                // Adds accumulate over calls, so calling this twice gives the union of both
                // inputs.
                theGraphs.forEach(mDefaultGraphs::add);
                return this;
            }

            public Builder namedGraphs(@Nonnull final Resource... theGraphs) {
                return namedGraphs(Arrays.asList(theGraphs));
            }

            public Builder namedGraphs(@Nonnull final Iterable<? extends Resource> theGraphs) {
                theGraphs.forEach(mNamedGraphs::add);
                return this;
            }

            /**
             * Passing null clears an insert graph set earlier.
             */
            public Builder defaultInsertGraph(final Resource theGraph) {
                mDefaultInsertGraph = theGraph;
                return this;
            }

            public Builder defaultRemoveGraphs(@Nonnull final Resource... theGraphs) {
                return defaultRemoveGraphs(Arrays.asList(theGraphs));
            }

            public Builder defaultRemoveGraphs(@Nonnull final Iterable<? extends Resource> theGraphs) {
                theGraphs.forEach(mDefaultRemoveGraphs::add);
                return this;
            }

            public Builder excludeGraphs(@Nonnull final Resource... theGraphs) {
                return excludeGraphs(Arrays.asList(theGraphs));
            }

            public Builder excludeGraphs(@Nonnull final Iterable<? extends Resource> theGraphs) {
                theGraphs.forEach(mExcludedGraphs::add);
                return this;
            }

            @Nonnull
            public Dataset build() {
                // The builder is not reset, so build can be called again after further adds. Each
                // result holds its own copies.
                return new DatasetImpl(mDefaultGraphs, mNamedGraphs, mDefaultInsertGraph, mDefaultRemoveGraphs, mExcludedGraphs);
            }
        }
    }
}
