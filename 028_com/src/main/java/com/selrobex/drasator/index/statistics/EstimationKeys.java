/*
 * Creates cache keys over plan node sets, optionally tied to a query dataset. The hash is fixed
 * when a key is created, and equality compares node sets. A dataset key additionally requires an
 * equal dataset and only matches other dataset keys. The node set is stored as given, not copied.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;

import java.util.Objects;
import java.util.Set;

public class EstimationKeys {

    public static SimpleKey simple(Set<? extends PlanNode> thePlanNodes) {
        return new SimpleKey(thePlanNodes);
    }

    public static KeyWithDataset withDataset(Set<? extends PlanNode> thePlanNodes, QueryDataset theDataset) {
        return new KeyWithDataset(thePlanNodes, theDataset);
    }

    public static class SimpleKey implements EstimationKey {
        private final Set<? extends PlanNode> mNodes;
        /**
         * Cached at construction; if the node set is changed afterwards, the hash no longer
         * reflects it.
         */
        final int mHash;

        private SimpleKey(Set<? extends PlanNode> theNodes) {
            this(theNodes, theNodes.hashCode());
        }

        private SimpleKey(Set<? extends PlanNode> theNodes, int theHash) {
            mNodes = theNodes;
            mHash = theHash;
        }

        @Override
        public Set<? extends PlanNode> nodes() {
            return mNodes;
        }

        @Override
        public int hashCode() {
            return mHash;
        }

        @Override
        public boolean equals(Object obj) {
            // Any EstimationKey with an equal node set matches, except that a KeyWithDataset only
            // matches another KeyWithDataset; only the node sets are compared here.
            if (!(obj instanceof EstimationKey)
                || (obj instanceof KeyWithDataset && !(this instanceof KeyWithDataset))){
                return false;
            }

            EstimationKey aObj = (EstimationKey) obj;

            return mNodes.equals(aObj.nodes());
        }
    }

    public static final class KeyWithDataset extends SimpleKey {
        private final QueryDataset mDataset;

        private KeyWithDataset(Set<? extends PlanNode> theNodes, QueryDataset theDataset) {
            // Hashes nodes and dataset together, so a dataset key usually hashes differently from
            // a plain key over the same nodes.
            super(theNodes, Objects.hash(theNodes, theDataset));
            mDataset = theDataset;
        }

        public QueryDataset dataset() {return mDataset;}

        @Override
        public boolean equals(Object obj) {
            // Datasets must be equal, where two null datasets count as equal, before the node sets
            // are compared.
            return obj instanceof KeyWithDataset &&
                Objects.equals(mDataset, ((KeyWithDataset) obj).mDataset) &&
                super.equals(obj);
        }
    }
}
