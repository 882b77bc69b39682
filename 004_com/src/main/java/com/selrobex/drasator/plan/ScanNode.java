package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Represents a leaf node in the execution tree, i.e. a triples scan with possibly fixed bindings in the tuple components.<br/>
 */
public interface ScanNode extends PlanNode, BindingPlanNode, LeafNode {

	@Override
	ScanNodeBuilder toBuilder();

    /**
     * Terms are copied, but the sort map and cost map are shared with the original.
     */
    @Override
    ScanNode copy();
	
	public QueryTerm getSubject();

    public QueryTerm getPredicate();

    public QueryTerm getObject();

    public QueryTerm getContext();

    /**
     * How this scan is sorted
     */
    public IndexOrder getOrder();

    /**
	 * True if this scan uses a ternary index order
	 */
	boolean isTripleScan();

    public boolean isBinaryScan();

    public boolean isUnaryScan();

    public boolean isContextScan();

	/**
	 * NaN when unknown.
	 */
	public double getBoundObjectSelectivity();

	/**
	 * Updates this node in place and returns it, not a copy.
	 */
	public ScanNode setBoundObjectSelectivity(double theSelectivity);

	public double getBoundSubjectSelectivity();

	public ScanNode setBoundSubjectSelectivity(double theSelectivity);
	
	public QueryDataset.Scope getScope();

	public IntObjectMap<IndexOrder> getSortTypes();

	/**
	 * Subject, predicate, object, context and bgp clear the sort type, cardinality, cost and sort
	 * map. Set them first and the rest afterwards.
	 */
	public interface ScanNodeBuilder extends PlanNodeBuilder<ScanNode> {

		ScanNodeBuilder subject(QueryTerm theSubject);

		ScanNodeBuilder predicate(QueryTerm thePredicate);

		ScanNodeBuilder object(QueryTerm theObject);

		ScanNodeBuilder context(QueryTerm theContext);

        /**
         * Clears the sort type. Costs are kept, since they are stored per order.
         */
        ScanNodeBuilder order(IndexOrder theOrder);

		/**
		 * Sets the sort type; if the sort type is fixed, sets the sort key according to the sort type's
		 * single sort key.
		 * @param theSortType the sort type
		 */
		ScanNodeBuilder sortType(SortType theSortType);

		/**
		 * Sets the sort key and computes the sort type accordingly. If a sort type to order mapping is not set
		 * previously using {@link ScanNodeBuilder#sortTypes(IntObjectMap)}, this will set the sort type according to
		 * that given index order and thus won't set it any further (cheap operation).
		 * If on the other hand the sort type to order mapping is set, it will look up the order accordingly
		 * and will also update the underlying order. So if the node already has an order assigned to it, and the sort
		 * type is to be set (expensive operation), make sure to call {@link ScanNodeBuilder#sortTypes(IntObjectMap)} first.
		 * @param theSortType the sort key
		 */
		ScanNodeBuilder sort(int theSortType);

		/**
		 * Must be set before sort(int) for the sort key to pick the order.
		 */
		ScanNodeBuilder sortTypes(final IntObjectMap<IndexOrder> theSortToOrders);

        ScanNodeBuilder bgp(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject);

        ScanNodeBuilder bgp(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject,
                            QueryTerm theContext);

		ScanNodeBuilder duplicates(boolean theDuplicates);

        QueryTerm getContext();

        QueryTerm getObject();

        IndexOrder getOrder();

        QueryTerm getPredicate();

        QueryTerm getSubject();

		@Override
		ScanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		ScanNodeBuilder cost(double theCost);

		/**
		 * Falls back to a scope derived from the context when none was set.
		 */
		QueryDataset.Scope getScope();

		ScanNodeBuilder scope(QueryDataset.Scope theScope);

		ScanNodeBuilder boundObjectSelectivity(double theSelectivity);

		ScanNodeBuilder boundSubjectSelectivity(double theSelectivity);
	}
}
