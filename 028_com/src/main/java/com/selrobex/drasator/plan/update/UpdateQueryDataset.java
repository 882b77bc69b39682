package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.QueryDatasetTranslator;
import com.selrobex.drasator.security.ActionType;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;

import org.openrdf.model.Resource;

/**
 * A dataset used during the update operations.  A {@link com.selrobex.drasator.plan.QueryDataset} is used for reading or where clauses, and the default insert graph.
 * The default remove graphs enumerate the graphs which will be used in a <code>DELETE WHERE</code> when no graphs are specified in the
 * deletion.
 *
 */
public interface UpdateQueryDataset extends QueryDataset {

    /**
     * Return the graphs to use when no graph is specified in a <code>DELETE WHERE</code> operation in the dataset.  These must come from the
     * set of default graphs or named graphs.
     */
    ImmutableSet<Resource> getDefaultRemoveGraphs();

    /**
     * Return the default graph used when no graph is specified in an <code>INSERT</code>. This must be included in the set of default or
     * named graphs in the dataset.
     */
    Resource getDefaultInsertGraph();

    /**
     * Returns whether the user specified a dataset other than the default. This is useful for
     * determining whether the dataset should be overridden
     *
     * @return {@code true} if an explicit dataset was specified
     */
    boolean isReadDatasetSpecified();

    /**
     * Return a new dataset which filters the graphs in the dataset using the given filter.
     */
    @Override
    UpdateQueryDataset filter(GraphFilter theFilter, ActionType theActionType);

    /**
     * Create a new {@link UpdateQueryDataset} from the given read dataset, default remove graphs and default insert graph.
     */
    static UpdateQueryDataset create(QueryDataset theReadQueryDataset, ImmutableSet<Resource> theDefaultRemoveGraphs, Resource theDefaultInsertGraph) {
        // Datasets made here report false from isReadDatasetSpecified().
        return new DefaultUpdateQueryDataset(theReadQueryDataset, theDefaultRemoveGraphs, theDefaultInsertGraph);
    }

    /**
     * Create a new {@link UpdateQueryDataset} like {@link #create}, but marked as having its read dataset specified.
     */
    static UpdateQueryDataset createDefault(QueryDataset theReadQueryDataset, ImmutableSet<Resource> theDefaultRemoveGraphs, Resource theDefaultInsertGraph) {
        // Despite the name, this is the only factory that makes isReadDatasetSpecified() return
        // true.
        return new DefaultUpdateQueryDataset(theReadQueryDataset, theDefaultRemoveGraphs, theDefaultInsertGraph, true);
    }

    final class DefaultUpdateQueryDataset implements UpdateQueryDataset {

        private final QueryDataset mReadQueryDataset;

        private final ImmutableSet<Resource> mDefaultRemoveGraphs;

        private final Resource mDefaultInsertGraph;

        /**
         * This holds the value returned by isReadDatasetSpecified(); it is true only when built
         * through createDefault.
         */
        private final boolean mDefault;

        private DefaultUpdateQueryDataset(QueryDataset theReadQueryDataset, ImmutableSet<Resource> theDefaultRemoveGraphs, Resource theInsertGraph) {
            this(theReadQueryDataset, theDefaultRemoveGraphs, theInsertGraph, false);
        }

        private DefaultUpdateQueryDataset(QueryDataset theReadQueryDataset, ImmutableSet<Resource> theDefaultRemoveGraphs, Resource theInsertGraph, boolean theDefault) {
            mReadQueryDataset = theReadQueryDataset;
            mDefaultRemoveGraphs = theDefaultRemoveGraphs;
            mDefaultInsertGraph = theInsertGraph;
            mDefault = theDefault;
        }

        @Override
        public boolean isReadDatasetSpecified() {
            return mDefault;
        }

        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            // All read-side queries go to the read dataset. The remove graphs and insert graph are
            // not counted as default or named graphs here.
            return mReadQueryDataset.getDefaultGraphs();
        }

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return mReadQueryDataset.getNamedGraphs();
        }

        @Override
        public boolean containsNamedGraph(Resource theGraph) {
            return mReadQueryDataset.containsNamedGraph(theGraph);
        }

        @Override
        public boolean containsDefaultGraph(Resource theGraph) {
            return mReadQueryDataset.containsDefaultGraph(theGraph);
        }

        @Override
        public UpdateQueryDataset filter(GraphFilter theFilter, ActionType theActionType) {
            // The copy is built without the flag, so isReadDatasetSpecified() is false on it. The
            // remove graphs and insert graph are carried over without filtering.
            return new DefaultUpdateQueryDataset(mReadQueryDataset.filter(theFilter, theActionType), mDefaultRemoveGraphs, mDefaultInsertGraph);
        }

        @Override
        public ImmutableSet<Resource> getDefaultRemoveGraphs() {
            return mDefaultRemoveGraphs;
        }

        @Override
        public Resource getDefaultInsertGraph() {
            return mDefaultInsertGraph;
        }

        @Override
        public QueryDatasetTranslator getTranslator() {
            return mReadQueryDataset.getTranslator();
        }

        @Override
        public boolean equals(Object theObject) {
            if (this == theObject) return true;
            if (theObject == null || getClass() != theObject.getClass()) return false;
            DefaultUpdateQueryDataset aActiveGraph = (DefaultUpdateQueryDataset) theObject;
            // The read dataset must be non-null here, while the remove graphs and insert graph may
            // be null. The specified flag is ignored, so datasets differing only in that flag are
            // equal.
            return mReadQueryDataset.equals(aActiveGraph.mReadQueryDataset) &&
                    Objects.equals(mDefaultRemoveGraphs, aActiveGraph.mDefaultRemoveGraphs) &&
                    Objects.equals(mDefaultInsertGraph, aActiveGraph.mDefaultInsertGraph);
        }

        @Override
        public int hashCode() {
            // This uses the same three fields as equals and leaves out the flag.
            return Objects.hash(mReadQueryDataset, mDefaultRemoveGraphs, mDefaultInsertGraph);
        }

        @Override
        public String toString() {
            // The output puts the read dataset first, then insert, then remove, e.g. "<read>,
            // insert=g2, remove=[]".
            return String.format("%s, insert=%s, remove=%s", mReadQueryDataset, mDefaultInsertGraph, mDefaultRemoveGraphs);
        }
    }
}
