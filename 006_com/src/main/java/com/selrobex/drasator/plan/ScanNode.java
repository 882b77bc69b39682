package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;

/**
 * <p>Interface representing a single binding plan node with a scan over one of the
 * indexes.</p>
 *
 */
public interface ScanNode extends PlanNode, BindingPlanNode {

    /**
     * Returns the scan-specific builder, so fields such as order, positions and selectivities can
     * be changed before building a new ScanNode.
     */
    ScanNodeBuilder toBuilder();

    /**
     * Returns a copy of this node
     *
     * @return the copy
     */
    ScanNode copy();

    /**
     * Returns the active graphs of this scan
     *
     * @return the contexts
     */
    long[] getNamedGraphs();

    /**
     * Returns the variable which is being substituted in the subject position, if any
     *
     * @return the subject
     */
    Variable getSubject();

    /**
     * Returns the variable which is being substituted in the predicate position, if any
     *
     * @return the predicate
     */
    Variable getPredicate();

    /**
     * Returns the variable which is being substituted in the object position, if any
     *
     * @return the object
     */
    Variable getObject();

    /**
     * Returns the variable which is being substituted in the context position, if any
     *
     * @return the context
     */
    Variable getContext();

    /**
     * Returns the index order of the scan
     *
     * @return the order
     */
    IndexOrder getOrder();

    /**
     * Returns <code>true</code> if this node represents a triple scan
     */
    boolean isTripleScan();

    /**
     * Returns <code>true</code> if this node represents a binary scan
     */
    boolean isBinaryScan();

    /**
     * Returns <code>true</code> if this node represents a unary scan
     */
    boolean isUnaryScan();

    /**
     * Returns <code>true</code> if this node represents a context scan
     */
    boolean isContextScan();

    /**
     * Returns the object selectivity of index scan.
     *
     * @return Returns the object selectivity of index scan.
     */
    double getBoundObjectSelectivity();

    /**
     * Sets the object selectivity of index scan.
     *
     * @param theSelectivity Selectivity to be set.
     * @return This object.
     */
    ScanNode setBoundObjectSelectivity(double theSelectivity);

    /**
     * Returns the subject selectivity of index scan.
     *
     * @return Returns the subject selectivity of index scan.
     */
    double getBoundSubjectSelectivity();

    /**
     * Sets the subject selectivity of index scan.
     *
     * @param theSelectivity Selectivity to be set.
     * @return This object.
     */
    ScanNode setBoundSubjectSelectivity(double theSelectivity);

    /**
     * Builder for ScanNode. Every setter returns the builder so calls can be chained.
     */
    public interface ScanNodeBuilder extends PlanNodeBuilder<ScanNode> {

        ScanNodeBuilder subject(Variable theSubject);

        ScanNodeBuilder predicate(Variable thePredicate);

        ScanNodeBuilder object(Variable theObject);

        ScanNodeBuilder context(Variable theContext);

        ScanNodeBuilder order(IndexOrder theOrder);

        ScanNodeBuilder sortType(SortType theSortType);

        ScanNodeBuilder sort(int theSort);

        /**
         * Varargs: graphs may be passed one by one or as a single long[] array.
         */
        ScanNodeBuilder activeGraph(long... theGraphs);

        /**
         * Two overloads: one without a context variable and one with it.
         */
        ScanNodeBuilder bgp(Variable theSubject, Variable thePredicate, Variable theObject);

        ScanNodeBuilder bgp(Variable theSubject, Variable thePredicate, Variable theObject, Variable theContext);

        Variable getContext();

        long[] getNamedGraphs();

        Variable getObject();

        IndexOrder getOrder();

        Variable getPredicate();

        Variable getSubject();

        /**
         * Redeclared to return ScanNodeBuilder, so a chain can continue with scan-specific setters
         * after setting cardinality or cost.
         */
        ScanNodeBuilder cardinality(double theCardinality);

        ScanNodeBuilder cost(double theCost);

        ScanNodeBuilder boundObjectSelectivity(double theSelectivity);

        ScanNodeBuilder boundSubjectSelectivity(double theSelectivity);
    }
}
