/*
 * Declares a scan plan node built from subject, predicate, object and context query terms,
 * together with an index order, a dataset scope, an int-keyed map of index orders, and
 * bound-object and bound-subject selectivity values. It also extends LeafNode, BindingPlanNode and
 * HasContext. Its builder mirrors these fields with chained setters and getters, and it overrides
 * cardinality and cost so the chain keeps the ScanNodeBuilder type. ReturnValuePlanNodeVisitor
 * sends visit(ScanNode) directly to defaultVisit.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Cardinality;

public interface ScanNode extends PlanNode, BindingPlanNode, LeafNode, HasContext {

    public ScanNodeBuilder toBuilder();

    public ScanNode copy();

    public QueryTerm getSubject();

    public QueryTerm getPredicate();

    public QueryTerm getObject();

    public QueryTerm getContext();

    public IndexOrder getOrder();

    public boolean isTripleScan();

    public boolean isBinaryScan();

    public boolean isUnaryScan();

    public boolean isContextScan();

    public double getBoundObjectSelectivity();

    /**
     * Both selectivity setters return a ScanNode rather than void, so callers should use the
     * returned node.
     */
    public ScanNode setBoundObjectSelectivity(final double theDistinct);

    public double getBoundSubjectSelectivity();

    public ScanNode setBoundSubjectSelectivity(final double theDistinct);

    public QueryDataset.Scope getScope();

    public IntObjectMap<IndexOrder> getSortTypes();

    public static interface ScanNodeBuilder extends PlanNodeBuilder<ScanNode>, HasContext.ContextBuilder<ScanNode> {

        public ScanNodeBuilder subject(QueryTerm theSubject);

        public ScanNodeBuilder predicate(QueryTerm thePredicate);

        public ScanNodeBuilder object(QueryTerm theObject);

        public ScanNodeBuilder context(QueryTerm theContext);

        public ScanNodeBuilder order(IndexOrder theOrder);

        public ScanNodeBuilder sortType(SortType theSortType);

        public ScanNodeBuilder sort(int theSortIndex);

        public ScanNodeBuilder sortTypes(final IntObjectMap<IndexOrder> theSortTypes);

        /**
         * This overload sets only subject, predicate and object. The four-term overload below also
         * sets the context.
         */
        public ScanNodeBuilder bgp(QueryTerm theSubject,
                                   QueryTerm thePredicate,
                                   QueryTerm theObject);

        public ScanNodeBuilder bgp(QueryTerm theSubject,
                                   QueryTerm thePredicate,
                                   QueryTerm theObject,
                                   QueryTerm theContext);

        public QueryTerm getContext();

        public QueryTerm getObject();

        public IndexOrder getOrder();

        public QueryTerm getPredicate();

        public QueryTerm getSubject();

        /**
         * These overrides narrow the inherited setters' return type, so scan-specific calls such
         * as scope or order can follow them in one chain.
         */
        @Override
        public ScanNodeBuilder cardinality(Cardinality theCardinality);

        @Override
        public ScanNodeBuilder cost(double theCost);

        public QueryDataset.Scope getScope();

        public ScanNodeBuilder scope(final QueryDataset.Scope theValue);

        public ScanNodeBuilder boundObjectSelectivity(final double theDistinct);

        public ScanNodeBuilder boundSubjectSelectivity(final double theDistinct);

    }

}
